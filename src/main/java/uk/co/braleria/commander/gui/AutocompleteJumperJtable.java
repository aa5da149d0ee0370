/*
 * Adapts the type-ahead row jump to a JTable and registers itself as the table's key listener. The
 * inherited search works in view rows through these hooks, selecting one row and scrolling its
 * first column into view.
 */
package uk.co.braleria.commander.gui;

import java.awt.Rectangle;
import java.util.logging.Logger;

import javax.swing.JTable;

public class AutocompleteJumperJtable extends AutocompleteJumper {
	private final static Logger log = Logger.getLogger(AutocompleteJumperJtable.class.getName());
	private final JTable ct;
	
	public AutocompleteJumperJtable(JTable ct, AutocompleteJumper.RowIdentifier ri) {
		super(ri);
		this.ct = ct;
		ct.addKeyListener(this);
	}

	protected int getRowCount() {
		return ct.getRowCount();
	}

	protected int getSelectedRow() {
		return ct.getSelectedRow();
	}

	protected void scrollToVisible(int row) {
		// Column 0 is used with spacing included, so the full row height, spacing and all, is
		// scrolled into view.
		Rectangle cellRect = ct.getCellRect(row,0,true);
		log.finer("scrolltovisible cellRect="+cellRect);
		ct.scrollRectToVisible(cellRect);
	}

	protected void setSelectionInterval(int start, int end) {
		ct.getSelectionModel().setSelectionInterval(start, end);
	}

}
