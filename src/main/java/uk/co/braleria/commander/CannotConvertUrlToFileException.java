/*
 * Checked exception raised when a Url cannot be turned into a local File; it carries that Url and,
 * optionally, the cause.
 */
package uk.co.braleria.commander;

public class CannotConvertUrlToFileException extends Exception {

  private Url url;

  public CannotConvertUrlToFileException(Url url) {
    this.url = url;
  }

  public CannotConvertUrlToFileException(Throwable cause, Url url) {
    super(cause);
    this.url = url;
  }

  public Url getUrl() {
    return this.url;
  }
}
