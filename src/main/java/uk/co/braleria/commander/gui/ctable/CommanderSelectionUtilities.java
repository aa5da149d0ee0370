/*
 * Gives a table backed by a MarkableTableModel shared selection helpers and row colouring. Rows
 * count as chosen when selected in the view, marked in the model, or either, as two boolean flags
 * pick. Each helper walks view rows and converts each to a model row before asking about marks or
 * elements, because marks live on model rows while sorting can reorder the view. The constructor
 * also installs a highlighter that paints selected and marked rows only while focus.hasFocus
 * reports the given component.
 */
package uk.co.braleria.commander.gui.ctable;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.ListSelectionModel;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.Highlighter;

import uk.co.braleria.commander.gui.CommanderFocus;

/*
 * Handles shared selection operations for slightly different tables.
 */
public class CommanderSelectionUtilities<E> {

	public static final Logger log = Logger.getLogger(CommanderSelectionUtilities.class.getName());

	CommanderTable table;

	MarkableTableModel<E> tableModel;

	public CommanderSelectionUtilities(final CommanderTable table, final CommanderFocus focus, final Component commanderFocusable) {
		this.table = table;
		// Throws ClassCastException if the table's model is not a MarkableTableModel.
		tableModel = (MarkableTableModel) table.getModel();
		log.finer("cteating selutils for table=" + this.table);
		Highlighter[] highlighters = { new ComputedColorHighlighter() {
			private boolean isMarked(ComponentAdapter adapter) {
				int viewRow = adapter.row;
				int modelRow = CommanderSelectionUtilities.this.table.convertRowIndexToModel(viewRow);
				log.finest("vrow=" + viewRow + " mrow=" + modelRow + " ismarked=" + tableModel.isMarked(modelRow));
				return tableModel.isMarked(modelRow);
			}

			@Override
			protected Color computeBackground(Component renderer, ComponentAdapter adapter) {
				// Without focus every row gets the plain table colours, so neither selection nor
				// marks show.
				if (!focus.hasFocus(commanderFocusable)) {
					return CommanderSelectionUtilities.this.table.getBackground();
				}
				boolean selected = adapter.isSelected();
				if (selected) {
					return CommanderSelectionUtilities.this.table.getSelectionBackground();
				} else {
					// not selected
					if (isMarked(adapter)) {
						Color selectionBackground = CommanderSelectionUtilities.this.table.getSelectionBackground();
						// let the mark color be selcted bgcolor brightened. fall
						// back to darker
						Color markColor = selectionBackground.brighter();
						// If brightening changes nothing, as with a white selection background, or
						// lands on the table background, the darker shade is used so marked rows
						// still differ from both.
						if (markColor.equals(CommanderSelectionUtilities.this.table.getBackground()) || markColor.equals(selectionBackground)) {
							markColor = selectionBackground.darker();
						}
						return markColor;
					}
					return CommanderSelectionUtilities.this.table.getBackground();
				}
			}

			// select if either selected or marked.
			@Override
			protected Color computeForeground(Component renderer, ComponentAdapter adapter) {
				if (!focus.hasFocus(commanderFocusable)) {
					return CommanderSelectionUtilities.this.table.getForeground();
				}
				// Marked and selected rows both take the selection foreground, matching their
				// selection-based backgrounds.
				if (adapter.isSelected() || isMarked(adapter))
					return CommanderSelectionUtilities.this.table.getSelectionForeground();
				else
					return CommanderSelectionUtilities.this.table.getForeground();
			}
		} };
		table.setHighlighters(highlighters);
	}

	/*
	 * Tells whether any files are selected. If the parameter is true (marked)
	 * files are included.
	 */
	public boolean isSelectedFiles(boolean includeSelected, boolean includeMarkedFiles) {
		// Selection is checked by count first; marks need a scan over visible rows that stops at
		// the first marked one.
		if (includeSelected && table.getSelectedRowCount() > 0)
			return true;

		// any marked rows?
		if (includeMarkedFiles) {
			int count = table.getRowCount();
			for (int row = 0; row < count; row++) {
				int modelRow = table.convertRowIndexToModel(row);
				if (tableModel.isMarked(modelRow))
					return true;
			}
		}

		return false;
	}

	/**
	 * Returns view indexes in ascending order; the else-if adds a row that is both selected and
	 * marked only once, and both flags false give an empty array.
	 */
	public int[] getSelectedRows(boolean includeSelected, boolean includeMarkedFiles) {
		int rowCount = table.getRowCount();
		ListSelectionModel selectionModel = table.getSelectionModel();
		List<Integer> rows = new ArrayList<Integer>();
		for (int rowView = 0; rowView < rowCount; rowView++) {
			int modelRow = table.convertRowIndexToModel(rowView);
			if (includeSelected && selectionModel.isSelectedIndex(rowView))
				rows.add(rowView);
			else if (includeMarkedFiles && tableModel.isMarked(modelRow))
				rows.add(rowView);
		}
		int[] result = new int[rows.size()];
		int i = 0;
		for (Integer rowView : rows) {
			result[i++] = rowView;
		}
		return result;
	}

	/**
	 * Static so it can count for any JXTable and model pair; a row both selected and marked counts
	 * once.
	 */
	public static int getSelectedRowCount(JXTable table, MarkableTableModel tableModel, boolean includeSelected,
			boolean includeMarkedFiles) {
		int c = 0;
		int rowCount = table.getRowCount();
		ListSelectionModel selectionModel = table.getSelectionModel();
		for (int rowView = 0; rowView < rowCount; rowView++) {
			int modelRow = table.convertRowIndexToModel(rowView);
			if (includeSelected && selectionModel.isSelectedIndex(rowView))
				c++;
			else if (includeMarkedFiles && tableModel.isMarked(modelRow))
				c++;
		}
		return c;
	}

	public int getSelectedRowCount(boolean includeSelected, boolean includeMarkedFiles) {
		return getSelectedRowCount(CommanderSelectionUtilities.this.table, CommanderSelectionUtilities.this.tableModel,
				includeSelected, includeMarkedFiles);
	}

	/* Returns the selected files from this panel */
	public List<E> getSelectedElements(boolean includeSelected, boolean includeMarkedFiles) {
		// Elements come out in view order, each fetched through its model row.
		List<E> elements = new ArrayList<E>();
		int rowCount = table.getRowCount();
		ListSelectionModel selectionModel = table.getSelectionModel();
		for (int rowView = 0; rowView < rowCount; rowView++) {
			int modelRow = table.convertRowIndexToModel(rowView);
			if (includeSelected && selectionModel.isSelectedIndex(rowView)) {
				elements.add(tableModel.getElement(modelRow));
			}
			else if (includeMarkedFiles && tableModel.isMarked(modelRow))
				elements.add(tableModel.getElement(modelRow));
		}
		return elements;
	}

}
