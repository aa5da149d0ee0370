/*
 * A JXTable subclass that switches off the grid and the built-in sorting and instead orders rows
 * through a FilterPipeline that it rebuilds itself. A plain header click toggles or sets a
 * one-column sort. The header popup's "Advanced sorting.." action opens a ColumnSortDialog for
 * multi-level sorts. Both paths hand sort terms to the inner FilterManager, and applySort joins
 * its pre-filters, sorters and post-filters into a fresh pipeline. The header renderer reads the
 * same FilterManager state to draw arrows and levels. configureColumns installs column specs,
 * restores widths from user preferences and saves them again from a background thread once
 * resizing settles.
 */
package uk.co.braleria.commander.gui.ctable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.Filter;
import org.jdesktop.swingx.decorator.FilterPipeline;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.decorator.ShuttleSorter;
import org.jdesktop.swingx.decorator.Sorter;

import uk.co.braleria.commander.AppProperties;
import uk.co.braleria.commander.Main;
import uk.co.braleria.commander.gui.CommanderFocus;
import uk.co.braleria.commander.gui.ctable.ColumnSortDialog.SortTerm;
import uk.co.braleria.commander.gui.util.ActionBuilder;
import uk.co.braleria.commander.gui.util.GuiUtilities;

public class CommanderTable extends JXTable {
	public static final Logger log = Logger.getLogger(CommanderTable.class.getName());
	public static final Dimension PREFERRED_SIZE = new Dimension(10, 20);


	public CommanderTable() {
		this(null);
	}

