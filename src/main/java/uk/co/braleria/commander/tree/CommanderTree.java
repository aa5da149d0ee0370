/*
 * Shows one level of a tree from a CtreeModel as a JTable in a scroll pane: the opened node's
 * children become rows, preceded by up to two extra rows for the opened node itself and its
 * parent. Navigation by double click, Enter, Right, Left, Home and End goes through openNode and
 * setNodeAsynchronous, which fetch children with a SwingWorker3, hand them to the
 * TableModelAdapter, fire open and parent events and then restore a selection. The adapter holds
 * the shared row state (node, parent, rows) and listens to the model, repainting changed rows or
 * reloading on other changes. Column headers come from a ColumnSpec and show the keys of a
 * NodeComparator, which header clicks rebuild and apply through sort. Focus, mouse and key
 * listener methods are forwarded to the inner table, so callers receive the events of the
 * component that actually takes input.
 */
package uk.co.braleria.commander.tree;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import ns.TaskTimer;
import ns.gui.SwingWorker3;

import uk.co.braleria.commander.Main;

/**
 * This JComponent wraps a JTable inside a scroll pane, and performs various nicities.
 *
 * Also acts as the primary abstraction of a tree within commander. Nodes are loaded off the
 * swing thread and a simplistic node-based selection model is added in addition to table row
 * indices.
 *
 */
public class CommanderTree extends JPanel {
    public final static Logger log = Logger.getLogger(CommanderTree.class.getName());

    /**
     * Model whose nodes are shown; setModel replaces it and builds a new TableModelAdapter around
     * it at the same time.
     */
    private CtreeModel model;

    private JTable table = new JTable();

    /**
     * Gives header names, default widths and cell renderers by attribute index; the default
     * renderer reads this field on every paint.
     */
    private ColumnSpec columnSpec;

    /**
     * Holds the opened node, its parent and the child rows; every conversion between row index and
     * node in this class goes through it.
     */
    private TableModelAdapter tableModel;

    /**
     * Current sort order, read by the header renderers to draw arrows and by setNewParent to sort
     * freshly loaded rows. headerClicked edits a clone and sort then installs that clone here.
     */
    private NodeComparator comparator;

    private JScrollPane tableScrollPane = new JScrollPane(table);

    /**
   * identical to
   * CommanderTree(new DefaultColumnSpec(model), model);
   *
   */
    public CommanderTree(CtreeModel model) {
        this(new DefaultColumnSpec(model), model);
    }

    /**
   * builds the table with one column per attribute of the model, as described by the column spec.
   *
   * @param columns
   *                describing the columns to display
   * @param model
   *                of the tree to display
   */
    public CommanderTree(ColumnSpec columns, CtreeModel model) {
        super(new BorderLayout());

        /**
     * setup table
     */
        table.setAutoCreateColumnsFromModel(false);
        // Columns keep the widths given by the column spec rather than being squeezed into the
        // viewport, so a wide table scrolls horizontally.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        table.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        table.setShowGrid(false);
        table.setIntercellSpacing(new Dimension(0, 0));
        table.setRowHeight(15);

        // The comparator exists before setModel so header renderers and setNewParent find a sort
        // order from the start; setModel must also run before setColumnSpec, which reads both
        // model and tableModel.
        comparator = new NodeComparator(model);
        setModel(model);

        setupTableListeners();

        setColumnSpec(columns);
        add(tableScrollPane);

        setupActions();
    }

    public CtreeModel getModel() {
        return model;
    }

    /**
     * The same target is set on the table and on the scroll pane that holds it, so both accept
     * drops.
     */
    public synchronized void setDropTarget(DropTarget dt) {
        table.setDropTarget(dt);
        tableScrollPane.setDropTarget(dt);
    }

    /**
     * Bound in setupActions to Enter, and to the Right arrow through the same action key.
     */
    Action openAction = new AbstractAction("open") {
        public void actionPerformed(final ActionEvent e) {
            openSelectedRow();
        }
    };

    /**
     * Bound to the Left arrow in setupActions.
     */
    Action openParentAction = new AbstractAction("open parent") {
        public void actionPerformed(final ActionEvent e) {
            openParent();
        }
    };

    private Action firstRow = new AbstractAction("home") {
        public void actionPerformed(final ActionEvent e) {
            selectFirstRow();
        }
    };

    /**
     * Replaces the selection with the rows of the given nodes, skipping any node not currently
     * shown. scrollToVisibleIndex is a position in the nodes list, not a row; -1 means no
     * scrolling.
     */
    public void selectNodes(final List nodes, final int scrollToVisibleIndex) {
        ListSelectionModel lsm = table.getSelectionModel();
        lsm.clearSelection();
        for (Iterator i = nodes.iterator(); i.hasNext(); ) {
            Object n = i.next();
            int ro = tableModel.getRow(n);
            if (ro > -1) {
                lsm.addSelectionInterval(ro, ro);
            }
        }
        if (scrollToVisibleIndex > -1 && nodes.size() > 0) {
            scrollToVisible(tableModel.getRow(nodes.get(scrollToVisibleIndex)));
        }
    }

