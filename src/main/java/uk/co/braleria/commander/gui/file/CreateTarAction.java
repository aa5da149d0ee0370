/*
 * Builds a tar archive from the context's selected files on a background worker, after the user
 * picks gzip, bzip2 or no compression and a destination. actionPerformed runs the dialogs on the
 * event thread and stores the choice, target file and optional structure root in fields.
 * writeToTar, addFile and getMessage later read those fields from the worker thread. Entries are
 * written recursively, each directory before its contents, and every entry increments addedFiles
 * and refreshes the blocking message. finished unblocks input, then reports an error, deletes a
 * cancelled archive, or fires an add or change event and selects the new tar.
 */
package uk.co.braleria.commander.gui.file;

import com.ice.tar.TarEntry;
import com.ice.tar.TarHeader;
import com.ice.tar.TarOutputStream;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

import ns.gui.SwingWorker3;

import uk.co.braleria.commander.gui.CommanduleContext;
import uk.co.braleria.commander.gui.CreateArkPanel2;
import uk.co.braleria.commander.gui.InputBlocker;
import uk.co.braleria.commander.io.FileEventManager;
import uk.co.braleria.commander.io.FileUtils;
import uk.co.braleria.commander.io.ImageProvider;

public class CreateTarAction extends AbstractAction {

	private static final Logger log = Logger.getLogger(CreateTarAction.class.getName());
	private static final String title = "Create tar file";
	/**
	 * Entries written so far, shown in the progress message and reset before each run.
	 */
	private int addedFiles = 0;
	private File tarFile;
	private Compression c;
	private Component parent;
	private CommanduleContext cc;
	private final FileSelector fs;
	private final InputBlocker ib;

	private ZipPathHelper zph = new ZipPathHelper();
	/**
	 * When set, entry paths are made relative to this directory. When null, every selected item
	 * sits at the top of the archive.
	 */
	private File structureRoot;
	
	public CreateTarAction( Component parent, CommanduleContext cc, FileSelector fs, InputBlocker pu) {
		super(title, ImageProvider.getInstance().getIcon("icons/16/tar.png"));
		this.parent = parent;
		this.cc = cc;
		this.fs = fs;
		this.ib = pu;
	}
	
	/**
	 * toString returns the create message, so the option dialog's buttons show that text rather
	 * than the constant name.
	 */
	enum Compression {
		gzip("Create GZipped tar", ".tar.gz"), bzip2("Create Bzip2ed tar", ".tar.bz2"), none("Create regular tar", ".tar");
		
		private final String createMessage; 
		private final String fileSuffix;
		
		Compression(String createMessage, String fileSuffix){
			this.createMessage = createMessage;
			this.fileSuffix = fileSuffix;
		}
		
		public String getCreateMessage(){
			return createMessage;
		}

		public String getFileSuffix() {
			return fileSuffix;
		}
		@Override
		public String toString(){
			return createMessage;
		}
	}
	
	public void actionPerformed(ActionEvent e) {
		File vf = cc.getDirectory();
		// Uses the home directory as the dialog's starting folder when the context has no current
		// directory.
		File parentDir = vf == null ? new File(System.getProperty("user.home")) : vf;
		List<File> l = cc.getSelectedFiles();
		if(l.size() > 0){
			// the compression choices followed by a trailing "Cancel" option
			List<Object> poss = new ArrayList<Object>(Arrays.asList(Compression.values()));
			poss.add("Cancel");
			Object[] possibleValues = poss.toArray();

			int selectedValue = JOptionPane.showOptionDialog(parent,
			    "Do you want to compress the tar?",
			    "Create tar file",
			    JOptionPane.OK_CANCEL_OPTION,
			    JOptionPane.QUESTION_MESSAGE,
			    null,
			    possibleValues,
			    possibleValues[0]);

			// Closing the dialog gives a negative index, and the last index is the trailing
			// Cancel. With three compressions plus Cancel, index 3 >= 3 returns.
			if(selectedValue < 0 || selectedValue >= poss.size() - 1){
				return;
			}
			
			// Only indexes 0 to values().length - 1 reach this line, so the cast always gets a
			// Compression.
			c = (Compression) poss.get(selectedValue);
			
			String suffix = c.getFileSuffix();
			
			CreateArkPanel2.CreateArkDialogBuilder builder = CreateArkPanel2.getBuilder();
			File dest = builder.withTitle(title).withMessage("Create tar file:")
					.withPathsuffix(suffix).withInputFiles(l).showDialogForFile(parent, parentDir);

			if(builder.isPreserveStructure()){
				log.fine("preservestruc commonanc=" + builder.getRootAncestorFile());
				structureRoot = builder.getRootAncestorFile();
			}else{
				structureRoot = null;
			}
			if (dest != null) {
				tarFile = dest;
				// Captured before writing, so finished fires an add event for a new file and a
				// change event for a replaced one.
				final boolean exists = tarFile.exists();
				if (exists) {
					if (!tarFile.isFile()) {
						JOptionPane.showMessageDialog(
								parent,
								"That name is already in use by a directory!",
								title, JOptionPane.OK_OPTION);
						return;
					}
					// Any answer but Yes, including No, Cancel or closing the dialog, abandons the
					// action.
					if (JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(parent,
							"Replace existing file?\n" + tarFile.getName(),
							title, JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE)) {
						return;
					}
				}

				// Reset before blocking, so the first message carries no entry count from an
				// earlier run.
				addedFiles = 0;
				ib.blockInputWithCancel(getMessage());

				SwingWorker3 sw3 = new SwingWorker3() {

					public Object construct() {
						try {
							TarOutputStream tos = FileUtils.getInstance()
									.getTarOutputStream(tarFile);
							try {
								writeToTar(l, tos);
								return null;
							} finally {
								tos.close();
							}
						} catch (Exception e) {
							log.log(Level.WARNING, "exception", e);
							return e;
						}
					}

					public void finished() {
						ib.unblockInput();
						// The exception check comes before the cancellation check. A partly
						// written file that exists still gets an event, so listings show it.
						if (get() instanceof Exception) {
							if(tarFile.exists()){
								fireEvents(exists);
							}
							Exception e = (Exception) get();
							JOptionPane.showMessageDialog(parent, "Couldn't create tar file\n["
									+ e.getMessage() + "]", title,
									JOptionPane.OK_OPTION);
							return;
						}

						// A cancelled write returns normally with a null result, so the partial
						// archive is removed here. The delete event fires only if the removal
						// succeeded.
						if (ib.wasCancelled()) {
							if (tarFile.delete()) {
								FileEventManager.getInstance().fireDeleted(tarFile);
							}
							return;
						}
						fireEvents(exists);
						fs.selectFiles( Collections.singletonList(tarFile));
					}
				};
				sw3.start();
			} else {
				log.fine("ignoring " + title + " as null name entered");
			}
		} else {
			JOptionPane.showMessageDialog(parent, "Please select some files to go in the tar", title, JOptionPane.OK_OPTION);
		}
	}

