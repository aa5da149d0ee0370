/*
 * Represents a location either as a wrapped Vfile or as raw text, and maps it to a local File so
 * that a matching tree plugin can be chosen. The static getUrl factories build the two variants.
 * getFile resolves both: it cuts any '!' entry suffix from text and takes the path part of file:
 * URLs, and getVfile, isRecommendedPlugin and getPlugin all build on it. A directory selects the
 * file-tree plugin, and an existing file ending in .zip or .jar selects the zip plugin. Anything
 * else, including text that cannot be converted, yields no plugin.
 */
package uk.co.braleria.commander;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import uk.co.braleria.commander.treeplugin.TreePlugin;
import uk.co.braleria.commander.treeplugin.file.FileTreePlugin;
import uk.co.braleria.commander.treeplugin.file.Vfile;
import uk.co.braleria.commander.treeplugin.zip.ZipTreePlugin;

public abstract class Url {

  public final static Logger log = Logger.getLogger(Url.class.getName());

  /**
   * Variant backed by a Vfile; stringify gives its external URL form and falls back to the
   * absolute path when that form cannot be built.
   */
  static class VfileUrl extends Url {
    private Vfile file;
    public VfileUrl(Vfile file) {
      this.file = file;
    }
    public String getFriendlySpec() {
      return file.getAbsolutePath();
    }
    public String stringify() {
      try {
        return file.toURL().toExternalForm();
      } catch (MalformedURLException e) {
        log.log(Level.WARNING, "exception", e);
        return file.getAbsolutePath();
      }
    }
    public String toString() {
      return "VfileUrl vf=" + file;
    }
  }

  /**
   * Variant that keeps the text exactly as given; nothing is parsed until getFile is called.
   */
  static class StringUrl extends Url {
    private String string;
    public StringUrl(String string) {
      this.string = string;
    }
    public String getString() {
      return string;
    }
    public String getFriendlySpec() {
      // Only the scheme is stripped, so "file:/tmp/a.zip" shows as "/tmp/a.zip"; other text comes
      // back unchanged.
      if (string.startsWith("file:")) {
        return string.substring("file:".length());
      }
      return string;
    }
    public String stringify() {
        return string;
    }
    public String toString() {
      return "StringUrl string=" + this.string;
    }
  }

  public abstract String getFriendlySpec();

  /**
   * Returns a string that can be parsed back with getUrl(String).
   */
  public abstract String stringify();

  /**
   * Throws CannotConvertUrlToFileException if the current url can't be converted to a vfile.
   */
  public Vfile getVfile() throws CannotConvertUrlToFileException {
    return new Vfile(getFile());
  }

  /**
   * True only when tp has the plugin type that getPlugin would pick for url; a url that cannot be
   * converted is logged and gives false.
   */
  public static boolean isRecommendedPlugin(TreePlugin tp, Url url) {
    try {
      File f = url.getFile();
      if (f.isDirectory()) {
        if (tp instanceof FileTreePlugin) return true; else return false;
      } else {
        if (!isZipFile(f)) return false;
        if (tp instanceof ZipTreePlugin) return true; else return false;
      }
    } catch (CannotConvertUrlToFileException e) {
      log.log(Level.WARNING, "exception", e);
    }
    return false;
  }

  /**
   * Judges by extension only, ignoring case, and only for existing regular files: "A.JAR" counts,
   * but a directory named x.zip does not.
   */
  private static boolean isZipFile(File f) {
    if (f.isFile()) {
        final String name = f.getName().toLowerCase();
        return name.endsWith(".zip") || name.endsWith(".jar");
    }
    return false;
  }

  /**
   * Builds a new plugin on each call; a missing path, a file that is not an archive, or a failed
   * conversion all end in NoPluginAvailableException.
   */
  public static TreePlugin getPlugin(Url url) throws NoPluginAvailableException {
    try {
      File f = url.getFile();
      if (f.isDirectory()) {
        return FileTreePlugin.createFileTreePlugin();
      } else {
        if (isZipFile(f)) return new ZipTreePlugin();
      }
    } catch (CannotConvertUrlToFileException e) {
      log.log(Level.WARNING, "exception", e);
    }
    throw new NoPluginAvailableException("no plugin found", url);
  }

  public File getFile()
          throws CannotConvertUrlToFileException {
    // Resolution depends on the concrete variant; a Vfile-backed url hands back the Vfile's own
    // file.
    if (this instanceof VfileUrl) {
      return ((VfileUrl) this).file.getFile();
    } else if (this instanceof StringUrl) {
      String s = ((StringUrl) this).string;
      // drop any entry path after '!'
      int i = s.indexOf('!');
      // For example, "file:/tmp/a.zip!/dir/b.txt" becomes "file:/tmp/a.zip", so the archive itself
      // is what gets resolved.
      if (i > -1) s = s.substring(0, i);
      if (s.startsWith("file:")) {
        try {
          // Only the path part of the parsed URL is kept, so "file:/tmp/a.zip" gives /tmp/a.zip; a
          // malformed URL is wrapped together with this url.
          URL u = new URL(s);
          return new File(u.getFile());
        } catch (MalformedURLException e) {
          throw new CannotConvertUrlToFileException(e, this);
        }
      } else {
        // Text without the file: scheme is used directly as a path, which java.io.File treats as
        // relative to the working directory when it is not absolute.
        return new File(s);
      }
    } else {
      // Reached only by subclasses other than the two nested variants.
      log.fine("unrecognized url type u=" + this);
      throw new CannotConvertUrlToFileException(this);
    }
  }

  public static Url getUrl(Vfile vf) {
    return new VfileUrl(vf);
  }

  public static Url getUrl(File file) {
    return new VfileUrl(new Vfile(file));
  }

  public static Url getUrl(String text) {
    return new StringUrl(text);
  }

}
