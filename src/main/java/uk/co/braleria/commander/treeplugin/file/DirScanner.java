package uk.co.braleria.commander.treeplugin.file;

import java.util.logging.Logger;

public class DirScanner {
	public static final Logger log = Logger.getLogger(DirScanner.class.getName());
	/** running total of num files found in subtree */
	private int filecount;
	/** total byte count summing all files size */
	private long totalBytes;
	/** max bytes found from scanned files */
	private long maxBytes;
	/** min byte count for all files scanned */
	private long minBytes;
	private int maxRecurse = 1000;
	private boolean maxRecurseBreached;

	/** scan a vfile (directory or vfile), and harvest some data */
	public void scan(Vfile vf) {
		harvestData(vf, 0);
	}

	private void harvestData(Vfile vf, int recursions) {
		// Depth 0 to 1000 is scanned; anything deeper is skipped and not counted.
		if (recursions > maxRecurse) { // handle tree cycles
			maxRecurseBreached = true;
			return;
		}
		if (vf.isDirectory()) {
			Vfile[] children = vf.listFiles();
			if (children != null) {
				for (Vfile kid : children) {
					harvestData(kid, recursions + 1);
				}
			} else {
				log.warning("children of " + vf + " was null, though isDirectory returned true");
			}
		}
		// Directories are counted too, after their children, so filecount and the byte totals
		// include each directory's own length().
		++filecount;
		long len = vf.length();
		totalBytes += len;
		if (len > maxBytes) {
			maxBytes = len;
		}
		// the first scanned file sets the starting minimum
		if (filecount == 1 || len < minBytes) {
			minBytes = len;
		}
	}

	public long getAvBytes() {
		// Integer division truncates, e.g. 10 bytes over 3 files gives 3.
		return filecount == 0 ? 0 : totalBytes / filecount;
	}

	public int getFilecount() {
		return filecount;
	}

	public long getTotalBytes() {
		return totalBytes;
	}

	public long getMaxBytes() {
		return maxBytes;
	}

	public long getMinBytes() {
		return minBytes;
	}

	public int getMaxRecurse() {
		return maxRecurse;
	}

	public boolean isMaxRecurseBreached() {
		return maxRecurseBreached;
	}
}
