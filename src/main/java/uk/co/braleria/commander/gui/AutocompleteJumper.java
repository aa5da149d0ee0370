package uk.co.braleria.commander.gui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Jumps the selection of the component which the instance of this belongs to, to the first row
 * whose identifying String starts with the characters typed so far.
 */
public abstract class AutocompleteJumper extends KeyAdapter {
	private final static Logger log = Logger.getLogger(AutocompleteJumper.class.getName());
	/**
	 * Some component with an internal model, where each row has some String that can be used for autocompletion/selection.
	 * In our case, the file manager wants to implement this based on the filename.
	 */
	public interface RowIdentifier {
		/**
		 * 
		 * @param row - the viewRow (from the point of view of the component using this object)
		 */
		String getRowId(int row);
	}
	
	protected final RowIdentifier ri;
	
	/** globally incrementing id stamp for debugging. */
	protected static int id=0;
	/** Id for this instance, for debugging. */
	protected final int myId;
	
	public AutocompleteJumper(RowIdentifier ri) {
		this.ri = ri;
		myId = id++;
	}
	
	/** Mark the previous time that a key autocompletion char was searched for.
	 * This is used to reset the partial autocompletion search string in case the user 
	 * hesitates overly long between keystrokes. 
	 */
	private long lastTimeCharTyped = -1;

	/** If the last character was typed more than this long ago, 
	 * discard any isearch that had begun.
	 */
	private final long maxInterval_ms = 2000;
	
	/** Used inside of keyTyped to search for rows having identifying Strings starting with the various prefixes
	 * that are created by adding every new character typed. 
	 */
	private String isearch = "";
	
	@Override
	public void keyTyped(KeyEvent e) {
		char c = e.getKeyChar();
		
		long time = System.currentTimeMillis();
		// lastTimeCharTyped starts at -1, so the first keystroke never resets; after a pause over
		// 2000 ms the prefix is cleared before this key applies.
		if (lastTimeCharTyped > 0)
			if (time - lastTimeCharTyped > maxInterval_ms) {
				reset();
			}
		lastTimeCharTyped = time;

		log.log(Level.FINER,"chartyped="+c+" jumper="+toString() +" ke="+e);
		
		// Backspace on an empty prefix still runs the search below, where the empty prefix matches
		// the next row with a non-null id.
		if (c == KeyEvent.VK_BACK_SPACE) {
			if (isearch.length() == 1) { reset(); }
			else if (isearch.length() > 1) {
				isearch = isearch.substring(0,isearch.length()-1);
			}
		}
		else if (c == KeyEvent.VK_ESCAPE || c == '(' || c == KeyEvent.VK_ENTER || c == '&') {
			// These keys clear the prefix and return without moving the selection.
			isearch = "";
			return;
		}
		else {
			int modsAllowed = 0;
			  // Any held modifier, Shift included, makes the key ignored, so the prefix grows only
			  // from unmodified keys.
			  if (e.getModifiers() != modsAllowed || e.getModifiersEx() != modsAllowed)
			  {	
			    	// don't mess with this for some other keystroke
				  log.fine("ignorning char=" + c);
				  return;
			  }
			isearch += Character.toLowerCase(c);
		}
		
		// Set starting point for restart of search. If isearch is following the user's typing
		// always advance to the next row matching isearch. (This even if the current row is
		// matched, because the user typed another character.)
		// If isearch is being reset (after a pause typing) we can start with the current row.
		int row = getSelectedRow() + 1;
		// Example: row 3 selected. A one-char prefix starts at row 4, so typing the same letter
		// again cycles through matches. A longer prefix starts at row 3, so the current row stays
		// selected while it still matches. With no selection (-1), the search starts at 0.
		if (isearch.length() > 1 && row > 0)
			row--;
		int rowCount = getRowCount();
		// Go through all rows once, to search for a matching row.
		// Then return from function unless no matching row is found.
		for (int i=0;i<rowCount;i++) {
			// ring-around buffer
			if (row >= rowCount) row = 0;
			// rowId is the identifying name of this row
			@SuppressWarnings("null")
			String rowId = ri.getRowId(row);
			if (rowId != null) {
			   	// Both sides are lower-case, so matching ignores case.
			   	rowId = rowId.toLowerCase();
			   	if (rowId.startsWith(isearch)) {
			   		log.finer("found matching row for char="+c+" index="+
			   				row+" fname="+rowId);
			   		setSelectionInterval(row, row);
					scrollToVisible(row);
					return;
			   	}
			}
			// Each row is tried once, wrapping past the end; with no match the selection and the
			// prefix stay as they are.
			row++;
		}
		// Only if no matching row was found will execution reach here
		log.finer("no file having firstletter matching c="+c);
	}

	/**
	 * Rows are view indices, and getSelectedRow must return -1 when nothing is selected for the
	 * start-row logic above.
	 */
	abstract protected void setSelectionInterval(int start, int end);
	abstract protected int getRowCount();
	abstract protected int getSelectedRow();
	abstract protected void scrollToVisible(int row);

	/**
	 * Is reset when either the selection has been changed, or if too long an interval has elapsed since
	 * the last key typed.
	 */
	private void reset() {
		isearch = "";
	}

	@Override
	public String toString() {
		return "autocomplete jumper id="+myId;
	}
}
