/*
 * Writes the context's selected files into a new zip on a background worker, or writes an empty
 * zip when the user declines to add them or nothing is selected. actionPerformed asks its
 * questions and the destination on the event thread. It leaves the target, optional structure root
 * and entry count in fields that writeToZip, addFile and getMessage read on the worker thread.
 * Directories are added recursively, each before its contents. finished unblocks input and then
 * reports an error, deletes a cancelled zip, or fires an add or change event and selects the zip.
 */
package uk.co.braleria.commander.gui.file;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

import ns.gui.SwingWorker3;

import uk.co.braleria.commander.gui.CommanduleContext;
import uk.co.braleria.commander.gui.CreateArkPanel2;
import uk.co.braleria.commander.gui.InputBlocker;
import uk.co.braleria.commander.io.FileEventManager;
import uk.co.braleria.commander.io.FileUtils;
import uk.co.braleria.commander.io.ImageProvider;

public class CreateZipAction extends AbstractAction {

	private static final Logger log = Logger
			.getLogger(CreateZipAction.class.getName());

	private static final String title = "Create zip file";
	private CommanduleContext cc;
	private FileSelector fs;
	private InputBlocker ib;
	private Component directoryPanel;
	private int addedFiles = 0;
	private File zipFile;
	private File structureRoot;

	public CreateZipAction(Component parent, CommanduleContext cc, FileSelector fs,
			InputBlocker pu) {
		super(title, ImageProvider.getInstance().getIcon("icons/16/ark.png") );
		this.cc = cc;
		this.fs = fs;
		this.ib = pu;
		this.directoryPanel = parent;
	}

