package uk.co.braleria.commander.treeplugin.file;

import java.io.File;
import java.util.List;

/**
 * delete operation failure. Carries the files deleted before the failure
 * and the file that could not be deleted.
 */
public class DeleteFailedException extends Exception {
	private List<File> deleted;
	private File failed;

	/**
	 * Both arguments are stored as given, not copied; deleted may be empty when the first delete
	 * fails.
	 */
	public DeleteFailedException(List<File> deleted, File failed) {
		this.deleted = deleted;
		this.failed = failed;
	}

	public List<File> getDeleted() {
		return deleted;
	}

	public File getFailed() {
		return failed;
	}
}
