/*
 * Collects the outcome of saving a set of files: the files created, the files overwritten, and the
 * failures, each with a reason and an optional exception. Callers fill the public lists directly
 * or through addFailure. getResultStatusText combines the counts with the timer's stopString into
 * one status line.
 */
package uk.co.braleria.commander.gui.file;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ns.TaskTimer;

public final class SaveTreeStreamResult {
	TaskTimer tt = new TaskTimer();

	public String getResultStatusText() {
		// Both created and overwritten files count as saved. For example, 2 created, 1 overwritten
		// and 1 failure give "took <time> to save 3 files (1 overwrites) 1 failures", and exactly
		// one saved file gives the singular "file".
		int savedCount = created.size() + overwritten.size();

		StringBuilder sb = new StringBuilder();
		sb.append("took ");
		sb.append(tt.stopString());
		sb.append(" to save ");
		sb.append(savedCount);
		sb.append(" file");
		if (savedCount != 1) {
			sb.append("s");
		}
		if (overwritten.size() > 0) {
			sb.append(" (");
			sb.append(overwritten.size());
			sb.append(" overwrites)");
		}

		if (wereFailures()) {
			sb.append(" ");
			sb.append(failed.size());
			sb.append(" failures");
		}

		return sb.toString();
	}

	public String toString() {
		return "created=" + created.size() + " overwritten="
				+ overwritten.size() + " failed=" + failed.size();
	}

	public List<File> getCreatedAndOverwritten() {
		// The result is a new list with the created files first, then the overwritten ones;
		// changing it does not touch this result's own lists.
		List<File> l = new ArrayList<File>(created.size() + overwritten.size());
		l.addAll(created);
		l.addAll(overwritten);
		return l;
	}

	/**
	 * Holds one failed file with its reason; the cause is null when the two-argument constructor
	 * or addFailure without an exception was used.
	 */
	private static final class Failure {
		private String reason;

		private File failedFile;

		private Exception cause;

		public Failure(String reason, File failedFile, Exception cause) {
			this.reason = reason;
			this.failedFile = failedFile;
			this.cause = cause;
		}

		public Failure(String reason, File failedFile) {
			this(reason, failedFile, null);
		}

		public String getReason() {
			return reason;
		}

		public File getFailedFile() {
			return failedFile;
		}

		public Exception getCause() {
			return cause;
		}


	}

	public List<File> created = new ArrayList<File>();

	public List<File> overwritten = new ArrayList<File>();

	public List<Failure> failed = new ArrayList<Failure>();

	public void addFailure(File f, String reason, IOException cause) {
		failed.add(new Failure(reason, f, cause));
	}

	public void addFailure(File f, String reason) {
		failed.add(new Failure(reason, f));
	}

	public boolean wereFailures() {
		return !failed.isEmpty();
	}

	public List<Failure> getFailures() {
		return failed;
	}
}
