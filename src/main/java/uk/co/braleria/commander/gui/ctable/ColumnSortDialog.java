/*
 * Shows a modal dialog listing the given column names, each with an order button and an asc/desc
 * radio pair, and returns the user's chosen sort terms. Clicking a column's order button adds it
 * to or removes it from a shared ordered list, after which every button is relabelled with its
 * 1-based place in that list. Callers may preset directions and terms, then call showDialog, which
 * blocks until the dialog closes and returns the picked columns' terms in pick order, or null when
 * cancelled.
 */
package uk.co.braleria.commander.gui.ctable;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import info.clearthought.layout.TableLayout;

/**
 * A dialog where users can specify the sort order of table columns.
 * 
 */
public class ColumnSortDialog extends JDialog {
	/**
	 * Tells showDialog whether to return null; only the OK handler sets it false.
	 */
	private boolean cancelled;

	public ColumnSortDialog(Frame f, List<String> columnNames) throws HeadlessException {
		super(f, "Configure Sorting", true); // modal
		// Closing the window only hides it and leaves cancelled alone, so the value showDialog
		// sets before showing makes a window close count as a cancel.
		super.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		JPanel mainPan = new JPanel(new BorderLayout());
		getContentPane().add(mainPan);
		JPanel buttonP = new JPanel(new FlowLayout(FlowLayout.CENTER));

		// create buttons
		final JButton ok = new JButton("OK");
		final JButton cancel = new JButton("Cancel");
		final JButton clear = new JButton("Clear Orders");
		// One listener serves all three buttons by comparing the event source; OK and Cancel end
		// the blocking setVisible call in showDialog through dispose, while Clear Orders keeps the
		// dialog open.
		ActionListener listener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object src = e.getSource();
				if (src == ok) {
					cancelled = false;
					dispose();
				} else if (src == cancel) {
					cancelled = true;
					dispose();
				} else if (src == clear) {
					clearOrders();
				}
			}
		};
		ok.addActionListener(listener);
		cancel.addActionListener(listener);
		clear.addActionListener(listener);
		buttonP.add(ok);
		buttonP.add(cancel);
		buttonP.add(clear);
		mainPan.add(buttonP, "South");

		// create interior
		final JPanel controlP = new JPanel();
		JPanel interPan = new JPanel(new BorderLayout());
		interPan.add(controlP);
		mainPan.add(interPan);
		// One row per column plus the header row, so four names give five rows.
		double[] rows = new double[columnNames.size() + 1];
		for (int i = 0; i < rows.length; i++) {
			// preferred size
			rows[i] = TableLayout.PREFERRED;
		}
		// Columns hold the name label, the order button at a fixed 80 pixels, and the asc and desc
		// radio buttons.
		TableLayout layout = new TableLayout(new double[] { TableLayout.PREFERRED, 80, TableLayout.PREFERRED, TableLayout.PREFERRED }, rows);
		layout.setHGap(5);
		layout.setVGap(8);
		controlP.setLayout(layout);
		controlP.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		// header row
		controlP.add(new JLabel("Column Name"), "0,0,l,c");
		controlP.add(new JLabel("Order"), "1,0,c,c");
		controlP.add(new JLabel("Direction"), "2,0,3,0,c,c");
		int row = 1;
		for (String name : columnNames) {
			// The control's index is its position in columnNames, so the first name gets 0;
			// setTerms matches SortTerm column indexes against it.
			Control c = new Control(row - 1, name, true);
			allControls.add(c);
			controlP.add(new JLabel(c.getName()), "0," + row);
			controlP.add(c.getButton(), "1," + row);
			controlP.add(c.getAsc(), "2," + row);
			controlP.add(c.getDesc(), "3," + row);
			row++;
		}
		pack();
	}

	/**
	 * Applies directions by position: extra directions are ignored, and columns without one keep
	 * their current choice.
	 */
	public void setDefaultSortDirections(List<SortDirection> directions) {
		int i = 0;
		for (SortDirection sd : directions) {
			if (i < allControls.size()) {
				Control c = allControls.get(i);
				c.setAscending(sd == SortDirection.ascending);
			}
			i++;
		}
	}

	public void clearOrders() {
		selectedControls.clear();
		renumberControls();
	}

	/**
	 * Rebuilds the selection in the terms' order, so the first term is numbered 1. A term whose
	 * index matches no column is skipped; a repeated index keeps its first place but takes the
	 * last term's direction.
	 */
	public void setTerms(List<SortTerm> defaultSort) {
		clearOrders(); // clear all
		for (SortTerm term : defaultSort) {
			for (Control control : allControls) {
				if (control.index == term.getColumnIndex()) {
					control.select(true);
					control.setAscending(term.isAscending());
				}
			}
		}
	}

	public static class SortTerm {
		private int columnIndex;
		private SortDirection direction;

		public SortTerm(SortDirection direction, int columnIndex) {
			this.direction = direction;
			this.columnIndex = columnIndex;
		}

		public boolean isAscending() {
			return direction == SortDirection.ascending;
		}

		public int getColumnIndex() {
			return columnIndex;
		}
	}

	/**
	 * Because the dialog is modal, setVisible returns only after OK, Cancel or a window close, so
	 * cancelled is read after the user's choice.
	 */
	public List<SortTerm> showDialog() {
		cancelled = true; // until OK is pressed: closing the window cancels too
		setVisible(true);
		if (cancelled)
			return null;
		else
			return getSortTerms();
	}

	/**
	 * Picked controls in pick order; this order drives both the button numbers and the order of
	 * the returned terms.
	 */
	private LinkedList<Control> selectedControls = new LinkedList<Control>();
	private List<Control> allControls = new ArrayList<Control>();

	/**
	 * Blanks every button first so dropped columns lose their old number, then numbers the picked
	 * ones in list order; for example, picking col3 then col1 shows 1 on col3 and 2 on col1.
	 */
	public void renumberControls() {
		for (Iterator iterator = allControls.iterator(); iterator.hasNext();) {
			Control control = (Control) iterator.next();
			control.setText(" ");
		}
		int i = 1;
		for (Iterator iterator = selectedControls.iterator(); iterator.hasNext();) {
			Control control = (Control) iterator.next();
			control.setText(i + "");
			i++;
		}
	}

	private class Control {
		private JButton button = new JButton(" ");
		private JRadioButton asc = new JRadioButton("asc", true);
		private JRadioButton desc = new JRadioButton("desc", false);
		private int index;
		private String name;

		public void setText(String text) {
			button.setText(text);
		}

		/**
		 * @param index
		 *            column index
		 * @param name
		 *            name to display
		 * @param ascSelected
		 *            whether ascending or descending is selected
		 */
		public Control(int index, String name, boolean ascSelected) {
			this.index = index;
			this.name = name;
			ButtonGroup group = new ButtonGroup();
			group.add(asc);
			group.add(desc);
			asc.setSelected(ascSelected);
			// add some more interconnections
			button.setFocusable(false);
			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					select(!isSelected());
				}
			});
		}

		public boolean isSelected() {
			// Control does not override equals, so this looks for this exact instance in the
			// shared list.
			return selectedControls.contains(this);
		}

		/**
		 * Add this control to sorts (if not already present) or remove it (if
		 * present).
		 */
		public void select(boolean select) {
			// Both branches renumber only on a real change, so selecting an already picked column
			// keeps its place.
			if (select) {
				if (!isSelected()) {
					selectedControls.add(this);
					renumberControls();
				}
			} else {
				if (isSelected()) {
					selectedControls.remove(this);
					renumberControls();
				}
			}
		}

		public String getName() {
			return name;
		}

		public SortTerm getSortSpec() {
			return new SortTerm(asc.isSelected() ? SortDirection.ascending : SortDirection.descending, index);
		}

		public JRadioButton getAsc() {
			return asc;
		}

		public JButton getButton() {
			return button;
		}

		public JRadioButton getDesc() {
			return desc;
		}

		/** Set ascending or descending */
		public void setAscending(boolean ascending) {
			asc.setSelected(ascending);
			desc.setSelected(!ascending);
		}
	}

	/**
	 * Returns an empty list, not null, when OK is pressed with no column picked.
	 */
	private List<SortTerm> getSortTerms() {
		List<SortTerm> terms = new ArrayList<SortTerm>();
		for (Iterator iterator = selectedControls.iterator(); iterator.hasNext();) {
			Control c = (Control) iterator.next();
			terms.add(c.getSortSpec());
		}
		return terms;
	}

	public static void main(String[] args) {
		List columns = Arrays.asList(new String[] { "col 1", "col2", "col3", "col4" });
		JFrame frame = new JFrame();
		frame.setVisible(true);
		ColumnSortDialog dialog = new ColumnSortDialog(frame, columns);
		dialog.setVisible(true);
	}
}
