/*
 * Produces the component that paints one CommanderTree cell, for either an attribute value or a
 * SpecialValues marker, given selection and focus state.
 */
package uk.co.braleria.commander.tree;

import java.awt.Component;

public interface CommanderCellRenderer {
    
    public Component getRendererComponent(CommanderTree tree, 
            Object attributeValue,
            Object node, 
            boolean isSelected, 
            boolean hasFocus);

    public Component getSpecialRendererComponent(CommanderTree tree, SpecialValues specialValues, Object node, boolean isSelected, boolean hasFocus);
}
