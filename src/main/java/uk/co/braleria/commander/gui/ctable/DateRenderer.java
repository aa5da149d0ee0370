/*
 * Shows a value holding epoch milliseconds in the form dd-MMM-yy HH:mm, and null as empty text,
 * through StringRenderer's hook.
 */
package uk.co.braleria.commander.gui.ctable;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateRenderer extends StringRenderer {
	public DateRenderer(TableRenderable tableRenderable) {
		super(tableRenderable);		
	}

	private final DateFormat df = new SimpleDateFormat("dd-MMM-yy HH:mm");

	@Override
	Object getAttributeValue(Object attributeValue, int row, int column) {
		// Any non-null value that is not a Long throws ClassCastException here.
		return attributeValue == null ? "" : df.format(new Date((Long) attributeValue));
	}
}
