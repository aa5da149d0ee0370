/*
 * Checked exception that carries the name of the zip entry that couldn't be created, alongside its
 * message.
 */
package uk.co.braleria.commander.gui.zip;

public class CannotCreateEntryException extends Exception {

  private String entryName;

  public CannotCreateEntryException(String message, String entryName) {
    super(message);
    this.entryName = entryName;
  }

  public String getEntryName() {
    return entryName;
  }
}
