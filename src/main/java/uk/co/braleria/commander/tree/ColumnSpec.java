/*
 * Supplies each column's default width, header name and cell renderer, keyed by attribute index.
 */
package uk.co.braleria.commander.tree;

public interface ColumnSpec {

    public int getDefaultWidth(int attributeIndex);

    public String getAttributeName(int index);

    public CommanderCellRenderer getCellRenderer(int attributeIndex);
    
}