    /**
     * Looks the node up by equals among the child rows only, then selects and scrolls to it; an
     * absent node leaves the selection unchanged.
     */
    public void selectNode(final Object node) {
        int ro = tableModel.getRow(node);
        if (ro != -1) {
            selectRow(ro);
        } else {
            log.info("ignoring selectNode as no such node in table");
        }
    }

    public void selectRow(final int ro) {
        // Only the upper bound is checked here; a row at or beyond getRowCount is logged and
        // ignored.
        if (table.getRowCount() > ro) {
            log.finer("selectrow=" + ro);
            table.getSelectionModel().setSelectionInterval(ro, ro);
            // The rectangle of column 0 including spacing covers the full row height, which is
            // enough to bring the row into view vertically.
            Rectangle cellRect = table.getCellRect(ro, 0, true);
            log.finer("scrolltovisible cellRect=" + cellRect);
            table.scrollRectToVisible(cellRect);
        } else {
            log.info("ingoring selectRow as ro=" + ro + " rocount=" + table.getRowCount());
        }
    }

    public void selectFirstRow() {
        selectRow(0);
    }

    Action lastRow = new AbstractAction("end") {
        public void actionPerformed(final ActionEvent e) {
            selectLastRow();
        }
    };

    protected void selectLastRow() {
        // getRowCount is one past the last index, so with 5 rows this selects row 4.
        int lastrow = table.getRowCount();
        selectRow(lastrow - 1);
    }

    /**
     * Opens the parent of the current node and passes the current node as selectNode, so after the
     * parent loads the entry just left is selected.
     */
    private void openParent() {
        log.fine("openParent");
        if (getNode() != null) {
            final Object node = getNode();
            Object parent = model.getParent(node);
            if (parent != null) {
                openNode(parent, node, -1);
            } else {
                log.fine("ignoring openParent as parent is null");
            }
        } else {
            log.fine("ignoring openParent as node is null");
        }
    }

    /**
     * Header clicks change the sort order; double clicks in the body open the selected row like
     * Enter does.
     */
    private void setupTableListeners() {
        final JTableHeader th = table.getTableHeader();
        th.addMouseListener(new MouseAdapter() {
            public void mouseClicked(final MouseEvent e) {
                int col = th.columnAtPoint(e.getPoint());
                log.fine("mouseclicked col=" + col);
                // Ctrl, tested against Main.ctrl_mask, and shift are passed on so headerClicked
                // can add or remove sort keys.
                headerClicked(col, (e.getModifiers() & Main.ctrl_mask) != 0, e.isShiftDown());
            }
        });
        table.addMouseListener(new MouseAdapter() {
            public void mouseClicked(final MouseEvent e) {
                if (e.getClickCount() == 2) {
                    openSelectedRow();
                }
            }
        });
    }

    /**
     * Returns the opened node, whose children are listed; null until a node has been loaded.
     */
    public Object getNode() {
        return tableModel.node;
    }

    /**
     * Hiding keeps the header in cachedTableHeader so it can be put back; hiding twice keeps the
     * first cached header because the table no longer has one.
     */
    public void setHeadersVisible(final boolean b) {
        if (!b) {
            JTableHeader tableHeader = table.getTableHeader();
            if (tableHeader != null) {
                cachedTableHeader = tableHeader;
                table.setTableHeader(null);
            }
        } else if (cachedTableHeader != null) {
            table.setTableHeader(cachedTableHeader);
        }
    }

    /**
     * Header removed by setHeadersVisible(false); null until headers are first hidden.
     */
    private JTableHeader cachedTableHeader;

    public void clearSelection() {
        table.clearSelection();
    }

    public boolean isRowSelected(final int ro) {
        return table.isRowSelected(ro);
    }

    /**
     * Adds the row to the existing selection, whereas setSelection below replaces the selection
     * with that row.
     */
    public void setSelected(int row, int extraRow) {
        table.getSelectionModel().addSelectionInterval(row, row);
    }

    public void setSelection(int row, int extraRow) {
        table.getSelectionModel().setSelectionInterval(row, row);
    }

    /**
     * Scrolls without changing the selection, unlike selectRow.
     */
    public void scrollToVisible(int row) {
        Rectangle cellRect = table.getCellRect(row, 0, true);
        log.finer("scrolltovisible cellRect=" + cellRect);
        table.scrollRectToVisible(cellRect);
    }

    public int getRowCount() {
        return table.getRowCount();
    }

    public int getFirstSelectedRow() {
        return table.getSelectedRow();
    }

    public int[] getSelectedRows() {
        return table.getSelectedRows();
    }

    public boolean isSelected(int ro) {
        return table.getSelectionModel().isSelectedIndex(ro);
    }

    /**
     * Row 1 is the parent row only when the opened node has a parent; see
     * TableModelAdapter.isParentRow.
     */
    public boolean isParent(int ro) {
        return tableModel.isParentRow(ro);
    }

    /**
     * Row 0 is the current-node row unless it is hidden for a node without parent; see
     * TableModelAdapter.isCurrentRow.
     */
    public boolean isCurrent(int ro) {
        return tableModel.isCurrentRow(ro);
    }

