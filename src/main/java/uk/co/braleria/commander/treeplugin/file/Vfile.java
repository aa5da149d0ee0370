package uk.co.braleria.commander.treeplugin.file;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import uk.co.braleria.commander.Filter;
import uk.co.braleria.commander.io.FileUtils;

/**
 * A Vfile is a 'virtual file' wrapping a {@link File}. The attributes isDir,
 * lastModified and length are read lazily on first request and cached.
 * <p>
 * Note, it has no notion of symbolic links or the dirs '.' and '..'. This will
 * help keep the abstraction here down to dealing only with those provided by
 * java.io.File
 */
public class Vfile
{
  public static final Logger log = Logger.getLogger(Vfile.class.getName());
  private final File         file;
  /**
   * These cached values are never reset, so a change on disk after the first read of isDirectory,
   * lastModified or length is not seen by this Vfile.
   */
  private boolean            isDir;
  private boolean            dirInited;
  private long               lm;
  private boolean            lminit;
  private long               len;
  private boolean            leninit;

  /**
   * Constructs a new Vfile given a path
   *
   * @param pathname
   *          the path
   */
  public Vfile(String pathname)
  {
    file = new File(pathname);
  }

  /**
   * Constructs a new Vfile given a uri
   *
   * @param uri
   *          the uri
   */
  public Vfile(URI uri)
  {
    file = new File(uri);
  }

  /**
   * Constructs a new Vfile given a url, calls {@link URL#getFile()} to init the
   * file.
   * 
   * @param url
   */
  public Vfile(URL url)
  {
    // URL.getFile() does not decode escapes and keeps any query, so "file:/tmp/t%20wo" gives the
    // path "/tmp/t%20wo".
    file = new File(url.getFile());
  }

  /**
   * Constructs a new Vfile wrapping the same file as the given Vfile.
   *
   * @param f
   *          the Vfile to copy
   */
  public Vfile(Vfile f)
  {
    // The File is shared, but the cached attributes are not copied; the new Vfile reads them
    // again.
    this(f.file);
  }

  public static List<Vfile> getVfiles(List<File> l)
  {
    List<Vfile> ll = new ArrayList<Vfile>(l.size());
    for (File f : l)
      ll.add(new Vfile(f));
    return ll;
  }

  /**
   * A null f is kept as is; only a warning with the caller's stack trace is logged.
   */
  public Vfile(File f)
  {
    file = f;
    if (file == null)
      log.log(Level.WARNING, "f=null", new Throwable());
  }

  public Vfile(Vfile parent, String child)
  {
    file = new File(parent.file, child);
  }

  public Vfile getParentFile()
  {
    // A root or a single-name relative path has no parent, which gives null here.
    File parentFile = file.getParentFile();
    return (parentFile == null) ? null : new Vfile(parentFile);
  }

  public Vfile[] listFiles()
  {
    return listFiles(null);
  }

  public Vfile[] listFiles(Filter filter)
  {
    // File.listFiles gives null when this is not a directory or the listing fails, and that null
    // is passed on rather than an empty array.
    File[] ss = file.listFiles();
    if (ss == null)
      return null;

    ArrayList v = new ArrayList(ss.length);
    for (int i = 0; i < ss.length; i++)
    {
      Vfile f = new Vfile(ss[i]);
      // The filter sees each child as a Vfile, so any attribute it reads stays cached in the
      // returned entry.
      if (filter == null || filter.shouldDisplay(f))
        v.add(f);
    }
    return (Vfile[]) v.toArray(new Vfile[v.size()]);
  }

  public boolean mkdir()
  {
    return file.mkdir();
  }

  public boolean mkdirs()
  {
    return file.mkdirs();
  }

  public boolean renameTo(Vfile dest)
  {
    return file.renameTo(dest.file);
  }

  /**
   * Copies the contents of this file to the given destination file, overwriting
   * it if it exists.
   *
   * @param destFile
   *          the destination file
   * @throws IOException
   *           if an IO error occurs during copying
   */
  public void copyTo(Vfile destFile) throws IOException
  {
    FileUtils.getInstance().copyTo(file, destFile.file);
  }

  /**
   * Only the wrapped paths are compared, never the cached attributes; hashCode follows the same
   * File.
   */
  public boolean equals(Object obj)
  {
    if (obj == null || !(obj instanceof Vfile))
      return false;
    return file.equals(((Vfile) obj).file);
  }

  public URL toURL() throws MalformedURLException
  {
    return file.toURL();
  }

  public String getName()
  {
    return file.getName();
  }

  public int hashCode()
  {
    return file.hashCode();
  }

  public String toString()
  {
    return file.toString();
  }

  public String getAbsolutePath()
  {
    return file.getAbsolutePath();
  }

  public boolean exists()
  {
    return file.exists();
  }

  public boolean isDirectory()
  {
    if (!dirInited)
    {
      isDir = file.isDirectory();
      dirInited = true;
    }
    return isDir;
  }

  public long lastModified()
  {
    if (!lminit)
    {
      lm = file.lastModified();
      lminit = true;
    }
    return lm;
  }

  public long length()
  {
    if (!leninit)
    {
      len = file.length();
      leninit = true;
    }
    return len;
  }

  public File getFile()
  {
    return file;
  }

  public static List<File> getFiles(List<Vfile> d)
  {
    List<File> l = new ArrayList<File>(d.size());
    for (Vfile v : d)
    {
      l.add(v.getFile());
    }
    return l;
  }

  public String getExtension()
  {
    // Directories give "", names with no dot or ending in a dot give null, "a.tar.gz" gives "gz",
    // and ".bashrc" gives "bashrc" because its dot is at index 0.
    if (isDirectory())
      return "";
    String n = getName();
    int i = n.lastIndexOf('.');
    if (i == -1 || i == n.length() - 1)
      return null;
    return n.substring(i + 1);
  }
}
