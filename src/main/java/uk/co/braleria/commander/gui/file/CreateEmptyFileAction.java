/*
 * Creates a new, zero-length file in the panel's current directory under a name asked for in a
 * dialog, then sends an add event through the panel's file event manager and selects the file.
 * Each failure path (name already taken, creation refused, I/O error) ends in a message box. A
 * missing directory or a null result from the dialog is only logged.
 */
package uk.co.braleria.commander.gui.file;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

import uk.co.braleria.commander.gui.CreateFileDialogBuilder;
import uk.co.braleria.commander.io.ImageProvider;

public class CreateEmptyFileAction extends AbstractAction {

	private static final Logger log = Logger
			.getLogger(CreateEmptyFileAction.class.getName());

	private static final String title = "Create empty file";
	
	private DirectoryPanel directoryPanel;

	public CreateEmptyFileAction(DirectoryPanel directoryPanel) {
		super(title, ImageProvider.getInstance().getIcon("icons/16/filenew.png") );
		this.directoryPanel = directoryPanel;
	}

	public void actionPerformed(ActionEvent e) {
		Vfile vf = directoryPanel.getDirectory();
		if (vf != null) {
			File parentDir = vf.getFile();
			File dest = new CreateFileDialogBuilder().withTitle(title).withMessage("Create empty file:")
					.showDialogForFile(directoryPanel, parentDir);

			// A null result from the dialog is treated as no name entered and only logged.
			if (dest != null) {
				try {
					File f = dest;
					// An existing file or directory of that name is refused here, before any
					// creation is attempted.
					if (!f.exists()) {
					    // createNewFile returns false if the name exists by the time it runs, so
					    // that case gets a message and no add event.
					    if(f.createNewFile()){
							directoryPanel.fem.fireAdded(f);
							directoryPanel.selectFiles(Collections.singletonList(f));
						}else{
							JOptionPane.showMessageDialog(directoryPanel,
									"Couldn't create new file",title , JOptionPane.OK_OPTION);
						}
					} else {
						JOptionPane.showMessageDialog(directoryPanel,
								"That name is already in use!",title , JOptionPane.OK_OPTION);
					}
				} catch (IOException e1) {
					log.log(Level.WARNING, "exception", e1);
					JOptionPane.showMessageDialog(
							directoryPanel,
							"Couldn't create new file\n[" + e1.getMessage()
									+ "]",title, JOptionPane.OK_OPTION);
				}
			} else {
				log.fine("ignoring Create empty file as null name entered");
			}
		} else {
			log.fine("ignoring Create empty file as parentdir is null");
		}
	}
}
