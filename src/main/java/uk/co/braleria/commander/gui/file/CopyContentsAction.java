/*
 * Copies the text of every selected file to the system clipboard as one string. actionPerformed
 * asks getCopyResult for a StringSelection and puts it on the clipboard. It shows a warning when
 * nothing is selected, and an error dialog when reading a file or reaching the clipboard fails.
 * getCopyResult reads each file in full through readData and decodes the bytes as UTF-8.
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
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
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
 * This action copies the contents of a file or files into the clipboard ..
 */
public class CopyContentsAction extends AbstractAction {
  public static final Logger log = Logger.getLogger (CopyContentsAction.class.getName ());
  
  private final Component c;
  private final FileSelector fs;
  
  private static final String TITLE = "Copy contents to clipboard";
  
  public CopyContentsAction (Component c, FileSelector fs) {
    super (TITLE);
    this.c  = c;
    this.fs = fs;
    
    // Bound to the AppProperties control mask plus Shift, Alt and C, which keeps it apart from the
    // name-copy binding (control plus C) and the path-copy binding (control plus Shift plus C).
    ActionBuilder.getInstance ().init (this)
      .name ("Copy file contents to clipboard")
      .tooltip ("Copy the contents of these files to the clipboard")
      .keyStroke (KeyStroke.getKeyStroke (KeyEvent.VK_C, AppProperties.getInstance ().getCtrlMask () | KeyEvent.SHIFT_DOWN_MASK | KeyEvent.ALT_DOWN_MASK))
      .command ("copycontents")
      .icon (ImageProvider.getInstance ().getIcon ("icons/16/editcopy.png"));
    }
  
  public void actionPerformed (ActionEvent e) {
    try {
      // A null result means no files were selected. An IOException while reading skips the
      // clipboard step and is caught by the outer handler.
      Transferable copyResult = getCopyResult ();
      if (copyResult != null) {
        try {
          Clipboard cb = Toolkit.getDefaultToolkit ().getSystemClipboard ();
          // The owner callback does nothing when another application later takes the clipboard.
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
    } catch (IOException e1) {
      log.log (Level.FINE, "exception", e1);
      JOptionPane.showMessageDialog (c, "Couldn't read contents of file into text:\n  "+e1, TITLE, JOptionPane.ERROR_MESSAGE);
    }
  }

  protected Transferable getCopyResult () throws IOException {
    List<File> l = fs.getSelectedFiles (true, true, false);
    if (!l.isEmpty ()) {
      StringBuilder sb = new StringBuilder ();
      
      // Files are joined with one newline between them and none before the first; for example,
      // files holding "a" and "b" give "a\nb". Each file is read whole into memory.
      for (File f : l) {
        BufferedInputStream is = new BufferedInputStream (new FileInputStream (f));
        try {
          if (sb.length () > 0) sb.append ("\n");
          sb.append (new String (readData (is), "UTF8"));
        } finally {
          is.close ();
        }
      }

      return new StringSelection (sb.toString ());
    }
    return null;
  }

  private byte[] readData (InputStream is) throws IOException {
    // Reads in 1024-byte chunks until read returns -1, and closes the stream when done, even on
    // failure.
    if (is == null) throw new IOException ("No such resource");

    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream ();
    
      byte[] buf = new byte[1024];
      int i;
      while ((i = is.read (buf)) != -1) baos.write (buf, 0, i);

      return baos.toByteArray ();
    } finally {
      is.close ();
    }
  }
}
