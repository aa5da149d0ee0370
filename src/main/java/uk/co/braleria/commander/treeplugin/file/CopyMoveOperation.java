/*
 * Holds the shared machinery for copy-like operations. A subclass supplies buildSchedule, which
 * pairs each source with its destination, and getSchedule builds that list once and caches it.
 * countOverwrites and getCopyModeWithPrompt inspect the schedule before the run starts, and ask
 * the user to pick a mode only when at least one destination already exists. During the run,
 * getCopyMode turns that mode into a decision for each entry, prompting on the Swing event thread
 * when the mode is ask. Progress text goes to an optional ProgressUpdater, and failures are
 * collected as CopyFailure records.
 */
package uk.co.braleria.commander.treeplugin.file;

import com.rc.retroweaver.runtime.Enum_;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import uk.co.braleria.commander.gui.ProgressUpdater;

/**
 * base for concrete copy-like operations working on a schedule of copyDescriptors
 */
public abstract class CopyMoveOperation {
	private static final Logger log = Logger.getLogger(CopyMoveOperation.class.getName());
	protected File destination;
	protected List<File> files;
	protected JComponent jc;
	/**
	 * Stays null until a subclass assigns it during its run.
	 */
	protected List<CopyFailure> failures;
	/**
	 * Built lazily by getSchedule and never rebuilt, so later changes to files or destination are
	 * not picked up.
	 */
	private List<CopyDescriptor> schedule;
	private ProgressUpdater pu;

	/**
	 * populate the schedule list with from and to information
	 */
	protected abstract List<CopyDescriptor> buildSchedule();

	/**
	 * gets the overwritable file-count so that we know what mode to prompt for when copying
	 */
	public int countOverwrites() {
		// Builds the schedule if it does not exist yet, so the first call scans the whole source
		// tree.
		List<CopyDescriptor> sched = getSchedule();
		int i = 0;
		for (CopyDescriptor f : sched) {
			if (f.getTo().exists())
				i++;
		}
		log.fine("countoverwrites=" + i);
		return i;
	}

	/**
	 * Returns overwrite whenever the mode is overwrite or the destination is missing. Otherwise
	 * ask prompts the user, skip and abort pass straight through, and overwrite_if_older skips
	 * unless the source is strictly newer. For example, a destination at 2000 ms with a source at
	 * 1000 ms gives skip, while a source at 3000 ms falls through to overwrite.
	 */
	protected CopyMode getCopyMode(final File sourceFile, final File destFile, final CopyMode copyMode) {
		if (copyMode != CopyMode.overwrite) {
			if (destFile.exists()) {
				log.fine("copymode !overwrite destfile=" + destFile + " exists");
				if (copyMode == CopyMode.ask) {
					// A one-element array lets the anonymous Runnable hand its answer back, since
					// it can only capture final locals.
					final CopyMode[] holder = new CopyMode[1];
					Runnable runnable = new Runnable() {
						public void run() {
							int i = JOptionPane.showConfirmDialog(jc, "overwrite " + destFile.getName() + "?", "Copy", JOptionPane.YES_NO_CANCEL_OPTION);
							switch (i) {
								case JOptionPane.YES_OPTION:
									log.fine("overwrite? was an affirmative");
									holder[0] = CopyMode.overwrite;
									break;
								case JOptionPane.NO_OPTION:
									log.fine("overwrite? was a negatory, skipping directory=" + sourceFile);
									holder[0] = CopyMode.skip;
									break;
								// Both Cancel and closing the dialog land here, and either one
								// stops the whole operation.
								default:
									// cancel
									log.fine("ovewrite? was a cancel, abort method");
									holder[0] = CopyMode.abort;
									break;
							}
						}
					};
					// The dialog must run on the event dispatch thread. invokeAndWait blocks a
					// worker thread until the user answers, while a caller already on that thread
					// runs the dialog directly instead of waiting on itself.
					if (!SwingUtilities.isEventDispatchThread()) {
						try {
							SwingUtilities.invokeAndWait(runnable);
						} catch (InterruptedException e) {
							log.log(Level.WARNING, "interruped", e);
						} catch (InvocationTargetException e) {
							log.log(Level.WARNING, "invocationtarget", e);
						}
					} else {
						runnable.run();
					}
					return holder[0];
				} else if (copyMode == CopyMode.skip) {
					log.fine("copymode skip, skipping directory=" + sourceFile);
					return CopyMode.skip;
				} else if (copyMode == CopyMode.overwrite_if_older) {
					if (destFile.lastModified() >= sourceFile.lastModified()) {
						log.fine("skipping vfile=" + sourceFile + " as destFile modified after (or =) than sourcefile: destFile.lastModified()=" + destFile.lastModified() + " sourceFile.lastModified()=" + sourceFile.lastModified());
						return CopyMode.skip;
					}
				} else if (copyMode == CopyMode.abort) {
					return CopyMode.abort;
				}
			}
		}
		return CopyMode.overwrite;
	}

