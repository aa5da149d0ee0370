/*
 * Checked exception that carries the Url which failed to open, with a message and, optionally, the
 * underlying cause.
 */
package uk.co.braleria.commander;

public class CannotOpenUrlException extends Exception {
  private Url url;

  public CannotOpenUrlException(Url url, String message, Throwable cause) {
    super(message, cause);
    this.url = url;
  }

  public CannotOpenUrlException(Url url, String message) {
    super(message);
    this.url = url;
  }

  public Url getUrl() {
    return this.url;
  }
}