	private void fireEvents(boolean exists) {
		if(!exists){
			FileEventManager.getInstance().fireAdded(tarFile);
		}else{
			FileEventManager.getInstance().fireChanged(tarFile);
		}
	}

	private String getMessage() {
		String s = "Creating " + (c == Compression.gzip ? "Gzipped " : c == Compression.bzip2 ? "Bzipped " : "") + "tarfile \n " + tarFile;
		if(addedFiles > 0){
			return s + "\n (added " + addedFiles + " entries)";
		}else{
			return s;
		}
	}
	private String getCompressionMessage() {
		if(c == Compression.gzip){
			return "Gzipped";
		}else if(c == Compression.bzip2){
			return "Bzipped";
		}else{
			return "";
		}
			
	}

	private void writeToTar(List<File> l, TarOutputStream tos)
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


			String[] zipPath = new String[0];
			// The entry's directory path is empty without a structure root. With one, it is the
			// parent's canonical components minus the root's leading ones: a root of [home, a] and
			// a parent of [home, a, docs] give [docs]. Each parent needs at least as many
			// components as the root, or the new array's length is negative.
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
			addFile(vf, zipPath, tos);
			
		}
		
	}

	private void addFile(File f, String[] path, TarOutputStream tos)
	throws IOException {
		if(ib.wasCancelled()){
			return;
		}


		// A directory gets its own entry, closed at once because it has no data. Each child is
		// then added recursively under the extended path, and a null or empty listing adds nothing
		// more.
		if(f.isDirectory()){
			String[] zipPath = zph.path(path, f.getName());
			String zipPathString = zph.toZipDirPath(zipPath);
			log.finest("add entry=" + zipPathString);
			
			tos.putNextEntry(new TarEntry(zipPathString));
			tos.closeEntry();
			File[] children = f.listFiles();
			if(children != null && children.length > 0){
				for(File c : children){
					addFile(c, zipPath, tos);
				}
			}

		}else{
			String zipPathString = zph.toZipPath(path, f.getName());
			log.finest("add entry=" + zipPathString);

			// The entry is built from the file so its header takes the file's details; only the
			// header name is replaced with the relative archive path.
			TarEntry te = new TarEntry(f);
			TarHeader th = te.getHeader();
			th.name = new StringBuffer(zipPathString);
			tos.putNextEntry(te);
			log.finer("writing entry header=" + te.getHeader());
			writeFile(f, tos);
			
		}
		
		// Directories are counted as well as files, so the message reports entries rather than
		// files.
		addedFiles++;
		ib.updateBlockMessage(getMessage());

	}

	/**
	 * Copies the file into the current entry in 1024-byte blocks. closeEntry comes only after the
	 * last byte, so the entry is complete before the next header is written.
	 */
	private void writeFile(File f, TarOutputStream tos) throws IOException {
		InputStream is = new BufferedInputStream(new FileInputStream(f));

		try {
			byte[] buf = new byte[1024];
			int count = 0;
			while ((count = is.read(buf)) > 0) {
				tos.write(buf, 0, count);
			}
			is.close();
			tos.closeEntry();
		} finally {
			is.close();
		}
	}

}
