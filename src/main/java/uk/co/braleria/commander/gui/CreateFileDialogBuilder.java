package uk.co.braleria.commander.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Builder class to enter a filename for a new file.
 */
public class CreateFileDialogBuilder {
  /**
   * Shared by all instances of this builder, so one logger name covers every dialog it creates.
   */
  public final static Logger log=Logger.getLogger(CreateFileDialogBuilder.class.getName());
  private String message, title;
  private String pathprefix, pathsuffix;
  private String enteredName;
  /**
   * Only the create action sets this, so closing or cancelling the dialog leaves it false and
   * showDialog returns null.
   */
  private boolean okPressed = false;
  
  private String okText = "Create";
  
  /** do the work of setting up the dialogue.  called by showDialog() */
  private void setup(final JDialog jd) {
    final CreateFilePanel cfp = new CreateFilePanel();
    jd.setLayout(new BorderLayout());
    jd.getContentPane().add(cfp);
    jd.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

    final JTextField filenameField = cfp.getFilenameField();
    // Reads the field at the moment of pressing and sets okPressed before dispose, so showDialog
    // sees both once the modal setVisible returns.
    Action enterAction = new AbstractAction(okText) {
      public void actionPerformed(ActionEvent e) {
        enteredName = filenameField.getText();
        okPressed = true;
        jd.dispose();
      }
    };
    Action canAction = new AbstractAction("Cancel") {
      public void actionPerformed(ActionEvent e) {
        jd.dispose();
      }
    };
    jd.getRootPane().setDefaultButton(cfp.getCreateButton());

    // Bound on the panel for any focused descendant, so Escape and Enter work while the caret is
    // in the filename field.
    InputMap inputMap = cfp.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    ActionMap actionMap = cfp.getActionMap();
    inputMap.put( KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "esc" );
    actionMap.put("esc", canAction);
    inputMap.put( KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ok" );
    actionMap.put("ok", enterAction);

    // setAction also relabels the buttons from the action names, so okText must be set before
    // showDialog runs setup.
    cfp.getCreateButton().setAction(enterAction);
    cfp.getCancelButton().setAction(canAction);

    if (message!=null)
      cfp.getMessageLabel().setText(message);
    // Checked after the dialog exists but before it is shown, so a missing title throws from
    // showDialog without displaying anything.
    if (title!=null) {
      jd.setTitle(title);
      String val = "";
      
      // The caret sits just after the prefix so typing lands between prefix and suffix, e.g.
      // prefix "/tmp/" and suffix ".txt" give "/tmp/.txt" with the caret at 5.
      int carrot_position = 0;
      
      if (pathprefix!=null) {
        val += pathprefix;
        carrot_position = pathprefix.length();
      }
      if (pathsuffix!=null)
        val += pathsuffix;
        
      filenameField.setText(val); 
      filenameField.setCaretPosition(carrot_position);
    }
    else {
      // make setting title compulsory
      throw new IllegalStateException("must provide a title");
    }
  }
  
  public CreateFileDialogBuilder withMessage(String message) {
    this.message = message;
    return this;
  }
  
  public CreateFileDialogBuilder withTitle(String title) {
    this.title = title;
    return this;
  }
    
  /** specify a pathname prefix. (optional) */
  public CreateFileDialogBuilder withPathprefix(String pathprefix,
      boolean addTrailingDirSepIfNotPresent) {
    // With the flag true, pathprefix must not be null, or endsWith throws.
    this.pathprefix = pathprefix;
    if (addTrailingDirSepIfNotPresent &&
        !pathprefix.endsWith(File.separator)) {
      this.pathprefix += File.separator;
    }
    return this;
  }
  
  public CreateFileDialogBuilder withPathsuffix(String pathsuffix) {
    this.pathsuffix = pathsuffix;
    return this;
  }
      
  public CreateFileDialogBuilder withOkText(String text) {
    okText = text;
    return this;
  }
        
  /**
   * Shows the dialogue; modal.
   * @return The name entered in the filename field, or null if the dialog was cancelled.
   */
  public String showDialog(Component c) {
    Window w = SwingUtilities.getWindowAncestor(c);
    JDialog jd;
    // The component's window must be a Frame or a Dialog; any other Window type fails the cast.
    // With no window, the dialog has no owner.
    if (w instanceof Frame)
      jd = new JDialog((Frame)w, true);
    else
      jd = new JDialog((Dialog)w, true);
    setup(jd);

    jd.pack();
    jd.setLocationRelativeTo(c);
    // Modal, so this blocks until an action disposes the dialog.
    jd.setVisible(true);
    return okPressed ? enteredName : null;
  }

  /** shows the dialog, setup as follows:
   *   - path prefix is the parent dir's path plus a trailing separator
   * @return File, or null if cancelled.
   */
  public File showDialogForFile(Component c, File parentDir) {
    // Overwrites any prefix set earlier on this builder.
    withPathprefix(parentDir.getAbsolutePath(), true);
    String s = showDialog(c);
    if (s==null)
      return null;
    log.fine("s=" + s);
    // Text containing a separator, such as the untouched "/tmp/" prefix plus "a.txt", is used as
    // the whole path. A bare name like "a.txt" is resolved against parentDir.
    if (s.contains(File.separator)) {
      log.fine("create file path=" + s);
      return new File(s);
    }
    else {
      log.fine("create file path=" + s + " parent=" + parentDir);
      return new File(parentDir, s);
    }
  }

}
