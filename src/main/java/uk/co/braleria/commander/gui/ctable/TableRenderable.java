package uk.co.braleria.commander.gui.ctable;

import javax.swing.JLabel;

/**
 * Implemented by the table (Or something that owns the table) ...
 */
public interface TableRenderable {
  /**
   * Lets the owner adjust the label drawn for that row and column.
   */
  public void setupRenderLabel (JLabel jl, int row, int column);
}
