/*
 * Describes one table column: its model index, preference key and default width are fixed at
 * creation, while renderer, comparator and default sort direction can be set later through fluent
 * setters that return the same instance.
 */
package uk.co.braleria.commander.gui.ctable;

import java.util.Comparator;

import javax.swing.table.TableCellRenderer;

public class ColumnSpec {

	private final String prefKey;

	private final int defaultWidth;

	private TableCellRenderer renderer;

	private final int modelIndex;

	/**
	 * Null until comparator() is called, which is what hasComparator reports.
	 */
	private Comparator comparator;

	private ColumnSpec(int modelIndex, String prefKey, int defaultWidth, TableCellRenderer renderer) {
		this.modelIndex = modelIndex;
		this.prefKey = prefKey;
		this.defaultWidth = defaultWidth;
		this.renderer = renderer;
	}

	public Comparator getComparator() {
		return comparator;
	}

	@Override
	public String toString() {
		return "modelIndex=" + getModelIndex() + " prefKey=" + getPrefKey();
	}

	public String getPrefKey() {
		return prefKey;
	}

	public int getDefaultWidth() {
		return defaultWidth;
	}

	public TableCellRenderer getRenderer() {
		return renderer;
	}

	public int getModelIndex() {
		return modelIndex;
	}

	/**
	 * Instances come only from these factories; the shorter one leaves the renderer null.
	 */
	public static ColumnSpec createColumnSpec(int modelIndex, String prefKey, int defaultWidth, TableCellRenderer renderer) {
		return new ColumnSpec(modelIndex, prefKey, defaultWidth, renderer);
	}

	public static ColumnSpec createColumnSpec(int modelIndex, String prefKey, int defaultWidth) {
		return new ColumnSpec(modelIndex, prefKey, defaultWidth, null);
	}

	public ColumnSpec setRenderer(TableCellRenderer renderer) {
		this.renderer = renderer;
		return this; 
	}

	/**
	 * Stays ascending unless comparator() supplies another direction, since the two are only set
	 * together.
	 */
	private SortDirection defaultSortDirection = SortDirection.ascending;
	
	public ColumnSpec comparator(Comparator comparator, SortDirection sortDirection) {
		this.comparator = comparator;
		this.defaultSortDirection = sortDirection;
		return this;
	}

	public SortDirection getDefaultSortDirection() {
		return defaultSortDirection;
	}

	public boolean hasComparator() {
		return comparator != null;
	}

}
