/*
 * Shows a true mark as "*", and false or null as empty text, through StringRenderer's
 * getAttributeValue hook.
 */
package uk.co.braleria.commander.gui.ctable;

public class MarkRenderer extends StringRenderer {
	public MarkRenderer(TableRenderable tableRenderable) {
		super(tableRenderable);
	}
	
	@Override
	Object getAttributeValue(Object attributeValue, int row, int column) {
		return attributeValue == null ? "" : ((Boolean)attributeValue).booleanValue() ? "*" : ""; 
	}
}
