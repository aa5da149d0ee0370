/*
 * Builds and shows a modal dialog that asks for an archive file name and, optionally, a root
 * ancestor directory under which the input files' paths are kept. Callers get a builder from
 * getBuilder, set a title (required) and any other options, then call showDialog or
 * showDialogForFile, which block until the dialog is disposed. The builder is an inner class, so
 * it reads and writes the form components of the one panel instance that created it. Results are
 * read back afterwards through the builder's getters; okPressed, preserveStructure and
 * rootAncestorFile are set only by the Create action once its checks pass.
 */
package uk.co.braleria.commander.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import uk.co.braleria.commander.io.FileUtils;

/**
 * Panel for creating an archive file, with the option to specify a 'root ancestor'.
 */
public class CreateArkPanel2 extends javax.swing.JPanel {

    /**
     * Creates new form CreateArkPanel2
     */
    private CreateArkPanel2() {
        initComponents();
        // Repeats the disabling done in initComponents; only the checkbox listener installed in
        // setup enables this field again.
        rootTextfield.setEnabled(false);
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
  private void initComponents() {

    jLabel1 = new javax.swing.JLabel();
    fileTextfield = new javax.swing.JTextField();
    preserveStructureCb = new javax.swing.JCheckBox();
    jLabel2 = new javax.swing.JLabel();
    rootTextfield = new javax.swing.JTextField();
    findRoot = new javax.swing.JButton();
    cancelButton = new javax.swing.JButton();
    createButton = new javax.swing.JButton();

    jLabel1.setText("Create archive file:");

    preserveStructureCb.setText("Preserve structure:");
    preserveStructureCb.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
    preserveStructureCb.setMargin(new java.awt.Insets(0, 0, 0, 0));

    jLabel2.setText("Root ancestor file (common to all input files):");

    rootTextfield.setEnabled(false);

    findRoot.setText("Auto-Find");
    findRoot.setEnabled(false);

    cancelButton.setText("Cancel");

    createButton.setText("Create");

    // Uses the swing-layout GroupLayout; the file field is fixed at 296 pixels wide and the root
    // field at 179, with the checkbox indented 10 pixels and the second label a further 17.
    org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(this);
    this.setLayout(layout);
    layout.setHorizontalGroup(
      layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
      .add(layout.createSequentialGroup()
        .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
          .add(layout.createSequentialGroup()
            .addContainerGap()
            .add(jLabel1))
          .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
            .addContainerGap(35, Short.MAX_VALUE)
            .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
              .add(fileTextfield, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 296, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
              .add(layout.createSequentialGroup()
                .add(10, 10, 10)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                  .add(preserveStructureCb)
                  .add(layout.createSequentialGroup()
                    .add(17, 17, 17)
                    .add(jLabel2))))))
          .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
            .addContainerGap()
            .add(findRoot)
            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
            .add(rootTextfield, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 179, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
          .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
            .addContainerGap(195, Short.MAX_VALUE)
            .add(createButton)
            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
            .add(cancelButton)))
        .addContainerGap())
    );
    // The controls stack top to bottom; the gap above the button row prefers 22 pixels and may
    // stretch without limit, so extra dialog height collects there rather than between the fields.
    layout.setVerticalGroup(
      layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
      .add(layout.createSequentialGroup()
        .addContainerGap()
        .add(jLabel1)
        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
        .add(fileTextfield, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
        .add(15, 15, 15)
        .add(preserveStructureCb)
        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
        .add(jLabel2)
        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
        .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
          .add(rootTextfield, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
          .add(findRoot))
        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 22, Short.MAX_VALUE)
        .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
          .add(cancelButton)
          .add(createButton))
        .addContainerGap())
    );
  }
    
  /** Returns a builder-class to show a dialogue. */
  public static CreateArkDialogBuilder getBuilder() {
    // Each call makes a fresh panel, so every builder has its own components and result fields,
    // and the panel is reachable only through that builder.
    return (new CreateArkPanel2()).builder;
  }
  
  /** The builder object, which does the work. */
  private CreateArkDialogBuilder builder = new CreateArkDialogBuilder();

  public final static Logger log=Logger.getLogger(CreateArkPanel2.class.getName());
  
  /** Builder class for showing a dialog. */
  public class CreateArkDialogBuilder {
    /**
     * message, when set, replaces the first label's text; title must be set before showing, or
     * setup throws IllegalStateException.
     */
    private String message, title;
    /**
     * Joined to prefill the file name field, prefix first; either may be null.
     */
    private String pathprefix, pathsuffix;
    /**
     * Set only by the Create action after validation passes, so Cancel, Escape or closing the
     * window leave it false.
     */
    private boolean okPressed = false;

    /**
     * Read when setup builds the Create action, so withOkText must be called before showDialog to
     * have any effect.
     */
    private String okText = "Create";

    
    /** list of input file selections (to work out common ancestor) */
    List<File> inputFiles;
    
    /**
     * Holds the directory as typed, not its canonical form, and stays null unless the checkbox was
     * ticked and every check passed.
     */
    private File rootAncestorFile;
    private boolean preserveStructure;
    
    /** do the work of setting up the dialogue.  called by showDialog() */
    private void setup(final JDialog jd) {
      // Puts this panel into the dialog; DISPOSE_ON_CLOSE makes the window's close button act like
      // Cancel, leaving okPressed false.
      jd.setLayout(new BorderLayout());
      jd.getContentPane().add(CreateArkPanel2.this);
      jd.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

      Action enterAction = new AbstractAction(okText) {
        private void error(String message) {
          JOptionPane.showMessageDialog(CreateArkPanel2.this, 
              message, "Find common ancestor", 
                          JOptionPane.ERROR_MESSAGE);
        }
        public void actionPerformed(ActionEvent e) {
          // With the box unticked no root checks run, and the dialog closes at once with okPressed
          // true and preserveStructure still false.
          if (preserveStructureCb.isSelected()) {
            // validate the root ancestor file
            try {
              String text = rootTextfield.getText();
              if (text.trim().length()==0) {
                error("Root ancestor cannot be empty\n (try " +
                      "deselecting 'preserve structure')");
                return;
              }
              
              File selectedFile = new File(text);
              if (!selectedFile.exists()) {
                error("Root ancestor doesn't exist");
                return;
              }
              
              if (!selectedFile.isDirectory()) {
                error("Root ancestor must be a directory");
                return;
              }
              
              // work out common ancestor
              File commonAncestor = FileUtils.getInstance().findCommonAncestor(
                  inputFiles);

              // A null result from the common-ancestor search is shown as an error and keeps the
              // dialog open.
              if (commonAncestor == null) {
                error("There is no common ancestor!");
                return;
              }
              
              // check that selected file is ancestor of commonAncestor
              String selPath = selectedFile.getCanonicalPath();
              // Both paths are canonicalised first, so a relative path or '..' segments in the
              // typed text still compare correctly; getCanonicalPath may throw IOException, which
              // the catch below turns into an error message. For example, a selection of /data
              // with a common ancestor of /data/photos passes, and a selection equal to the common
              // ancestor also passes.
              String commonAncPath = commonAncestor.getCanonicalPath();

              // compared by whole names, so a sibling whose name merely starts the same is no ancestor
              if (!new File(commonAncPath).toPath().startsWith(selPath)) {
                log.warning("invalid common anc: sel=" + selPath + " anc=" + commonAncPath);
                error("Invalid root ancestor:\n file must be ancestor of "+commonAncPath);
                return;
              }
              
              // ok - choose this file
              rootAncestorFile = selectedFile;
            }
            catch (IOException ex) {
              log.log(Level.WARNING, "exception", ex);
              error("Couldn't find common ancestor\n (problem reading file paths)");
              return;
            }
            // preserveStructure is set only here, after every check has passed.
            preserveStructure = true;
          }
          
          // Disposing the modal dialog releases the blocked setVisible call in showDialog, which
          // then returns this flag.
          okPressed = true;
          jd.dispose();
        }
      };
      
      Action findAction = new AbstractAction("Auto-Find") {
        public void actionPerformed(ActionEvent e) {
          // work out common ancestor
          try {
            // Fills the root field with the common ancestor's absolute path; the user may still
            // edit it, and Create validates whatever is there again.
            File commonAncestor = FileUtils.getInstance().findCommonAncestor(inputFiles);
            if (commonAncestor == null) {
              JOptionPane.showMessageDialog(CreateArkPanel2.this, 
                  "There is no common ancestor!\n (You're using some oddball filesystem)", 
                            "Find common ancestor", 
                            JOptionPane.ERROR_MESSAGE);
              return;
            }

            rootTextfield.setText(commonAncestor.getAbsolutePath());
          }
          catch (IOException ex) {
            log.log(Level.WARNING, "exception", ex);
            JOptionPane.showMessageDialog(CreateArkPanel2.this, 
                "Couldn't find common ancestor\n (problem reading file paths)", 
                          "Find common ancestor", 
                          JOptionPane.ERROR_MESSAGE);
          }
        }
      };
      // Starts disabled; the checkbox listener enables the Auto-Find button only while the box is
      // ticked and input files were given.
      findAction.setEnabled(false);
      findRoot.setAction(findAction);
      
      Action canAction = new AbstractAction("Cancel") {
        public void actionPerformed(ActionEvent e) {
          jd.dispose();
        }
      };

      // set up preserve structure checkbox
      preserveStructureCb.setEnabled(inputFiles!=null);
      // Keeps the root field and Auto-Find button in step with the checkbox each time it is
      // toggled.
      preserveStructureCb.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // enable or disable find button/textfield based on checkbox
          boolean preserve = preserveStructureCb.isSelected();
          rootTextfield.setEnabled(preserve);
          // - find button is never enabled if input files is null
          findRoot.setEnabled(preserve && inputFiles!=null);
        }
      });
      
      // set default button to the create button
      jd.getRootPane().setDefaultButton(createButton);

      // Bindings on the panel fire while focus is anywhere inside it, so Escape cancels and Enter
      // runs the same validating Create action as the default button.
      InputMap inputMap = getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
      ActionMap actionMap = getActionMap();
      inputMap.put( KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "esc" );
      actionMap.put("esc", canAction);
      inputMap.put( KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ok" );
      actionMap.put("ok", enterAction);
      // setAction also takes the button text from the action's name, which is okText for the
      // Create button.
      createButton.setAction(enterAction);
      cancelButton.setAction(canAction);
      
      if (message!=null)
        jLabel1.setText(message);
      // A missing title makes showDialog throw IllegalStateException here, after the panel has
      // already been added to the new dialog.
      if (title!=null) {
        jd.setTitle(title);
        String val = "";
        
        // The caret lands just after the prefix: prefix "/tmp/" and suffix "out.zip" give
        // "/tmp/out.zip" with the caret at 5, ready for typing a name.
        int carrot_position = 0;
        
        if (pathprefix!=null) {
          val += pathprefix;
          carrot_position = pathprefix.length();
        }
        if (pathsuffix!=null)
          val += pathsuffix;
          
        fileTextfield.setText(val); 
        fileTextfield.setCaretPosition(carrot_position);
      }
      else {
        // make setting title compulsory
        throw new IllegalStateException("must provide a title");
      }
    }
    
    public CreateArkDialogBuilder withMessage(String message) {
      this.message = message;
      return this;
    }
    
    public CreateArkDialogBuilder withTitle(String title) {
      this.title = title;
      return this;
    }
    
    /** specify the input files, for the purpose of preserving path structure
     *    - will be disabled if null. */
    public CreateArkDialogBuilder withInputFiles(List<File> files) {
      this.inputFiles = files;
      return this;
    }
    
    /** specify a pathname prefix. (optional) */
    public CreateArkDialogBuilder withPathprefix(String pathprefix,
        boolean addTrailingDirSepIfNotPresent) {
      this.pathprefix = pathprefix;
      // For example "/tmp" becomes "/tmp/" where the separator is '/', while "/tmp/" is kept as it
      // is; pathprefix must be non-null when the flag is true, since endsWith is called on it.
      if (addTrailingDirSepIfNotPresent &&
          !pathprefix.endsWith(File.separator)) {
        this.pathprefix += File.separator;
      }
      return this;
    }
    
    public CreateArkDialogBuilder withPathsuffix(String pathsuffix) {
      this.pathsuffix = pathsuffix;
      return this;
    }
        
    public CreateArkDialogBuilder withOkText(String text) {
      okText = text;
      return this;
    }
        
    /**
     * Shows the dialogue; modal.
     * @return true if 'ok' button pressed.
     */
    public boolean showDialog(Component c) {
      // The owner is c's window when it is a Frame, otherwise that window is cast to Dialog; the
      // dialog is modal, so setVisible below blocks until an action disposes it.
      Window w = SwingUtilities.getWindowAncestor(c);
      JDialog jd;
      if (w instanceof Frame)
        jd = new JDialog((Frame)w, true);
      else
        jd = new JDialog((Dialog)w, true);
      setup(jd);

      // pack sizes the dialog from the layout's preferred sizes before it is centred on c.
      jd.pack();
      jd.setLocationRelativeTo(c);
      jd.setVisible(true);
      return okPressed;
    }

    /** get the filename text entered */
    public String getArchiveFilename() {
      // Reads the live text field, so it still works after the dialog has closed, and returns
      // whatever was typed even after Cancel.
      return fileTextfield.getText();
    }

    /** checkbox saying whether structure should be preserved in archived file */
    public boolean isPreserveStructure() {
      return preserveStructure;
    }
    
    /** root ancestor file.  may return null if field not provided by user and preserving structure
     *    was not selected */
    public File getRootAncestorFile() {
      return rootAncestorFile;
    }
    
    /** shows the dialog, setup as follows:
     *   - path prefix is the parent dir's path plus a trailing separator
     * @return File, or null if cancelled.
     */
    public File showDialogForFile(Component c, File parentDir) {
      // Prefills the field with the parent path plus a separator, then returns null unless Create
      // was accepted; the title must already be set.
      withPathprefix(parentDir.getAbsolutePath(), true);
      if (!showDialog(c))
        return null;
      return getFile(parentDir);
    }
  
    /* extract a new File obj from the filename entered */
    private File getFile(File parentDir) {
      String s = getArchiveFilename();
      if (s==null) {
        log.warning("get file but s was null!");
        return null;
      }
      log.fine("s=" + s);
      // Text containing a separator is taken as a full path, while a bare name is resolved against
      // parentDir; for example "a.zip" with parentDir /home/u gives /home/u/a.zip.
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
  
  // form components
  private javax.swing.JButton cancelButton;
  private javax.swing.JButton createButton;
  private javax.swing.JTextField fileTextfield;
  private javax.swing.JButton findRoot;
  private javax.swing.JLabel jLabel1;
  private javax.swing.JLabel jLabel2;
  private javax.swing.JCheckBox preserveStructureCb;
  private javax.swing.JTextField rootTextfield;
  
}
