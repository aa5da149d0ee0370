/*
 * Decides whether each Vfile is displayed and describes that rule.
 */
package uk.co.braleria.commander;

import uk.co.braleria.commander.treeplugin.file.Vfile;

public interface Filter {
  public boolean shouldDisplay(Vfile file);
  public String getDescription();
}
