package uk.co.braleria.commander.gui.ctable;

import java.awt.Component;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * This class can be used to call back into the renderer whenever a cell is to be
 * rendered. This class will be called to determine what text to display (using get
 * attribute, which subclasses can override) and then it will call back to the renderable
 * to let it tweak the label colours and font. 
 */
public class StringRenderer extends DefaultTableCellRenderer {
  public static final Logger log = Logger.getLogger(StringRenderer.class.getName());

  private TableRenderable tableRenderable;

  public StringRenderer(TableRenderable tableRenderable) {
    this.tableRenderable = tableRenderable;
  }

  /**
   * When the component for this cell is retrieved, we first get the attribute value for the
   * cell, it may have been overridden from subclasses or may be returned immediately if
   * using the attribute value for the cell for what we're supposed to show.
   */
  public Component getTableCellRendererComponent(
      JTable table,
      Object attributeValue,
      boolean isSelected,
      boolean hasFocus,
      int row,
      int column) {
    // The value is swapped before calling super, so the label text comes from getAttributeValue.
    Object o = getAttributeValue(attributeValue, row, column);
    JLabel jl = (JLabel) super.getTableCellRendererComponent(table, o, isSelected, hasFocus, row, column);
    // This runs after super because super resets the label's colours and font on every call;
    // otherwise the callback's changes would be overwritten.
    tableRenderable.setupRenderLabel(jl, row, column);
    return jl;
  }

  /**
   * Hook for subclasses in this package; by default the cell value is shown unchanged.
   */
  Object getAttributeValue(Object attributeValue, int row, int column) {
    return attributeValue;
  }
}