	public List<File> getFiles() {
		return files;
	}

	public File getDestination() {
		return destination;
	}

	public List<CopyFailure> getFailures() {
		return failures;
	}

	/**
	 * info needed for recursive copyDescriptor of files and folders that have to be copied to relocate
	 */
	public static class CopyDescriptor {
		File from, to;

		public CopyDescriptor(File from, File to) {
			this.from = from;
			this.to = to;
		}

		public File getFrom() {
			return from;
		}

		public File getTo() {
			return to;
		}

		public String toString() {
			return "from=" + from + " to=" + to;
		}
	}

	/**
	 * describes the failure that can occur when copying a file
	 */
	public static class CopyFailure {
		private CopyDescriptor copyDescriptor;
		private IOException exception;
		private String reason;

		public CopyFailure(CopyDescriptor copyDescriptor, IOException exception) {
			this.copyDescriptor = copyDescriptor;
			this.exception = exception;
		}

		public CopyFailure(CopyDescriptor copyDescriptor, String reason) {
			this.copyDescriptor = copyDescriptor;
			this.reason = reason;
		}

		public CopyDescriptor getCopyDescriptor() {
			return copyDescriptor;
		}

		/**
		 * The exception message takes precedence over the text reason; the result is null when
		 * neither was given.
		 */
		public String getReason() {
			if (exception != null)
				return exception.getMessage();
			if (reason != null)
				return reason;
			return null;
		}

		public String toString() {
			return "cd=" + copyDescriptor + " exception=" + exception;
		}
	}

	public void setProgressUpdater(ProgressUpdater pu) {
		this.pu = pu;
	}

	protected void setStatusText(String s) {
		if (pu != null)
			pu.updateStatus(s);
	}

	/**
	 * Enum-style type built on Enum_. Each constant passes its constant name and ordinal to the
	 * base class and also keeps a friendlier display name.
	 */
	public static final class CopyMode extends Enum_ {
		public static final CopyMode ask = new CopyMode("ask", 0, "ask");
		public static final CopyMode skip = new CopyMode("skip", 1, "skip");
		public static final CopyMode abort = new CopyMode("abort", 2, "abort");
		public static final CopyMode overwrite = new CopyMode("overwrite", 3, "overwrite");
		public static final CopyMode overwrite_if_older = new CopyMode("overwrite_if_older", 4, "overwrite if older");
		private static final CopyMode[] $VALUES = {ask, skip, abort, overwrite, overwrite_if_older};

		public static final CopyMode[] values() {
			// Returns a copy so callers cannot replace entries in the shared array.
			return $VALUES.clone();
		}

		public static CopyMode valueOf(String name) {
			return (CopyMode) Enum_.valueOf(CopyMode.class, name);
		}

		private CopyMode(String constantName, int ordinal, String name) {
			super(constantName, ordinal);
			this.name = name;
		}

		/** we have ui which shows the mode, it's only right we have friendly names for decent UI */
		private String name;

		public String getName() {
			return name;
		}

		/**
		 * Returning the display name gives the option dialog its button labels, since JOptionPane
		 * renders non-component options through toString.
		 */
		public String toString() {
			return name;
		}

		public static CopyMode defaultCopyMode() {
			return overwrite_if_older; // pretty conservative
		}
	}

	public CopyMode getCopyModeWithPrompt(String title) {
		// When no destination exists yet, the default is returned without a dialog. It has no
		// effect then, because getCopyMode overwrites whenever the destination is missing.
		int overwrites = countOverwrites();
		CopyMode cm = CopyMode.defaultCopyMode();
		if (overwrites > 0) {
			cm = promptForCopyMode(title);
		}
		return cm;
	}

	private CopyMode promptForCopyMode(String title) {
		final CopyMode[] options = CopyMode.values();
		int i = JOptionPane.showOptionDialog(jc, "What do you want to do when a vfile already exists?", title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, CopyMode.defaultCopyMode());
		// showOptionDialog returns the chosen index, or -1 when the dialog is closed, in which
		// case the caller gets null.
		if (i > -1) {
			return options[i];
		} else {
			return null;
		}
	}

	protected List<CopyDescriptor> getSchedule() {
		if (schedule == null)
			schedule = buildSchedule();
		return schedule;
	}
}
