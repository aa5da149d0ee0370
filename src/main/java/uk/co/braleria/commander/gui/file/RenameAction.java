/*
 * Renames the single selected file inside its own parent directory to a name the user types. It
 * refuses a name that already exists, reports a failed renameTo, and on success sends the old and
 * new path to the file event manager and selects the renamed file.
 */
package uk.co.braleria.commander.gui.file;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

import uk.co.braleria.commander.gui.InputBlocker;
import uk.co.braleria.commander.io.FileEventManager;

public class RenameAction extends AbstractAction {
	public static final Logger log = Logger.getLogger(RenameAction.class
			.getName());

	private final Component host;

	private InputBlocker inputBlocker;

	private final FileSelector fs;

	public RenameAction(Component host, InputBlocker directoryPanel,
			FileSelector fs) {
		this.host = host;
		this.inputBlocker = directoryPanel;
		this.fs = fs;
	}

	public void actionPerformed(ActionEvent e) {
		List<File> selected = fs.getSelectedFiles(true, true, false);

		// An empty selection returns silently, while a multiple selection gets the error dialog at
		// the end.
		if (selected.isEmpty()) {
			return;
		}

		if (selected.size() == 1) {
			final File sourceFile = selected.get(0);
			String dest = (String) JOptionPane.showInputDialog(host, "rename "
					+ sourceFile.getName() + " to:", "Rename",
					JOptionPane.QUESTION_MESSAGE, null, null, sourceFile.getName());
			// A null result means the dialog was cancelled, so nothing happens.
			if (dest != null) {
				// The typed name is resolved against the source's parent, so the file stays in the
				// same directory.
				File destinationFile = new File(sourceFile.getParentFile(),
						dest);
				// Existing targets are refused, so renameTo here never replaces another file.
				if (destinationFile.exists()) {
					JOptionPane.showMessageDialog(host,
							"destination file " + destinationFile.getName()
									+ " already exists!", "Rename",
							JOptionPane.ERROR_MESSAGE);
				} else if (sourceFile.equals(destinationFile)) {
					JOptionPane.showMessageDialog(host, "Couldn't rename "
							+ sourceFile.getName()
							+ "\n Sourcefile and destination file are the same!",
							"Rename", JOptionPane.ERROR_MESSAGE);
				} else if (sourceFile.renameTo(destinationFile)) {
					// Listeners receive the old path and the new path as parallel single-element
					// lists.
					FileEventManager.getInstance().fireEvent(
							Collections.singletonList(sourceFile),
							Collections.singletonList(destinationFile), null);

					fs.selectFiles(Collections.singletonList(destinationFile));
				} else {
					JOptionPane.showMessageDialog(host, "Couldn't rename "
							+ sourceFile.getName(), "Rename",
							JOptionPane.ERROR_MESSAGE);
				}
			}
		} else {
			JOptionPane.showMessageDialog(host, "Cannot rename: must select 1 file", "Rename",
					JOptionPane.ERROR_MESSAGE);
		}
	}
}