	public CommanderTable(TableModel ctm) {
		super(ctm);
		log.fine("create commandertable model="+ctm);
		setHorizontalScrollEnabled(true);
		setColumnControlVisible(false);
		setShowGrid(false);
		// Built-in sorting is off so only the sorters built by FilterManager order the rows.
		setSortable(false);		
		JTableHeader th = getTableHeader();		
		th.setDefaultRenderer(new HeaderRenderer());
		JPopupMenu popup = new JPopupMenu();
		popup.add(configureSorting);
		// The popup check runs on both press and release because platforms differ on which of the
		// two reports isPopupTrigger.
		th.addMouseListener(new MouseAdapter() {
			private void mouse(MouseEvent e){
				if(e.isPopupTrigger()){
					popup.show(CommanderTable.this, e.getX(), e.getY());
				}
			}
			@Override
			public void mousePressed(MouseEvent e){
				mouse(e);
			}
			@Override
			public void mouseReleased(MouseEvent e){
				mouse(e);
			}
			@Override
			public void mouseClicked(MouseEvent e) {
				if (SwingUtilities.isLeftMouseButton(e)) {
					int col = th.columnAtPoint(e.getPoint());
					log.fine("mouseclicked col=" + col);
					// The control mask comes from AppProperties rather than a fixed modifier, and
					// clicks that carry it or Shift are ignored by headerClicked.
					headerClicked(col,
							(e.getModifiers() & AppProperties.getInstance()
									.getCtrlMask()) != 0, e.isShiftDown());
				}
			}
		});
		// Tab, Shift+Tab, F2 and F8 are taken out of the table's bindings through GuiUtilities
		// before the table's own Home and End actions are added.
		GuiUtilities.removeBindings(this, KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0));
		GuiUtilities.removeBindings(this, KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_MASK));
		GuiUtilities.removeBindings(this, KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0));
		GuiUtilities.removeBindings(this, KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0));
		setupActions();
	}
	
	/**
	 * A click outside any column gives -1 and does nothing. If a sort already covers the column,
	 * its direction is flipped in place and other levels stay; otherwise every level is replaced.
	 * Example: after a two-level sort on model columns 3 then 1, clicking column 1 only reverses
	 * column 1, while clicking column 5 leaves a single sort on 5.
	 */
	private void headerClicked(int viewColumn, boolean ctrlDown, boolean shiftDown){
		int modelColumn = convertColumnIndexToModel(viewColumn);
		if(viewColumn > -1 && !ctrlDown && !shiftDown){
			Sorter ss = filterManager.getSorter(modelColumn);
			if(ss != null) {
				ss.toggle();
				getTableHeader().repaint();
			}else{
				setSort(modelColumn);
			}
		}
	}
	
	
	private FilterManager filterManager = new FilterManager();
	
	/**
	 * Holds the current sort terms, a map from model column to its sorter, the sorters in level
	 * order and the pre- and post-filter factories; the position in customSortersInOrderApplied is
	 * the sort level.
	 */
	private class FilterManager{
		public Sorter getSorter(int column){
			return columnsToSorter.get(column);
		}
		/**
		 * Returns the zero-based level of the sorter, or -1 if it is not among the current
		 * sorters.
		 */
		public int getOrder(Sorter s){
			return customSortersInOrderApplied.indexOf(s);
		}
		private Map<Integer, Sorter> columnsToSorter = new HashMap<Integer, Sorter>();
		/**
		 * sortTerms starts as an empty list so the sort dialog is handed a non-null list before
		 * any sort exists.
		 */
		private List<Sorter> customSortersInOrderApplied = new ArrayList<Sorter>();		List<SortTerm> sortTerms = Collections.emptyList();
		
		@SuppressWarnings("unchecked")
		public void setColumnsToSorter(List<SortTerm> sortTerms) {
			log.finer("setColumnsToSort terms=" + sortTerms);
			this.sortTerms = sortTerms;
			columnsToSorter.clear();
			customSortersInOrderApplied.clear();
			for (SortTerm st : sortTerms) {
				int col = st.getColumnIndex();
				boolean asc = st.isAscending();
				log.finer("sort by col=" + col + " asc=" + asc);
				ColumnSpec cs = getSpec(col);
				ShuttleSorter ss = new ShuttleSorter(col, asc);
				if(cs != null && cs.hasComparator()){					
					ss.setComparator(cs.getComparator());						
				}else{
					log.finer("no comparator defined for col="+col+": using default ShuttleSorter.comparator");
				}
				customSortersInOrderApplied.add(ss);
				columnsToSorter.put(col, ss);
			}
		}
		

		private List<FilterFactory> preFilters = new ArrayList<FilterFactory>();
		public void addPreFilter(FilterFactory f){
			preFilters.add(f);
		}
		
		private List<FilterFactory> postFilters = new ArrayList<FilterFactory>();
		public void addPostFilter(FilterFactory f){
			postFilters.add(f);
		}
		
		/**
		 * A new array is built on each call, and getFilter is called again on every factory.
		 * Example: one pre-filter, two sort terms and no post-filters give length 3, ordered
		 * pre-filter, level-1 sorter, level-2 sorter.
		 */
		public Filter[] getFilters(){
			Filter[] filters = new Filter[customSortersInOrderApplied.size() + preFilters.size() + postFilters.size()];
			int filterIndex = 0;
			for(FilterFactory ff : preFilters){
				filters[filterIndex++] = ff.getFilter();
			}
			for (Sorter s : customSortersInOrderApplied) {
				filters[filterIndex++] = s;
			}
			for(FilterFactory ff : postFilters){
				filters[filterIndex++] = ff.getFilter();
			}
			log.fine("return filters.length=" + filters.length+" pre="+preFilters.size()+" cus="+customSortersInOrderApplied.size()+" post="+postFilters.size());
			return filters;
		}
		public boolean customSortIsMultiLevel(){
			return customSortersInOrderApplied.size() > 1;
		}
		public List<SortTerm> getCustomSortTerms(){
			return sortTerms;
		}
	}

	/**
	 * The dialog is created on first use and then reused, so the default directions from
	 * columnSpecs are read only when it is first opened. The parent stays null when the window is
	 * not a Frame.
	 */
	private Action configureSorting = ActionBuilder.getInstance().init(new AbstractAction("Advanced sorting..") {
					private ColumnSortDialog csd;

					public void actionPerformed(ActionEvent e) {
						int colCount = getModel().getColumnCount();
						List<String> colNames = new ArrayList<String>(colCount);
						TableModel tm = getModel();
						for (int i = 0; i < colCount; i++) {
							// Model column 0 is listed as "Mark" instead of the model's name for
							// it.
							if (i == 0) {
								colNames.add("Mark");
							} else {
								colNames.add(tm.getColumnName(i));
							}
						}
						Window w = SwingUtilities.getWindowAncestor(CommanderTable.this);
						Frame f = null;
						if (w instanceof Frame) {
							f = (Frame) w;
						}
						if (csd == null) {
							csd = new ColumnSortDialog(f, colNames);
							if (columnSpecs != null) {
								List<SortDirection> sds = new ArrayList<SortDirection>(columnSpecs.size());
								for (ColumnSpec cs : columnSpecs) {
									sds.add(cs.getDefaultSortDirection());
								}
								csd.setDefaultSortDirections(sds);
							}
						}
						List<SortTerm> sortTerms = filterManager.getCustomSortTerms();						
						csd.setTerms(sortTerms);						
						csd.setLocationRelativeTo(CommanderTable.this);
						List<SortTerm> terms = csd.showDialog();
						// A null result leaves the current sort as it was.
						if (terms == null) {
							return;
						}
						log.fine("fetched terms=" + terms);
						filterManager.setColumnsToSorter(terms);
						applySort();
					}
				}).tooltip("Sort by one or more columns..").get();

	
	/**
	 * The direction is the column spec's default, or ascending when no spec covers the column.
	 */
	public void setSort(int modelColumn){
		ColumnSpec cs = getSpec(modelColumn);
		SortDirection dir = (cs != null ? cs.getDefaultSortDirection() : SortDirection.ascending); 
		filterManager.setColumnsToSorter(Collections.singletonList(new SortTerm(dir, modelColumn)));
		applySort();
	}
	
	/**
	 * Each added filter takes effect at once because the pipeline is rebuilt.
	 */
	public void addPreFilter(FilterFactory f){
		filterManager.addPreFilter(f);
		applySort();
	}
	public void addPostFilter(FilterFactory f) {
		filterManager.addPostFilter(f);
		applySort();
	}
	/**
	 * The header is repainted so its arrows match the new sorters.
	 */
	private void applySort(){
		FilterPipeline pipeline = new FilterPipeline(filterManager.getFilters());
		getTableHeader().repaint();
		setFilters(pipeline);
	}

	private void setupActions() {
		registerAction(firstRow, KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0), "fr");
		registerAction(lastRow, KeyStroke.getKeyStroke(KeyEvent.VK_END, 0), "lr");
	}

	public void registerAction(Action a, KeyStroke ks, String key) {
		getInputMap(JComponent.WHEN_FOCUSED).put(ks, key);
		getActionMap().put(key, a);
	}

	/**
	 * An IllegalArgumentException is thrown at the first action that lacks an accelerator or
	 * command; actions earlier in the array stay registered.
	 */
	public void registerAction(Action... actions) {
		for (Action a : actions) {
			KeyStroke ks = (KeyStroke) a.getValue(Action.ACCELERATOR_KEY);
			String command = (String) a.getValue(Action.ACTION_COMMAND_KEY);
			if (ks == null || command == null) {
				throw new IllegalArgumentException("action must have AcceleratorKey and ActionCommandKey values defined");
			}
			registerAction(a, ks, command);
		}
	}

	private Action firstRow = new AbstractAction("home") {
		public void actionPerformed(ActionEvent e) {
			// On an empty table selectRow ignores row 0 and only logs.
			selectRow(0);
		}
	};

	Action lastRow = new AbstractAction("end") {
		public void actionPerformed(ActionEvent e) {
			// On an empty table this is -1, so nothing is selected.
			int ro = getRowCount() - 1;
			if (ro > -1) {
				selectRow(ro);
			}
		}
	};

	private List<ColumnSpec> columnSpecs;

	/**
	 * Negative rows are skipped. The scroll happens whenever the index is non-negative and the
	 * list is non-empty, even if every entry in the list was skipped.
	 */
	public void selectRows(List<Integer> viewRows, int scrollToVisibleIndex) {
		ListSelectionModel lsm = getSelectionModel();
		lsm.clearSelection();
		for (int ro : viewRows) {
			if (ro > -1) {
				lsm.addSelectionInterval(ro, ro);
			}
		}
		if (scrollToVisibleIndex > -1 && !viewRows.isEmpty()) {
			scrollToVisible(scrollToVisibleIndex);
		}
	}

	public void selectRow(int viewRow) {
		// Rows at or past the row count are logged and ignored.
		if (getRowCount() > viewRow) {
			log.finer("selectrow=" + viewRow);
			getSelectionModel().setSelectionInterval(viewRow, viewRow);
			scrollToVisible(viewRow);
		} else {
			log.info("ingoring selectRow as viewRow=" + viewRow + " rocount=" + getRowCount());
		}
	}

	public void scrollToVisible(int row) {
		// Scrolls to the row's first cell, including its spacing.
		Rectangle cellRect = getCellRect(row, 0, true);
		log.finer("scrolltovisible cellRect=" + cellRect);
		scrollRectToVisible(cellRect);
	}

	/**
	 * Selection is checked first. Marks are then read from view column 0 as Booleans, and the scan
	 * stops at the first marked row. Example: no selection and row 4 marked gives true.
	 */
	public boolean isSelectedFiles(boolean includeSelected, boolean includeMarkedFiles) {
		if (includeSelected && getSelectedRowCount() > 0) {
			return true;
		}
		if (includeMarkedFiles) {
			int count = getRowCount();
			for (int ro = 0; ro < count; ro++) {
				if ((Boolean) getValueAt(ro, 0)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Replaces any existing highlighters. Selected rows get the selection colours only while cf
	 * reports commanderFocusable as focused; otherwise every row uses the plain table colours.
	 * Gaining focus reports the component to cf.
	 */
	public void setCommanderFocusOwner(final CommanderFocus cf, final Component commanderFocusable) {
		Highlighter[] hl = { new ComputedColorHighlighter() {
			@Override
			protected Color computeBackground(Component renderer, ComponentAdapter adapter) {
				if (!cf.hasFocus(commanderFocusable)) {
					return CommanderTable.this.getBackground();
				}
				if (adapter.isSelected()) {
					return CommanderTable.this.getSelectionBackground();
				} else {
					return CommanderTable.this.getBackground();
				}
			}

			@Override
			protected Color computeForeground(Component renderer, ComponentAdapter adapter) {
				if (!cf.hasFocus(commanderFocusable)) {
					return CommanderTable.this.getForeground();
				}
				if (adapter.isSelected()) {
					return CommanderTable.this.getSelectionForeground();
				} else {
					return CommanderTable.this.getForeground();
				}
			}
		} };
		setHighlighters(hl);
		addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				cf.giveFocus(commanderFocusable);
			}
		});
	}

	/**
	 * One label is reused for every header cell, with its text reset on each call.
	 */
	private class HeaderRenderer extends JLabel implements TableCellRenderer {
		public HeaderRenderer() {
			super.setHorizontalAlignment(JLabel.CENTER);
			setPreferredSize(PREFERRED_SIZE);
			setBorder(BorderFactory.createLineBorder(Color.black));
		}

		/**
		 * A sorted column gets an up arrow when ascending and a down arrow when descending. When
		 * there are several levels, the arrow is preceded by the one-based level in parentheses;
		 * for the second of two levels, descending, the text is "(2▼) Size".
		 */
		private String getHeaderText(String colName, int colIndex) {
			StringBuilder sb = new StringBuilder();
			sb.append("<html><body><font=lucida>");
			Sorter s = filterManager.getSorter(colIndex);
			if (s != null) {
				boolean gtOne = filterManager.customSortIsMultiLevel();
				if (gtOne) {
					sb.append("(");
					sb.append(filterManager.getOrder(s) + 1);
				}
				sb.append(s.isAscending() ? "\u25B2" : "\u25BC");
				if(gtOne){
					sb.append(")");
				}
				sb.append(" ");
			}
			sb.append(colName);
			sb.append("</body></html>");
			return sb.toString();
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			// The view index is converted because sorters are keyed by model column.
			String text = getHeaderText((String) value, table.convertColumnIndexToModel(column));
			setText(text);
			return this;
		}
	}

	/**
	 * Asks for focus and makes the table the event source before delegating, since Swing's table
	 * actions act on the table taken from the event source.
	 */
	private class TableAction extends AbstractAction {
		private Action tableAction;

		public TableAction(String name, Action tableAction) {
			super(name);
			this.tableAction = tableAction;
		}

		public void actionPerformed(ActionEvent e) {
			requestFocusInWindow();
			e.setSource(CommanderTable.this);
			tableAction.actionPerformed(e);
		}
	}

	/**
	 * Wraps whatever action the given input map binds to ks. Any exception is logged and null is
	 * returned.
	 */
	public Action getForwardAction(int inputMapcondition, KeyStroke ks) {
		try {
			ActionMap tableMap = getActionMap();
			InputMap table_im = getInputMap(inputMapcondition);
			String key = (String) table_im.get(ks);
			log.finer("tableky=" + key);
			Action tableUp = tableMap.get(key);
			log.finer("tableup=" + tableUp);
			return new TableAction(key, tableUp);
		} catch (Exception e) {
			log.log(Level.WARNING, "couldn't map key ks=" + ks, e);
			return null;
		}
	}

	/**
	 * Specs are looked up by list position; null is returned when none are configured or the index
	 * is outside the list.
	 */
	private ColumnSpec getSpec(int modelColumn) {
		if (columnSpecs == null) {
			return null;
		}
		if (modelColumn >= 0 && modelColumn < columnSpecs.size()) {
			return columnSpecs.get(modelColumn);
		} else {
			return null;
		}
	}

	/**
	 * Widths are stored in the user preferences node for Main's package, under each spec's
	 * getPrefKey.
	 */
	private static final Preferences columnSizePrefs = Preferences.userNodeForPackage(Main.class);

	public void configureColumns(final List<ColumnSpec> columnSpecs) {
		this.columnSpecs = columnSpecs;
		TableColumnModel cm = getColumnModel();
		for (ColumnSpec cs : columnSpecs) {
			TableColumn column = cm.getColumn(cs.getModelIndex());
			log.finer("configuring column=" + cs);
			int w = columnSizePrefs.getInt(cs.getPrefKey(), cs.getDefaultWidth());
			// A missing width gives the default; a stored value below 2, such as 0, is replaced by
			// the default.
			if (w < 2) {
				log.warning("prefval for cs=" + cs);
				w = cs.getDefaultWidth();
			}
			log.finer("setting colsize for cs=" + cs + " to w=" + w);
			column.setPreferredWidth(w);
			TableCellRenderer renderer = cs.getRenderer();
			// The column keeps its existing renderer when the spec supplies none.
			if(renderer != null){
				column.setCellRenderer(renderer);
			}
		}
		cm.addColumnModelListener(new TableColumnModelListener() {
			boolean saveThreadRunning;
			// saves the column widths once resizing has been quiet for two seconds
			final Thread saveThread = new Thread() {
				public void run() {
					// The thread waits until a resize is counted. It then sleeps two seconds at a
					// time until the counter has not changed across a whole sleep. Example:
					// resizes at 0, 0.5 and 1.0 s give wake-ups at 2 s (counter changed) and 4 s
					// (unchanged), so widths are saved after 4 s.
					while (true) {
						try {
							synchronized (this) {
								if (saveTasksScheduled == 0) {
									wait();
								}
							}
							int scheduledTasks;
							do {
								scheduledTasks = saveTasksScheduled;
								sleep(2000);
							} while (scheduledTasks != saveTasksScheduled);
							saveTasksScheduled = 0;
							// Widths are read on the event dispatch thread because Swing
							// components belong to it.
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									log.fine("saving columnwidths");
									TableColumnModel columnModel = getColumnModel();
									for (ColumnSpec cs : columnSpecs) {
										// The model index is converted to the view index because
										// the user may have moved columns.
										TableColumn column = columnModel.getColumn(convertColumnIndexToView(cs.getModelIndex()));
										int width = column.getWidth();
										columnSizePrefs.putInt(cs.getPrefKey(), width);
									}
								}
							});
						} catch (InterruptedException e) {
							log.log(Level.WARNING, "exception", e);
						}
					}
				}
			};
			// volatile so the save thread sees the increments made on the event dispatch thread.
			private volatile int saveTasksScheduled = 0;

			public void columnAdded(TableColumnModelEvent e) {
			}

			public void columnRemoved(TableColumnModelEvent e) {
			}

			public void columnMoved(TableColumnModelEvent e) {
			}

			// The daemon save thread is started on the first margin change and will not keep the
			// JVM alive. With no specs, nothing is scheduled.
			public void columnMarginChanged(ChangeEvent e) {
				synchronized (saveThread) {
					if (!saveThreadRunning) {
						saveThread.setDaemon(true);
						saveThread.start();
						saveThreadRunning = true;
					}
				}
				if(columnSpecs.isEmpty())return;
				saveTasksScheduled++;
				synchronized (saveThread) {
					saveThread.notify();
				}
			}

			public void columnSelectionChanged(ListSelectionEvent e) {
			}
		});
	}

	@Override
	public void tableChanged(TableModelEvent e){
		// Each model event is passed on to listeners registered on the table after JTable has
		// handled it, so they see the table's updated state.
		super.tableChanged(e);
		fireTableChanged(e);
	}
	private void fireTableChanged(TableModelEvent e){
		// The null check is needed because JTable's constructor calls tableChanged before this
		// class's fields are initialised.
		if(tml != null) {
			// A copy is iterated so a listener may add or remove listeners during dispatch.
			List<TableModelListener> tmlClone = new ArrayList<TableModelListener>(tml);
			for(TableModelListener tml : tmlClone) {
				tml.tableChanged(e);
			}
		}
	}
	private List<TableModelListener> tml = new ArrayList<TableModelListener>();

	public void addTableModelListener(TableModelListener tml) {
		this.tml.add(tml);
	}

	public void removeTableModelListener(TableModelListener tml) {
		this.tml.remove(tml);
	}
	
	/**
	 * getFilter is called again on every pipeline rebuild.
	 */
	public static interface FilterFactory{
		Filter getFilter();
	}
}
