package uk.co.braleria.commander.io;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import uk.co.braleria.commander.Main;

/**
 * The program's temporary files, kept in {@link FileUtils#tempDir()} beside the soft-delete trash.
 */
public class TempFileManager {
	private static final Logger log = Logger.getLogger(TempFileManager.class.getName());

	/**
	 * The file is removed at normal JVM exit. Files left behind when the JVM does not exit
	 * normally are removed by cleanup on a later run.
	 */
	public static File createTempFile(String prefix, String suffix) throws IOException {
		File dir = FileUtils.tempDir();
		// The mkdirs result is not checked. If the directory is still missing, createTempFile
		// throws IOException.
		dir.mkdirs();
		File f = File.createTempFile(prefix, suffix, dir);
		f.deleteOnExit();
		return f;
	}

	/**
	 * Removes the temporary files left over by earlier runs. The trash is kept.
	 * @param background true to do it on a thread of its own
	 */
	public static void cleanup(boolean background) {
		Runnable r = new Runnable() {
			public void run() {
				File trash = new File(Preferences.userNodeForPackage(Main.class).get("softDeleteDir", FileUtils.defaultTrashDir().getAbsolutePath()));
				File[] leftovers = FileUtils.tempDir().listFiles();
				// listFiles returns null when the temp directory is missing or unreadable, so
				// there is nothing to clean.
				if (leftovers == null)
					return;
				for (File f : leftovers) {
					// Both the default trash and the configured softDeleteDir are kept, because
					// either may sit inside the temp directory.
					if (f.equals(FileUtils.defaultTrashDir()) || f.equals(trash)) {
						log.fine("keeping trash=" + f);
					} else {
						log.fine("deleting leftover temp file=" + f);
						FileUtils.getInstance().deleteRecursive(f, null);
					}
				}
			}
		};
		if (background)
			new Thread(r, "TempFileManager cleanup").start();
		else
			r.run();
	}
}
