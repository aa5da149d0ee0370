/*
 * Paints tree cells with one reused JLabel: each request sets colours, font, border, text and
 * alignment on this same label and returns it, so a returned component is only valid until the
 * next call. Ordinary values show their toString text left-aligned, and special markers show fixed
 * text centred. Colours and font come from the CommanderTree, and focus borders come from the look
 * and feel's table border keys.
 */
package uk.co.braleria.commander.tree;

import java.awt.Component;
import java.io.Serializable;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public class DefaultCommanderCellRenderer
  extends JLabel
  implements CommanderCellRenderer, Serializable {

	public static final Logger log = Logger.getLogger(DefaultCommanderCellRenderer.class.getName());
  
	/**
	 * One-pixel empty border for unfocused cells; it is static, so all instances share it.
	 */
	protected static Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);

  public DefaultCommanderCellRenderer() {
    // Opaque so the background colour set for each cell is actually painted, since a JLabel skips
    // its background otherwise.
    setOpaque(true);
    setBorder(noFocusBorder);
  }

  public Component getSpecialRendererComponent(
		  CommanderTree ct, SpecialValues value, Object node, boolean isSelected, boolean hasFocus) {
      // A null or unmatched value falls through to empty text.
      final Object val;
      if (value == SpecialValues.Currentnode) val = ".";
      else if (value == SpecialValues.Parentnode) val = "..";
      else if (value == SpecialValues.Nonleaf) val = "<DIR>";
      else val = "";
      final Component comp = getComp(isSelected, ct, hasFocus, val);
      // Alignment must be set again on every call because the label is shared and
      // getRendererComponent switches it back to LEFT.
      setHorizontalAlignment(JLabel.CENTER);
      return comp;
  }
  
  public Component getRendererComponent(
      CommanderTree ct,
      Object attributeValue,
      Object node, 
      boolean isSelected, 
      boolean hasFocus) {
    setHorizontalAlignment(JLabel.LEFT);
    return getComp(isSelected, ct, hasFocus, attributeValue);
  }

  private Component getComp(boolean isSelected, CommanderTree ct, boolean hasFocus, Object attributeValue) {
      if (isSelected) {
          super.setForeground(ct.getSelectionForeground());
          super.setBackground(ct.getSelectionBackground());
        }
        else {
          super.setForeground(ct.getForeground());
          super.setBackground(ct.getBackground());
        }
  
      setFont(ct.getFont());
  
      if (hasFocus) {
        Border border = null;
        // A selected focused cell prefers the selected-focus border; if the look and feel has
        // none, the plain focus border is used, and that may itself be null.
        if (isSelected) border = UIManager.getBorder("Table.focusSelectedCellHighlightBorder");
        if (border == null) border = UIManager.getBorder("Table.focusCellHighlightBorder");
        setBorder(border);
  
      }
      else {
        setBorder(noFocusBorder);
      }
  
      // null shows as empty text rather than the word null.
      setText((attributeValue == null) ? "" : attributeValue.toString());
      return this;
  }

}
