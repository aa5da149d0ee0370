/*
 * Wraps a java.io.File and keeps its length, last-modified time and directory flag after the first
 * read. Later calls return the stored value instead of asking the file system again.
 * resetCachedProperties clears the three flags so the next call reads from disk again, and
 * cacheProperties reads all three at once. Other methods delegate straight to the wrapped File.
 * equals and hashCode use only the File, so cached state never affects equality. Static helpers
 * convert between lists of File and Vfile.
 */
package uk.co.braleria.commander.gui.file;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import uk.co.braleria.commander.io.FileUtils;

public class Vfile {
	public static final Logger log = Logger
			.getLogger(Vfile.class.getName());

	private final File file;

	/**
	 * Each cached value is paired with a flag; while the flag is false the value is stale and the
	 * next getter reads it from the file.
	 */
	private long lm;

	private boolean lminit;

	private long len;

	private boolean leninit;

	private boolean isDir;

	private boolean dirInited;

	/* forces length, lastModified and isDirectory to be re-read from disk */
	public void resetCachedProperties() {
		lminit = false;
		leninit = false;
		dirInited = false;
	}

	public void cacheProperties() {
		length();
		isDirectory();
		lastModified();
	}

	public String toString() {
		return file.toString() + " lmcached=" + lminit + " lencached="
				+ leninit + " isdircached=" + dirInited;
	}

	public Vfile(String pathname) {
		file = new File(pathname);
	}

	public Vfile(URI uri) {
		file = new File(uri);
	}

	public Vfile(URL url) {
		// The URL is turned into a path through URI.getPath, which decodes escapes, so
		// "file:/tmp/a%20b" becomes "/tmp/a b"; URI.create throws IllegalArgumentException for a
		// string that is not a valid URI.
		file = new File(URI.create(url.toString()).getPath());
	}

	public Vfile(Vfile f) {
		// The copy shares the File but none of the cached values, so it starts uncached.
		this(f.file);
	}

	public static List<Vfile> getVfiles(List<File> l) {
		List<Vfile> ll = new ArrayList<Vfile>(l.size());
		for (File f : l) {
			ll.add(new Vfile(f));
		}
		return ll;
	}

	public Vfile(File f) {
		file = f;
		// A null file is accepted, but logged with a stack trace so the calling code can be found.
		if (file == null) {
			log.log(Level.WARNING, "f=null", new Throwable());
		}
	}

	public Vfile(Vfile parent, String child) {
		file = new File(parent.file, child);
	}

	public Vfile getParentFile() {
		File parentFile = file.getParentFile();
		return parentFile == null ? null : new Vfile(parentFile);
	}

	/**
	 * Returns null when File.listFiles does, which happens for a non-directory or an I/O error;
	 * every child is a fresh, uncached Vfile.
	 */
	public Vfile[] listFiles() {
		File[] ss = file.listFiles();

		if (ss == null) {
			return null;
		}

		ArrayList v = new ArrayList(ss.length);

		for (int i = 0; i < ss.length; i++) {
			Vfile f = new Vfile(ss[i]);
			v.add(f);
		}
		return (Vfile[]) v.toArray(new Vfile[v.size()]);
	}

	public boolean mkdir() {
		return file.mkdir();
	}

	public boolean mkdirs() {
		return file.mkdirs();
	}

	public boolean renameTo(Vfile dest) {
		return file.renameTo(dest.file);
	}

	public void copyTo(Vfile destFile) throws IOException {
		FileUtils.getInstance().copyTo(file, destFile.file);
	}

	public boolean sameFile(File f) {
		// Returns false when either side is null instead of letting File.equals handle it.
		if (f == null || file == null) {
			return false;
		}
		return file.equals(f);
	}

	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof Vfile)) {
			return false;
		}
		return file.equals(((Vfile) obj).file);
	}

	public URL toURL() throws MalformedURLException {
		return file.toURI().toURL();
	}

	public String getName() {
		return file.getName();
	}

	public int hashCode() {
		return file.hashCode();
	}

	public String getAbsolutePath() {
		return file.getAbsolutePath();
	}

	public boolean exists() {
		return file.exists();
	}

	public boolean isDirectory() {
		if (!dirInited) {
			isDir = file.isDirectory();
			dirInited = true;
		}
		return isDir;
	}

	public long lastModified() {
		if (!lminit) {
			lm = file.lastModified();
			lminit = true;
		}
		return lm;
	}

	public long length() {
		if (!leninit) {
			len = file.length();
			leninit = true;
		}
		return len;
	}

	public File getFile() {
		return file;
	}

	public static List<File> getFiles(List<Vfile> d) {
		List<File> l = new ArrayList<File>(d.size());
		for (Vfile v : d) {
			l.add(v.getFile());
		}
		return l;
	}

	/**
	 * Directories give "" and names with no dot or a trailing dot give null; otherwise the text
	 * after the last dot is returned, so "a.tar.gz" gives "gz" and ".bashrc" gives "bashrc". The
	 * directory test uses the cached flag.
	 */
	public String getExtension() {
		if (isDirectory()) {
			return "";
		}
		String n = getName();
		int i = n.lastIndexOf('.');
		if (i == -1 || i == n.length() - 1) {
			return null;
		}
		return n.substring(i + 1);
	}

	public boolean isFile() {
		return file.isFile();
	}

	public static Vfile getVfile(File file) {
		return new Vfile(file);
	}

	public static File[] getFilesArray(List<Vfile> d) {
		File[] l = new File[d.size()];
		int i = 0;
		for (Vfile v : d) {
			l[i++] = v.getFile();
		}
		return l;
	}
}
