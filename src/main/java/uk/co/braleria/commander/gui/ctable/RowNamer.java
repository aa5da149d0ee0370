/*
 * Supplies the name and directory flag for each row index.
 */
package uk.co.braleria.commander.gui.ctable;

public interface RowNamer {
  String getRowName (int row);
  boolean isDirectory (int row);
}
