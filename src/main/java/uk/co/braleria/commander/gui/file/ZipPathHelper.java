/*
 * Builds slash-separated zip entry paths from an array of directory names; for example, {"a","b"}
 * with "c.txt" gives "a/b/c.txt".
 */
package uk.co.braleria.commander.gui.file;

public class ZipPathHelper {
	public String toZipDirPath(String[] zipPath) {
		// Every element is followed by a slash, so a directory path ends in "/" and an empty array
		// gives "".
		StringBuilder sb = new StringBuilder();
		for (String s : zipPath) {
			sb.append(s).append("/");
		}
		return sb.toString();
	}

	public String toZipPath(String[] zipPath, String fileName) {
		return toZipDirPath(zipPath) + fileName;
	}

	/* returns a copy of old with plus appended */
	public String[] path(String[] old, String plus) {
		String[] ret = new String[old.length + 1];
		System.arraycopy(old, 0, ret, 0, old.length);
		ret[ret.length - 1] = plus;
		return ret;
	}
}
