package uk.co.braleria.commander.bookmarks;

/**
 * Checked exception, so every caller must catch or declare it.
 */
public class CannotOpenBookmarkException extends Exception {

  public CannotOpenBookmarkException(String message) {
    super(message);
  }

  public CannotOpenBookmarkException(String message, Throwable cause) {
    super(message, cause);
  }
}
