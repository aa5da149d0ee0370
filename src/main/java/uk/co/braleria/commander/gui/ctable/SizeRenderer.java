package uk.co.braleria.commander.gui.ctable;

import uk.co.braleria.commander.NumberFormatter;

/**
 * Renders the file size column. The column contains some long value such as 
 * 70003491, but we wish to output a formatted human-readable string instead. 
 */
public class SizeRenderer extends StringRenderer {
  public SizeRenderer (TableRenderable tableRenderable) {
    super (tableRenderable);
  }
  
  NumberFormatter nf = new NumberFormatter();
  
  /**
   * A null value shows as an empty string; any other value must be a Long, or the cast throws.
   */
  public Object getAttributeValue (Object attributeValue, int row, int column) {
    return attributeValue == null ? "" : nf.formatBytes(((Long) attributeValue).longValue()); 
  }
}
