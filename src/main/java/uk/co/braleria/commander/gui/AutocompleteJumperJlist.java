/*
 * Adapts the type-ahead row jump to a JList. Once the constructor registers it as a key listener,
 * each typed key runs the inherited search, which reads the size and selection and then selects
 * and scrolls through these hooks.
 */
package uk.co.braleria.commander.gui;

import java.awt.Rectangle;
import java.util.logging.Logger;

import javax.swing.JList;

public class AutocompleteJumperJlist extends AutocompleteJumper {
	private final static Logger log = Logger.getLogger(AutocompleteJumperJlist.class.getName());
	
	private final JList ct;
	
	public AutocompleteJumperJlist(JList ct, AutocompleteJumper.RowIdentifier ri) {
		super(ri);
		this.ct = ct;
		ct.addKeyListener(this);
	}

	protected int getRowCount() {
		return ct.getModel().getSize();
	}

	protected int getSelectedRow() {
		// Returns -1 when nothing is selected, so the inherited search starts at index 0.
		return ct.getSelectedIndex();
	}

	protected void scrollToVisible(int row) {
		Rectangle cellRect = ct.getCellBounds(row,row);
		log.finer("scrolltovisible cellRect="+cellRect);
		ct.scrollRectToVisible(cellRect);
	}

	protected void setSelectionInterval(int start, int end) {
		ct.getSelectionModel().setSelectionInterval(start, end);
	}

}