    public void createDefaultDragGestureRecognizer(final int actionCopy, final DragGestureListener dragGestureListener, final DragSource ds) {
        // The recognizer is attached to the inner table, which receives the mouse events, and
        // always uses ACTION_COPY.
        ds.createDefaultDragGestureRecognizer(table, DnDConstants.ACTION_COPY, dragGestureListener);
    }

    public void addSelectionListener(final ListSelectionListener lsl) {
        table.getSelectionModel().addListSelectionListener(lsl);
    }

    public void removeSelectionListener(final ListSelectionListener lsl) {
        table.getSelectionModel().removeListSelectionListener(lsl);
    }

    /**
     * viewCol is a view index, so a column the user has dragged is looked up at its displayed
     * position.
     */
    public int getColumnWidth(int viewCol) {
        TableColumnModel columnModel = table.getColumnModel();
        return columnModel.getColumn(viewCol).getWidth();
    }

    /**
     * Key events may come from the inner table or from this panel; both count as this tree.
     */
    public boolean isSource(final Object keyEventSource) {
        return table.equals(keyEventSource) || equals(keyEventSource);
    }

    public static enum SelectionMode {
        single, single_interval, multiple_interval;
    }

    /**
     * Maps the enum onto the ListSelectionModel constants; the constructor starts in
     * MULTIPLE_INTERVAL_SELECTION.
     */
    public void setSelectionMode(final SelectionMode sm) {
        int mode;
        if (sm == SelectionMode.single) {
            mode = ListSelectionModel.SINGLE_SELECTION;
        } else if (sm == SelectionMode.single_interval) {
            mode = ListSelectionModel.SINGLE_INTERVAL_SELECTION;
        } else if (sm == SelectionMode.multiple_interval) {
            mode = ListSelectionModel.MULTIPLE_INTERVAL_SELECTION;
        } else {
            log.warning("unrecognized selmode=" + sm + " ignoring");
            return;
        }
        table.getSelectionModel().setSelectionMode(mode);
    }

    /**
     * Null means use the look-and-feel colour; cell renderers are handed this component and can
     * read the getters below.
     */
    private Color selectionForeground;

    private Color selectionBackground;

    /**
     * Falls back to the UIManager value Table.selectionForeground while no colour has been set.
     */
    public Color getSelectionForeground() {
        return selectionForeground == null ? UIManager.getColor("Table.selectionForeground") : selectionForeground;
    }

    public void setSelectionForeground(Color selectionForeground) {
        this.selectionForeground = selectionForeground;
    }

    /**
     * Falls back to the UIManager value Table.selectionBackground while no colour has been set.
     */
    public Color getSelectionBackground() {
        return selectionBackground == null ? UIManager.getColor("Table.selectionBackground") : selectionBackground;
    }

    public void setSelectionBackground(Color selectionBackground) {
        this.selectionBackground = selectionBackground;
    }

    /**
     * Header renderer that draws the column name as HTML, prefixed with the column's sort
     * direction and, with several sort keys, its position among them.
     */
    private class HeaderRenderer extends JLabel implements TableCellRenderer {
        public HeaderRenderer(int attributeIndex, String colName) {
            this.attributeIndex = attributeIndex;
            this.colName = colName;
            super.setHorizontalAlignment(SwingConstants.CENTER);
            setBorder(BorderFactory.createLineBorder(Color.black));
        }

        /**
         * Model attribute index of this column; headerClicked reads it to map a clicked view
         * column back to an attribute.
         */
        private int attributeIndex;

        private String colName;

        /**
         * Builds e.g. "(2▲) Size" for the second of several sort keys in forward direction, "▼
         * Size" for a single reverse key, or just "Size" when the column is not sorted.
         */
        private String getHeaderText() {
            final StringBuffer sb = new StringBuffer();
            sb.append("<html><body><font=lucida>");
            if (comparator != null) {
                int index = comparator.getIndex(attributeIndex);
                if (index > -1) {
                    // The marker is wrapped in gtOne tags, with the 1-based key position added
                    // only when comparator.gtOne() reports true.
                    sb.append("<gtOne>");
                    boolean gtOne = comparator.gtOne();
                    if (gtOne) {
                        sb.append("(");
                        sb.append(index + 1);
                    }
                    sb.append(comparator.isForwardDirection(index) ? "\u25B2" : "\u25BC");
                    sb.append("</gtOne>");
                    if (gtOne) {
                        sb.append(")");
                    }
                    sb.append(" ");
                }
            }
            sb.append(colName);
            sb.append("</body></html>");
            return sb.toString();
        }

