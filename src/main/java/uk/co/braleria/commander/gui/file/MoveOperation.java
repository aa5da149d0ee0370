/*
 * Moves a list of files or directories into one destination directory by renaming each one, and
 * records what happened. move() takes the from/to pairs from the inherited getSchedule, which uses
 * buildSchedule here. For each pair it resolves a copy mode that can skip the pair or abort the
 * whole run, creates missing parent directories, and deletes anything already at the target before
 * renaming over it. It also counts down a status text as pairs are handled. Each call to move()
 * replaces the result lists and the failures list, so the getters and wereFailures describe the
 * latest run only.
 */
package uk.co.braleria.commander.gui.file;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JComponent;

import uk.co.braleria.commander.io.DeleteProgress;
import uk.co.braleria.commander.io.FileUtils;

public class MoveOperation extends CopyMoveOperation {
	private static final Logger log = Logger.getLogger(MoveOperation.class
			.getName());

	/**
	 * The three result lists stay null until move() has run once.
	 */
	private List<File> overwritten;

	private List<File> created;

	private List<File> deleted;

	public MoveOperation(File destination, List<File> files, JComponent jc) {
		this.destination = destination;
		this.files = files;
		this.jc = jc;
	}

	public String toString() {
		return "dest=" + destination + " filecount=" + files.size();
	}

	public void move(CopyMode copyMode) {
		log.fine("copy=" + toString() + " mode=" + copyMode);
		overwritten = new ArrayList<File>();
		created = new ArrayList<File>();
		deleted = new ArrayList<File>();
		failures = new ArrayList<CopyFailure>();
		overwritten = new ArrayList<File>();

		List<CopyDescriptor> copySchedule = getSchedule();

		log.fine("schedule=" + copySchedule);

		// Count of pairs still to handle, shown in the status text; both a skip and a handled pair
		// lower it by one.
		int toCopy = copySchedule.size();

		for (final CopyDescriptor cd : copySchedule) {
			File from = cd.getFrom();
			File to = cd.getTo();

			// A skip goes to the next pair. An abort returns at once, and pairs already moved stay
			// recorded in the lists.
			CopyMode cm = getCopyMode(from, to, copyMode);
			log.finer("cm for from=" + from + "=" + cm);

			if (cm == CopyMode.skip) {
				setStatusText(getText(--toCopy));
				continue;
			} else if (cm == CopyMode.abort) {
				return;
			}

			File parentFile = to.getParentFile();

			// A failed mkdirs is only logged; the rename below is still tried, and if it fails
			// that failure is recorded.
			if (parentFile == null) {
				log
						.info("parentfile of to=" + to
								+ " was null, ignoring mkdirs attempting copy anwyay");
			} else {
				if (!parentFile.exists()) {
					if (!parentFile.mkdirs()) {
						log
								.warning("parentfile="
										+ parentFile
										+ " mkdirs() failed! attempting copy anwyay");
					}
				}
			}

			/*
			 * file or dir: if dest exists, it is in the way. delete it and
			 * rename:
			 */
			if (to.exists()) {

				log.fine("deleting file=" + to + " as is in the way");
				// The delete callback adds one failure for each path it cannot delete. If the
				// count changed, the old target is not fully gone and no rename is tried.
				final int failuresBefore = failures.size();

				FileUtils.getInstance().deleteRecursive(to, new DeleteProgress(){
					public void deleted(File f) {
					}
					public void failedToDelete(File f) {
						log.warning("failed to delete=" + to + " [couldn't delete "
								+ f + "]");
						failures
								.add(new CopyFailure(cd,
										"delete existing file/dir=" + f
												+ " failed"));
					}});

				if (failures.size() == failuresBefore) {
					if (!from.renameTo(to)) {
						failures.add(new CopyFailure(cd, "move failed"));
						// The old target has already been deleted, so it is recorded as deleted
						// even though the move failed.
						deleted.add(to);
					} else {
						// A replaced target counts as overwritten, not created, and the source
						// path no longer exists.
						overwritten.add(to);
						deleted.add(from);
					}
				}
			} else {
				if (!from.renameTo(to)) {
					log.warning("from=" + from + " renameTo=" + to
							+ " failed, adding failure");
					failures.add(new CopyFailure(cd, "move failed"));
				} else {
					deleted.add(from);
					created.add(to);
				}
			}

			toCopy--;

			setStatusText(getText(toCopy));
		}
	}

	/**
	 * The count becomes the status text: 2 gives "Move 2 files", 1 gives "Move 1 file", and 0
	 * gives an empty string that clears the status.
	 */
	private String getText(int toCopy) {
		if (toCopy == 1) {
			return "Move 1 file";
		} else if (toCopy == 0) {
			return "";
		}
		return "Move " + toCopy + " files";
	}

	/**
	 * Each source keeps its own name under the destination, so "/a/x.txt" moved to "/b" pairs with
	 * "/b/x.txt"; a directory is one pair, since a single rename moves its whole tree.
	 */
	protected List<CopyDescriptor> buildSchedule() {
		List<CopyDescriptor> cd = new ArrayList<CopyDescriptor>();
		for (File f : files) {
			cd.add(new CopyDescriptor(f, new File(destination, f.getName())));
		}
		return cd;
	}

	public boolean wereFailures() {
		return failures.size() > 0;
	}

	public List<File> getOverwrittenFiles() {
		return overwritten;
	}

	public List<File> getCreatedFiles() {
		return created;
	}

	public List<File> getDeletedFiles() {
		return deleted;
	}
}
