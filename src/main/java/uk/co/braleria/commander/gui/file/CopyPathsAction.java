/*
 * Copies the absolute paths of the selected files to the system clipboard, one per line, by
 * calling the inherited getCopyResult with copyFullPath true. It keeps its own component and title
 * for its dialogs. It also configures its own name, tooltip, key stroke and command through
 * ActionBuilder after the parent constructor runs.
 */
package uk.co.braleria.commander.gui.file;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

import uk.co.braleria.commander.AppProperties;
import uk.co.braleria.commander.gui.util.ActionBuilder;
import uk.co.braleria.commander.io.ImageProvider;

/**
 * This action copies the full paths of a file or files into the clipboard ...
 */
public class CopyPathsAction extends CopyNamesAction {
  public static final Logger log = Logger.getLogger (CopyPathsAction.class.getName ());
  
  private final Component c;
  
  private static final String TITLE = "Copy file path(s) to clipboard";
  
  public CopyPathsAction (Component c, FileSelector fs) {
    super (c, fs);
    // The parent's field of the same name is private, so this class keeps its own copy for its
    // dialogs.
    this.c  = c;
    
    // Bound to the control mask plus Shift plus C.
    ActionBuilder.getInstance ().init (this).name (TITLE).tooltip (TITLE)
      .keyStroke (KeyStroke.getKeyStroke (KeyEvent.VK_C, AppProperties.getInstance ().getCtrlMask () | KeyEvent.SHIFT_DOWN_MASK))
      .command ("copypaths")
      .icon (ImageProvider.getInstance ().getIcon ("icons/16/editcopy.png"));
    }
  
  public void actionPerformed (ActionEvent e) {
    // A null result means nothing was selected and leads to the warning dialog.
    Transferable copyResult = getCopyResult (true);
    if (copyResult != null) {
      try {
        Clipboard cb = Toolkit.getDefaultToolkit ().getSystemClipboard ();
        cb.setContents (copyResult, new ClipboardOwner () {
          public void lostOwnership (Clipboard clipboard, Transferable contents) {
            // posibly remove refernece to the thing we were saving ..
          }
        });
      } catch (Exception e1) {
        log.log (Level.FINE, "couldn't copy "+copyResult+" to clipboard", e1);
        JOptionPane.showMessageDialog (c, "Couldn't put contents of file on clipboard:\n  "+e1, TITLE, JOptionPane.ERROR_MESSAGE);
      }
    } else {
      JOptionPane.showMessageDialog (c, "Please select a file to copy", TITLE, JOptionPane.WARNING_MESSAGE);
    }
  } 
}