	public void actionPerformed(ActionEvent e) {
		File vf = cc.getDirectory();
		File parentDir = vf == null ? new File(System.getProperty("user.home"))
				: vf;
		List<File> l = cc.getSelectedFiles();
		// Stays false when nothing is selected, since no question is asked and an empty zip
		// follows.
		boolean addFiles = false;
		if (l.size() > 0) {

			Object[] possibleValues = { "Add " + l.size() + " files",
					"Create empty zip", "Cancel" };
			int selectedValue = JOptionPane.showOptionDialog(directoryPanel,
					"Do you want to add the selected files?", title,
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
					null, possibleValues, possibleValues[0]);

			// Index 0 adds the files and index 1 makes an empty zip. Cancel (2) or closing the
			// dialog (negative) ends the action.
			if (0 == selectedValue) {
				addFiles = true;
			} else if (1 == selectedValue) {
				addFiles = false;
			} else {
				return;
			}
		}

		CreateArkPanel2.CreateArkDialogBuilder builder = CreateArkPanel2.getBuilder();
		File dest = builder.withTitle(title).withMessage("Create zip file:")
				.withPathsuffix(".zip").withInputFiles(l).showDialogForFile(directoryPanel, parentDir);
		
		// The structure root is chosen in the destination dialog. Without it, each selected item
		// goes at the top of the zip.
		if(builder.isPreserveStructure()){
			log.fine("preservestruc commonanc=" + builder.getRootAncestorFile());
			structureRoot = builder.getRootAncestorFile();
		}else{
			structureRoot = null;
		}
		if (dest != null) {
			zipFile = dest;
			// Captured before writing, so finished can choose between an add event for a new zip
			// and a change event for a replaced one.
			final boolean exists = zipFile.exists();
			if (exists) {
				if (!zipFile.isFile()) {
					JOptionPane.showMessageDialog(directoryPanel,
							"That name is already in use by a directory!",
							title, JOptionPane.OK_OPTION);
					return;
				}
				if (JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(directoryPanel,
						"Replace existing file?\n" + zipFile.getName(),
						title, JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE)) {
					return;
				}
			}

			addedFiles = 0;
			ib.blockInputWithCancel(getMessage());

			// Copied into a final local because addFiles is reassigned above, and the anonymous
			// worker can only capture locals that never change.
			final boolean addFiles1 = addFiles;
			SwingWorker3 sw3 = new SwingWorker3() {

				public Object construct() {
					try {
						ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(
								zipFile));
						try {
							if(addFiles1){
								writeToZip(l, zos);
							}else{
								// ZipOutputStream throws when finishing a zip with no entries, so
								// the empty zip gets a single placeholder entry.
								zos.putNextEntry(new ZipEntry("placeholder"));
								zos.closeEntry();
							}
						} finally {
							// A failure on close is only logged, so construct still returns null
							// and finished treats the zip as made.
							try{
								zos.close();
							}catch(IOException e){
								log.log(Level.WARNING, "error closing zip", e);
							}
						}
						return null;
					} catch (Exception e) {
						log.log(Level.WARNING, "exception", e);
						return e;
					}
				}

				public void finished() {
					ib.unblockInput();
					if (get() instanceof Exception) {
						if(zipFile.exists()){
							fireEvents(exists);
						}
						Exception e = (Exception) get();
						JOptionPane.showMessageDialog(directoryPanel,
								"Couldn't create zip file\n[" + e.getMessage()
										+ "]", title, JOptionPane.OK_OPTION);
						return;
					}
					
					// A cancelled write ends with a null result, so the partial zip is deleted
					// here. The delete event fires only if deletion worked.
					if (ib.wasCancelled()) {
						if (zipFile.delete()) {
							FileEventManager.getInstance().fireDeleted(zipFile);
						}
						return;
					}
					fireEvents(exists);
					fs.selectFiles(Collections.singletonList(zipFile));
				}
			};
			sw3.start();
		} else {
			log.fine("ignoring " + title + " as null name entered");
		}
	}

	private void fireEvents(boolean exists) {
		if(!exists){
			FileEventManager.getInstance().fireAdded(zipFile);
		}else{
			FileEventManager.getInstance().fireChanged(zipFile);
		}
	}


	public void writeToZip(List<File> l, ZipOutputStream zos)
			throws IOException {
		
		log.finest("write tozip files=" + l);
		String[] pathToRoot = null;
		FileUtils fu = FileUtils.getInstance();
		if(structureRoot != null){
			pathToRoot = fu.splitPath(structureRoot.getCanonicalPath());
		}
		
		
		for (File vf : l) {
			if (ib.wasCancelled()) {
				log.finest("returning as ib cancelled");
				return;
			}


			// Without a structure root the path stays empty. With one, the root's leading
			// components are dropped: a root of [home, a] and a parent of [home, a, docs] give
			// [docs]. A parent with fewer components than the root makes the length negative.
			String[] zipPath = new String[0];
			String canPath = vf.getParentFile().getCanonicalPath();
			if (null != pathToRoot) {
				String[] pathToFile = fu.splitPath(canPath);
				zipPath = new String[pathToFile.length
						- pathToRoot.length];
				System.arraycopy(pathToFile, pathToRoot.length, zipPath, 0,
						zipPath.length);
				log
						.fine("converted inputpath=" + canPath + " to="
								+ Arrays.asList(zipPath) + " base="
								+ pathToRoot);
			}

			

			
			log.finest("add file=" + vf);
			addFile(vf, zipPath, zos);
			
		}
		
	}

	
	private ZipPathHelper zph = new ZipPathHelper();

	private void addFile(File f, String[] zipPath, ZipOutputStream zos)
			throws IOException {
		if(ib.wasCancelled()){
			return;
		}

		log.finest("add File=" + f + " path=" + Arrays.asList(zipPath));
		if(f.isDirectory()){
			// zipPath is reassigned to include this directory's name, so its children are placed
			// under it.
			zipPath = zph.path(zipPath, f.getName());
			String zipPathString = zph.toZipDirPath(zipPath);
			log.finest("add entry=" + zipPathString);
			
			// The directory's entry is closed at once because it has no data. A null or empty
			// listing adds no children.
			zos.putNextEntry(new ZipEntry(zipPathString));
			zos.closeEntry();
			File[] children = f.listFiles();
			if(children != null && children.length > 0){
				for(File c : children){
					addFile(c, zipPath, zos);
				}
			}

		}else{
			String zipPathString = zph.toZipPath(zipPath, f.getName());
			log.finest("add entry=" + zipPathString);
			zos.putNextEntry(new ZipEntry(zipPathString));
			InputStream is = new BufferedInputStream(new FileInputStream(f));
			try {
				byte[] buf = new byte[1024];
				int count = 0;
				while ((count = is.read(buf)) > 0) {
					zos.write(buf, 0, count);
				}
				// The entry is closed only after the whole file is copied, so its data is complete
				// before the next entry starts.
				zos.closeEntry();
			} finally {
				is.close();
			}
		}
		// Counts directories and files alike, and the message updates after each entry.
		addedFiles++;
		ib.updateBlockMessage(getMessage());
	}

	private String getMessage() {
		String s = "Creating zip file " + zipFile;
		if(addedFiles > 0){
			return s + "\n (added " + addedFiles + " entries)";
		}else{
			return s;
		}
	}
}
