/*
 * An abstract Swing table model that keeps one parent element and a row per child, each child
 * wrapped in a Node carrying a mark flag. setDir replaces every row and fires a full data change.
 * The marking methods flip flags and fire a single update spanning the lowest to highest changed
 * row. Subclasses supply columns and cell values.
 */
package uk.co.braleria.commander.gui.ctable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.table.AbstractTableModel;

public abstract class MarkableTableModel<E> extends AbstractTableModel {
	public static final Logger log = Logger.getLogger(MarkableTableModel.class.getName());
	protected E dir;
	protected List<Node> children = Collections.emptyList();

	public void setDir(E dir, List<E> children) {
		// Fresh Nodes are built, so all marks are cleared whenever the rows are replaced.
		this.children = new ArrayList<Node>(children.size());
		for (E zn : children) {
			this.children.add(new Node(zn));
		}
		this.dir = dir;
		log.finer("set children len=" + this.children.size());
		fireTableDataChanged();
	}
	public boolean isMarked(int modelRow) {
		return children.get(modelRow).isMarked();
	}
	public void toggleMarked(int... modelRows) {
		// Example: rows 7, 2 and 5 fire one update for rows 2 to 7, which also covers the
		// unchanged rows 3, 4 and 6. Passing no rows fires nothing, and a row listed twice is
		// flipped back.
		int lo = -1, hi = -1;
		for(int ro : modelRows){
			Node node = children.get(ro);
			node.setMarked(!node.isMarked());
			if(lo == -1 || ro < lo){
				lo = ro;
			}
			if(hi == -1 || ro > hi){
				hi = ro;
			}
		}
		if(lo == -1 || hi == -1){
			return;
		}
		log.fine("fireTableRowsUpdated lo=" + lo + " hi=" + hi);
		fireTableRowsUpdated(lo, hi);
	}
	public void clearMarked() {
		// Only rows that were marked widen the range; if none were marked, no event is fired.
		int lo = -1, hi = -1, ro=0;
		for(Node node : children){
			if(node.isMarked()) {
				node.setMarked(false);
				if(lo == -1 || ro < lo){
					lo = ro;
				}
				if(hi == -1 || ro > hi){
					hi = ro;
				}
			}
			ro++;
		}
		if(lo == -1 || hi == -1){
			return;
		}
		log.fine("fireTableRowsUpdated lo=" + lo + " hi=" + hi);
		fireTableRowsUpdated(lo, hi);
	}
	public int getRowCount() {
		return children.size();
	}
	public E getElement(int modelIndex){
		return children.get(modelIndex).getElement();
	}
	public int indexOf(E f) {
		int i = 0;
		for (Node n : children) {
			// Returns the first element equal to f, or -1 if there is none; f must be non-null.
			if (f.equals(n.getElement())) {
				return i;
			}
			i++;
		}
		return -1;
	}
	public E getDirectory() {
		return dir;
	}

	protected final class Node {
		private E element;
		private boolean marked;

		public Node(E vf) {
			element = vf;
		}

		public E getElement() {
			return element;
		}

		public void setElement(E vf) {
			element = vf;
		}

		public boolean isMarked() {
			return marked;
		}

		public void setMarked(boolean marked) {
			this.marked = marked;
		}
	}

	
}
