/*
 * Copies the names of the selected files to the system clipboard, one per line. actionPerformed
 * calls getCopyResult with copyFullPath false, and CopyPathsAction reuses getCopyResult with true
 * to copy absolute paths instead. When nothing is selected a warning dialog is shown, and a
 * clipboard failure is logged and shown as an error.
 */
package uk.co.braleria.commander.gui.file;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

import uk.co.braleria.commander.AppProperties;
import uk.co.braleria.commander.gui.util.ActionBuilder;
import uk.co.braleria.commander.io.ImageProvider;

/**
 * This action copies the names of a file or files into the clipboard ..
 */
public class CopyNamesAction extends AbstractAction {
  public static final Logger log = Logger.getLogger (CopyNamesAction.class.getName ());
  
  private final Component c;
  private final FileSelector fs;
  
  private static final String TITLE = "Copy file name(s) to clipboard";
  
  public CopyNamesAction (Component c, FileSelector fs) {
    super (TITLE);
    this.c  = c;
    this.fs = fs;
    
    // Bound to the AppProperties control mask plus C.
    ActionBuilder.getInstance ().init (this)
      .tooltip ("Copy file name(s) to clipboard")
      .keyStroke (KeyStroke.getKeyStroke (KeyEvent.VK_C, AppProperties.getInstance ().getCtrlMask ()))
      .command ("copynames")
      .icon (ImageProvider.getInstance ().getIcon ("icons/16/editcopy.png"));
    }
  
  public void actionPerformed (ActionEvent e) {
    // Null means the selection was empty.
    Transferable copyResult = getCopyResult (false);
    if (copyResult != null) {
      try {
        Clipboard cb = Toolkit.getDefaultToolkit ().getSystemClipboard ();
        // The owner callback does nothing when the clipboard is taken over later.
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

  /** Gets the selected file names (or full paths), one per line */
  protected Transferable getCopyResult (boolean copyFullPath) {
    // Entries are joined by single newlines with no trailing one. For example, selected files
    // /tmp/a.txt and /tmp/b.txt give "a.txt\nb.txt", or their absolute paths when copyFullPath is
    // true.
    List<File> l = fs.getSelectedFiles (true, true, false);
    if (!l.isEmpty ()) {
      StringBuffer sb = new StringBuffer ();
      for (File vf : l) {
        if (sb.length () > 0) sb.append ("\n");
        sb.append (copyFullPath ? vf.getAbsolutePath () : vf.getName ());
      }
      return new StringSelection (sb.toString ());
    }
    // An empty selection returns null rather than an empty string.
    return null;
  }
}
