/*
 * Checked exception for a Url that no tree plugin handles; the name argument becomes the message.
 */
package uk.co.braleria.commander;

public class NoPluginAvailableException extends Exception {
  private Url url;

  public NoPluginAvailableException(String name, Url url) {
    super(name);
    this.url = url;
  }

  public Url getUrl() {
    return this.url;
  }
}