        /**
         * The text is rebuilt on every paint, so the header follows the current comparator once
         * sort repaints the header.
         */
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            setText(getHeaderText());
            return this;
        }
    }

    /**
     * When true and the opened node has no parent, the current-node row is left out, so children
     * start at row 0; the adapter reads it live on every row computation.
     */
    private boolean hideCurrentIfNoParent;

    public void setHideCurrentIfRoot(final boolean hideCurrentIfNoParent) {
        this.hideCurrentIfNoParent = hideCurrentIfNoParent;
    }

    public Object getNode(int row) {
        return tableModel.getNode(row);
    }

    /**
     * Filters the selected rows, dropping the parent and current rows unless asked for, and maps
     * the rest to nodes in row order.
     */
    public List getSelectedNodes(final boolean includeParent, final boolean includeCurrent) {
        int[] sel = getSelectedRows();
        List l = new ArrayList(sel.length);
        for (int row : sel) {
            if ((includeParent || !tableModel.isParentRow(row)) && (includeCurrent || !tableModel.isCurrentRow(row))) {
                l.add(getNode(row));
            }
        }
        return l;
    }

    /**
     * Example with a parent present: selection [0, 1, 4, 6] and both flags false gives [4, 6],
     * because row 0 is the current row and row 1 the parent row.
     */
    public int[] getSelectedRows(final boolean includeParent, final boolean includeCurrent) {
        int[] sel = getSelectedRows();
        int[] tmp = new int[sel.length];
        int i = 0;
        for (int row : sel) {
            if ((includeParent || !tableModel.isParentRow(row)) && (includeCurrent || !tableModel.isCurrentRow(row))) {
                tmp[i++] = row;
            }
        }
        // tmp was sized for every selected row; only the first i entries hold kept rows, so they
        // are copied into an array of exact length.
        int[] ret = new int[i];
        System.arraycopy(tmp, 0, ret, 0, i);
        if (log.isLoggable(java.util.logging.Level.FINEST)) {
            log.finest("getSelectedFileIndices i=" + i + " ret.length=" + ret.length);
        }
        return ret;
    }

    /**
     * Table model over one tree level. Rows are laid out as the current node (row 0), then the
     * parent (row 1) if there is one, then the children, and getExtraRowCount gives the offset
     * between row numbers and positions in rows.
     */
    private class TableModelAdapter extends AbstractTableModel implements CtreeModel.ChangeListener {
        private final CtreeModel model;

        public TableModelAdapter(CtreeModel model) {
            this.model = model;
            // The adapter listens to the model for its whole life; setModel unregisters it when a
            // new adapter replaces it.
            model.addChangeListener(this);
        }

        /**
         * Linear scan by equals, so the node must be non-null. Example: with a parent present and
         * children [a, b, c], b is at position 1 and is reported as row 1 + 2 = 3; the current and
         * parent rows are never returned here.
         */
        public int getRow(final Object node) {
            int ro = 0;
            for (Object o : rows) {
                if (node.equals(o)) {
                    return ro + getExtraRowCount();
                }
                ro++;
            }
            return -1;
        }

        /**
         * When the current row is hidden no row is the current row; otherwise row 0 is, whether or
         * not there is a parent.
         */
        protected boolean isCurrentRow(final int row) {
            if (hideCurrentIfNoParent && parent == null) {
                return false;
            }
            return row == 0;
        }

        /**
         * The parent row exists only when the opened node has a parent, and then it sits at row 1
         * after the current row.
         */
        protected boolean isParentRow(int row) {
            if (parent == null) {
                return false;
            }
            return row == 1;
        }

        /**
         * No parent and current hidden gives 0 extra rows, no parent gives 1 (the current row),
         * and a parent gives 2 (current and parent rows).
         */
        private int getExtraRowCount() {
            if (parent == null) {
                if (hideCurrentIfNoParent) {
                    return 0;
                }
                return 1;
            }
            return 2;
        }

        /**
         * Extra rows map to node or parent; other rows are offset into the child list. Throws when
         * nothing has been loaded yet.
         */
        public Object getNode(final int row) {
            if (rows == null) {
                throw new ArrayIndexOutOfBoundsException("no such row as " + row + ": node is null");
            }
            if (isCurrentRow(row)) {
                return node;
            }
            if (isParentRow(row)) {
                return parent;
            }
            // Example: extra rows 2 and row 4 gives child position 2; the warning is logged just
            // before rows.get would throw for a position past the end.
            final int r = row - getExtraRowCount();
            if (r >= rows.size()) {
                log.warning("about to get aiiob r=" + r + " row=" + row + " extra=" + getExtraRowCount() + " rows.size()=" + rows.size() + " rowcount=" + getRowCount());
            }
            return rows.get(r);
        }

        /*
       * (non-Javadoc)
       *
       * @see javax.swing.table.TableModel#getRowCount()
       */
        public int getRowCount() {
            // No rows are loaded before the first setNewParent, so the table starts empty even
            // though extra rows would otherwise apply.
            if (rows == null) {
                return 0;
            }
            return rows.size() + getExtraRowCount();
        }

        /*
       * (non-Javadoc)
       *
       * @see javax.swing.table.AbstractTableModel#getColumnName(int)
       */
        public String getColumnName(final int column) {
            // Column index here is the model attribute index; the header text shown comes from
            // HeaderRenderer rather than this name.
            return model.getAttributeName(column);
        }

        /*
       * (non-Javadoc)
       *
       * @see javax.swing.table.TableModel#getColumnCount()
       */
        public int getColumnCount() {
            return model.getAttributeCount();
        }

        /*
       * (non-Javadoc)
       *
       * @see javax.swing.table.TableModel#getValueAt(int, int)
       */
        public Object getValueAt(final int rowIndex, final int columnIndex) {
            // Returns null before anything is loaded; after that every row maps to a node, and a
            // null node is reported as an exception.
            if (rows == null) {
                return null;
            }
            Object node = getNode(rowIndex);
            if (node != null) {
                return model.getAttributeValue(node, columnIndex);
            }
            throw new ArrayIndexOutOfBoundsException("no node at row=" + rowIndex);
        }

        /**
         * The directory column is where nodes with children get the Nonleaf special rendering.
         */
        private boolean isDirColumn(final int columnIndex) {
            return columnIndex == DirColumnIndex;
        }

        private boolean isNameColumn(final int columnIndex) {
            return columnIndex == NameColumnIndex;
        }

        /**
         * Child nodes of the opened node, either fetched from the model or given by the caller;
         * sorting reorders this list in place.
         */
        private List rows;

        private Object node;

        private Object parent;

        /**
         * Installs a level synchronously: the parent is recomputed from the model, children are
         * fetched on this thread if none are given, rows are sorted by the current comparator and
         * the whole table is told to refresh.
         */
        public void setNewParent(final Object newParent, final List children) {
            node = newParent;
            parent = model.getParent(newParent);
            // Collections.sort works in place, so a children list passed in is itself reordered.
            rows = children == null ? model.getChildren(newParent) : children;
            if (comparator != null) {
                sortNodes(comparator);
            }
            fireTableDataChanged();
        }

        public void sortNodes(final Comparator c) {
            if (rows != null) {
                Collections.sort(rows, c);
            }
        }

        /**
         * Empty change lists are ignored. A changed notice only repaints rows; any other change
         * type reloads the opened node on the calling thread so additions and removals appear.
         */
        public void nodesChanged(final CtreeModel.ChangeListener.ChangeType ct, final List list) {
            log.fine("received chagne ct=" + ct + " list.size()=" + list.size());
            if (list.size() <= 0) {
                return;
            }
            if (ct == CtreeModel.ChangeListener.ChangeType.changed) {// changed
                List indices = getRowIndices(list);
                if (indices.size() <= 0) {
                    return;
                }
                // Starts min at the row count and max at 0 so any found row narrows them. Example:
                // rows [5, 2, 7] give min 2 and max 7, and rows 3 to 6 are repainted with them.
                int min = getRowCount();
                int max = 0;
                for (Integer i : (List<Integer>) indices) {
                    if (i.intValue() < min) min = i;
                    if (i.intValue() > max) max = i;
                }
                log.fine("fireTableRowsUpdated min=" + min + " max=" + max);
                fireTableRowsUpdated(min, max);
            } else {
                // node is the opened node, so this refetches its children from the model and
                // resorts them.
                setNewParent(node, null);
            }
        }

        /**
         * Each lookup scans rows, so the cost grows with both lists; the TaskTimer logs how long
         * that took. Nodes not shown are dropped.
         */
        private List<Integer> getRowIndices(final List nodes) {
            TaskTimer tt = new TaskTimer();
            List<Integer> indices = new ArrayList<Integer>(nodes.size());
            for (Object node : nodes) {
                int i = getRow(node);
                if (i > -1) {
                    indices.add(i);
                }
            }
            log.fine("took " + tt.stopString() + " to getRowIndices for " + nodes.size() + " nodes out of " + getRowCount());
            return indices;
        }

        /**
         * Unlike nodesChanged, a whole-tree change reloads the opened node through the worker and
         * fires open and parent events.
         */
        public void treeChanged() {
            setNodeAsynchronous(node, null, -1, false, null);
        }
    }

    /**
     * Model column whose cells render the current and parent rows specially.
     */
    private int NameColumnIndex = 0;

    /**
     * Model column whose cells render nodes with children specially.
     */
    private int DirColumnIndex = 1;

    public void setNameColumnIndex(final int i) {
        NameColumnIndex = i;
    }

    public void setDirColumnIndex(final int i) {
        DirColumnIndex = i;
    }

    /**
   * sets the model and then the column spec
   */
    public void setModel(final CtreeModel model, ColumnSpec columns) {
        setModel(model);
        setColumnSpec(columns);
    }

    /**
     * Unregisters the old adapter from its model so it stops receiving changes, then installs a
     * fresh adapter that has no rows until a node is set.
     */
    public void setModel(final CtreeModel model) {
        if (tableModel != null) {
            tableModel.model.removeChangeListener(tableModel);
        }
        this.model = model;
        tableModel = new TableModelAdapter(model);
        table.setModel(tableModel);
    }

    /**
     * Rebuilds the view columns from scratch, one per model attribute, and installs a renderer
     * that delegates each cell to the spec.
     */
    public void setColumnSpec(final ColumnSpec columns) {
        columnSpec = columns;
        /*
     * remove table columns
     */
        while (table.getColumnCount() > 0) {
            // Removing view column 0 until none remain empties the column model whatever its size.
            table.removeColumn(table.getColumnModel().getColumn(0));
        }
        /*
     * add in new ones according to column spec
     */
        for (int index = 0; index < model.getAttributeCount(); index++) {
            // The model index equals the attribute index, so the renderer's
            // convertColumnIndexToModel gives back the attribute to read.
            TableColumn tc = new TableColumn(index, columnSpec.getDefaultWidth(index), null, null);
            tc.setHeaderRenderer(new HeaderRenderer(index, columnSpec.getAttributeName(index)));
            table.addColumn(tc);
        }
        /**
     * this is so we can todo our own column specific cell rendering.
     *
     * we don't actually have to render a different thing for every column, we can just choose
     * whatever is most appropriate for that column and row... also have a convenient method for
     * having a default implementation.
     */
        table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
            // The column passed in is a view index and may differ from the model index once
            // columns are moved, hence the conversion first.
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                column = table.convertColumnIndexToModel(column);
                Object node = tableModel.getNode(row);
                CommanderCellRenderer cellRenderer = columnSpec.getCellRenderer(column);
                SpecialValues sv = null;
                // Name column: the current and parent rows get special rendering. Directory
                // column: any node with children gets Nonleaf. Every other cell gets the attribute
                // value.
                if (tableModel.isNameColumn(column)) {
                    if (tableModel.isCurrentRow(row)) {
                        sv = SpecialValues.Currentnode;
                    } else if (tableModel.isParentRow(row)) {
                        sv = SpecialValues.Parentnode;
                    }
                } else if (tableModel.isDirColumn(column) && model.hasChildren(node)) {
                    sv = SpecialValues.Nonleaf;
                }
                if (sv != null) {
                    return cellRenderer.getSpecialRendererComponent(CommanderTree.this, sv, node, isSelected, hasFocus);
                }
                Object attribueValue = model.getAttributeValue(node, column);
                return cellRenderer.getRendererComponent(CommanderTree.this, attribueValue, node, isSelected, hasFocus);
            }
        });
    }

    public static interface ColumnSizeListener {
        public void columnSizesChanged();
    }

    public void addColumnSizeListener(final ColumnSizeListener csl) {
        // Only columnMarginChanged is forwarded, which the column model fires when a column width
        // changes; moves, additions and removals are ignored.
        table.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
            public void columnAdded(TableColumnModelEvent e) {
            }

            public void columnRemoved(TableColumnModelEvent e) {
            }

            public void columnMoved(TableColumnModelEvent e) {
            }

            public void columnMarginChanged(ChangeEvent e) {
                csl.columnSizesChanged();
            }

            public void columnSelectionChanged(ListSelectionEvent e) {
            }
        });
    }

    /**
     * Notified when a load starts and when it ends; fired in list order.
     */
    private List<OpenNodeListener> openNodeListeners = new ArrayList<OpenNodeListener>();

    public static interface OpenNodeListener {
        public void openingNode(Object n);

        public void finishedOpeningNode(Object node);
    }

    public void addOpenNodeListener(final OpenNodeListener onl) {
        openNodeListeners.add(onl);
    }

    public void removeOpenNodeListener(final OpenNodeListener onl) {
        openNodeListeners.remove(onl);
    }

    private void fireOpenNode(final boolean opening, final Object openNode) {
        for (OpenNodeListener onl : openNodeListeners) {
            if (opening)
                onl.openingNode(openNode);
            else
                onl.finishedOpeningNode(openNode);
        }
    }

    /**
     * Fires openingNode, loads children through a SwingWorker3, then in finished installs them,
     * fires parentNodeChanged and finishedOpeningNode and restores selection. Pass children to
     * skip the model lookup, selectNode null and selectRow -1 to select nothing.
     */
    public void setNodeAsynchronous(final Object node, final Object selectNode, final int selectRow, final boolean grabFocusWhenFinished, final List children) {
        log.finer("setnode to " + node);
        // Captured before loading so parent listeners receive the level being left.
        final Object prev = getNode();
        log.finer("setnode=" + node + "..");
        fireOpenNode(true, node);
        final SwingWorker3 sw = new SwingWorker3() {
            public Object construct() {
                try {
                    return children == null ? model.getChildren(node) : children;
                } catch (java.lang.Exception e) {
                    // A failed fetch is logged and yields null, which finished treats as no new
                    // level.
                    log.log(java.util.logging.Level.WARNING, "exception", e);
                }
                return null;
            }

            public void finished() {
                log.fine("setNodeAsynchronous.finished()");
                // With a null result the table keeps its previous level and no parent change is
                // fired, but finishedOpeningNode still fires and the selection request still runs.
                if (get() != null) {
                    tableModel.setNewParent(node, (List) get());
                    fireParentChanged(node, prev);
                }
                fireOpenNode(false, node);
                // A node to select takes priority over a row number.
                if (selectNode != null) {
                    selectNode(selectNode);
                } else if (selectRow > -1) {
                    selectRow(selectRow);
                }
                if (grabFocusWhenFinished) {
                    // This panel forwards requestFocus to the inner table.
                    CommanderTree.this.requestFocus();
                }
            }
        };
        sw.start();
    }

    public static interface NodeListener {
        public void parentNodeChanged(Object newParent, Object prevParent);
    }

    private List<NodeListener> nodeListeners = new ArrayList<NodeListener>(1);

    public void addNodeListener(final NodeListener nl) {
        nodeListeners.add(nl);
    }

    private void fireParentChanged(final Object newParent, final Object prevParent) {
        // Iterating a copy lets a listener add listeners during the callback without disturbing
        // the loop.
        for (NodeListener nl : new ArrayList<NodeListener>(nodeListeners)) {
            nl.parentNodeChanged(newParent, prevParent);
        }
    }

    /**
     * Leaf nodes are ignored, so only nodes the model reports as having children become the opened
     * level.
     */
    private void openNode(final Object node, final Object selectNode, final int selectRow) {
        boolean b = model.hasChildren(node);
        log.finer("opennode haschildren=" + b);
        if (b) {
            setNodeAsynchronous(node, selectNode, selectRow, false, null);
        } else {
            log.finer("ignoring openNode as node has no children");
        }
    }

    /**
     * Uses the lead of the table's selection, which may be the current or parent row; null when
     * nothing is selected.
     */
    public Object getSelectedNode() {
        int ro = table.getSelectedRow();
        if (ro == -1) {
            return null;
        }
        return tableModel.getNode(ro);
    }

    /**
     * Opens the selected node and selects row 0 once it loads; selecting the parent row this way
     * navigates up.
     */
    private void openSelectedRow() {
        Object node = getSelectedNode();
        if (node == null) {
            log.finer("ignoring as selected node is null");
            return;
        }
        openNode(node, null, 0);
    }

    /**
     * table and tableScrollPane are assigned by field initializers that run only after the JPanel
     * constructor returns, so a call made during that constructor must skip them.
     */
    public void setBackground(final Color bg) {
        super.setBackground(bg);
        /**
     * don't try this too early.
     */
        if (table != null && tableScrollPane != null) {
            table.setBackground(bg);
            tableScrollPane.getViewport().setBackground(bg);
        }
    }

    private void setupActions() {
        // Create a KeyStroke
        final KeyStroke tabKs = KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0);

        // Passing null to InputMap.put removes the Tab binding; it is cleared under all three
        // conditions so Tab no longer runs a table action.
        table.getInputMap(JTable.WHEN_IN_FOCUSED_WINDOW).put(tabKs, null);
        table.getInputMap(JTable.WHEN_FOCUSED).put(tabKs, null);
        table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(tabKs, null);
        // The look-and-feel bindings live in a parent map reached through this call; removing Tab
        // only from the component maps would leave lookups falling through to that parent.
        InputMap uiInputMap = SwingUtilities.getUIInputMap(table, JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        // If there isn't a UI InputMap, we don't need to null out the key in the
        // binding.
        if (uiInputMap != null) {
            uiInputMap.put(tabKs, null);
        }

        List<Action> actions = new ArrayList<Action>();
        actions.add(setupAction(firstRow, KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0), "fr"));
        actions.add(setupAction(lastRow, KeyStroke.getKeyStroke(KeyEvent.VK_END, 0), "lr"));
        actions.add(setupAction(openAction, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "enterpressed"));
        // Right arrow reuses the enterpressed action key, so it opens the selected row like Enter.
        table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "enterpressed");
        actions.add(setupAction(openParentAction, KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "openparent"));

        InputMap inputMap = table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap actionMap = table.getActionMap();
        // Each action carries its keystroke and command name from setupAction; the keystroke is
        // bound to the name, and the name to the action.
        for (Action a : actions) {
            inputMap.put((KeyStroke) a.getValue(Action.ACCELERATOR_KEY), a.getValue(Action.ACTION_COMMAND_KEY));
            actionMap.put(a.getValue(Action.ACTION_COMMAND_KEY), a);
        }
    }

    /**
     * Lets callers add bindings to the inner table, which holds the focus and input maps.
     */
    public void registerInput(final int inputMapCondition, final KeyStroke ks, final String actionkey) {
        table.getInputMap(inputMapCondition).put(ks, actionkey);
    }

    public void registerAction(final String key, final Action a) {
        table.getActionMap().put(key, a);
    }

    /**
     * Stores the keystroke and name on the given action itself and returns that same object for
     * the binding loop.
     */
    private Action setupAction(final Action copyAction, final KeyStroke ks, final String name) {
        copyAction.putValue(Action.ACCELERATOR_KEY, ks);
        copyAction.putValue(Action.ACTION_COMMAND_KEY, name);
        copyAction.putValue(Action.NAME, name);
        return copyAction;
    }

    /**
     * Changes the sort when a sortable column header is clicked, working on a copy of the
     * comparator that sort then installs.
     */
    private void headerClicked(final int col, final boolean ctrlDown, final boolean shiftDown) {
        // The view column is mapped back to an attribute through its HeaderRenderer, so moved
        // columns still sort the right attribute.
        int attributeIndex = ((HeaderRenderer) table.getColumnModel().getColumn(col).getHeaderRenderer()).attributeIndex;
        if (!model.isComparable(attributeIndex)) {
            log.fine("ignoring header click as col=" + attributeIndex + " is not comparable");
            return;
        }
        NodeComparator comparator = null;
        try {
            if (this.comparator != null) {
                // Cloning leaves the installed comparator untouched until sort swaps in the edited
                // copy.
                comparator = (NodeComparator) this.comparator.clone();
            } else {
                comparator = new NodeComparator(model);
            }
            // Column already a key: shift removes it, a plain click while gtOne reports true calls
            // setCompare, anything else toggles its direction. Column not a key: ctrl adds it with
            // addCompare, a plain click calls setCompare.
            if (comparator.getIndex(attributeIndex) != -1) {
                if (shiftDown) {
                    comparator.removeFromCompare(attributeIndex);
                } else if (comparator.gtOne() && !ctrlDown) {
                    comparator.setCompare(attributeIndex);
                } else {
                    comparator.toggleDirection(attributeIndex);
                }
            } else {
                if (ctrlDown) {
                    comparator.addCompare(attributeIndex);
                } else {
                    comparator.setCompare(attributeIndex);
                }
            }
            sort(comparator);
        } catch (CloneNotSupportedException e) {
            log.log(java.util.logging.Level.WARNING, "exception", e);
        }
    }

    /**
     * Rows are sorted before the comparator is installed and listeners told; the data change event
     * then redraws all rows and the header repaint refreshes the arrows.
     */
    private void sort(final NodeComparator nodeComparator) {
        log.fine("sort table comp=" + nodeComparator);
        tableModel.sortNodes(nodeComparator);

        comparator = nodeComparator;
        fireSortChanged(nodeComparator);
        JTableHeader th = table.getTableHeader();
        tableModel.fireTableDataChanged();
        th.repaint();
    }

    public static interface SortListener {
        public void sortChanged(NodeComparator newComparator);
    }

    /**
     * Told of each new comparator installed by header clicks.
     */
    private List<SortListener> sortListeners = new ArrayList<SortListener>(1);

    public void addSortListener(final SortListener sl) {
        sortListeners.add(sl);
    }

    private void fireSortChanged(final NodeComparator newComparator) {
        for (SortListener sl : sortListeners) {
            sl.sortChanged(newComparator);
        }
    }

    /**
     * Forwarded to the inner table, which is the component that gains and loses focus.
     */
    public synchronized void addFocusListener(final FocusListener l) {
        table.addFocusListener(l);
    }

    public boolean requestFocusInWindow() {
        return table.requestFocusInWindow();
    }

    public void requestFocus() {
        table.requestFocus();
    }

    /**
     * Listener methods are forwarded so added listeners see mouse events from the table, which
     * covers the visible rows.
     */
    public synchronized MouseListener[] getMouseListeners() {
        return table.getMouseListeners();
    }

    public synchronized void removeMouseListener(final MouseListener l) {
        table.removeMouseListener(l);
    }

    public synchronized void addMouseListener(final MouseListener l) {
        table.addMouseListener(l);
    }

    /**
     * Key listeners go on the table because it holds the keyboard focus.
     */
    public synchronized KeyListener[] getKeyListeners() {
        return table.getKeyListeners();
    }

    public synchronized void removeKeyListener(final KeyListener l) {
        table.removeKeyListener(l);
    }

    public synchronized void addKeyListener(final KeyListener l) {
        table.addKeyListener(l);
    }

    /**
     * Changes the installed comparator in place; the rows are not resorted here.
     */
    public void setDefaultComparison(final int attribute, final SortDirection direction) {
        if (comparator != null) {
            comparator.setDefaultCompare(attribute, direction);
        }
    }

    /**
     * Wraps one of the table's own actions so it can be triggered from elsewhere: it focuses the
     * table and retargets the event source to the table before delegating.
     */
    private class TableAction extends AbstractAction {
        private Action tableAction;

        public TableAction(final String name, final Action tableAction) {
            super(name);
            this.tableAction = tableAction;
        }

        public void actionPerformed(final ActionEvent e) {
            table.requestFocusInWindow();
            e.setSource(table);
            tableAction.actionPerformed(e);
        }
    }

    /**
     * Looks up which action the table binds to the keystroke under the given condition and returns
     * a forwarding TableAction; any exception during the lookup is logged and null returned.
     */
    public Action getForwardAction(final int inputMapcondition, final KeyStroke ks) {
        try {
            ActionMap tableMap = table.getActionMap();
            InputMap table_im = table.getInputMap(inputMapcondition);
            String key = (String) table_im.get(ks);
            log.finer("tableky=" + key);
            Action tableUp = tableMap.get(key);
            log.finer("tableup=" + tableUp);
            return new TableAction(key, tableUp);
        } catch (Exception e) {
            log.log(java.util.logging.Level.WARNING, "couldn't map key ks=" + ks, e);
            return null;
        }
    }

    /**
     * True when either this panel or the inner table has focus, since focus normally sits on the
     * table.
     */
    public boolean hasFocus() {
        return super.hasFocus() || table.hasFocus();
    }
}
