/*
 * Checked exception for a zip archive that could not be opened, carrying the archive file and the
 * path inside it along with the message and optional cause.
 */
package uk.co.braleria.commander.gui.zip;

import java.io.File;

public class CannotOpenZipException extends Exception {

  private File zipFile;
  private String path;

  public CannotOpenZipException(File zipFile, String path, String message) {
    super(message);
    this.zipFile = zipFile;
    this.path = path;
  }

  public CannotOpenZipException(File zipFile, String path, String message, Throwable cause) {
    super(message, cause);
    this.zipFile = zipFile;
    this.path = path;
  }

  public File getZipFile() {
    return zipFile;
  }

  public String getPath() {
    return path;
  }
}
