/*
 * Orders tree nodes for display: optionally nodes with children before leaves, then by a chain of
 * attribute keys in compares, each with its own direction, then by a default key (attribute 0 at
 * construction) when every key ties. The model does the actual comparing for each attribute index.
 * Nodes that still tie but are not equal are split by hash code. The key chain is mutable state
 * that the add, set, remove, reset and direction methods edit between sorts.
 */
package uk.co.braleria.commander.tree;

import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

public class NodeComparator implements Comparator , Cloneable {
    Logger log = Logger.getLogger(NodeComparator.class.getName());
    
	private final CtreeModel model;

	public NodeComparator(CtreeModel model) {
		this.model = model;
		// The model must report attribute 0 as comparable, or the Compare constructor throws and
		// no comparator can be built.
		defaultCompare = new Compare(DEFAULT_COMPARETYPE, model.getDefaultSortDirection(DEFAULT_COMPARETYPE));
	}
	
	/**
	 * Object.clone copies fields shallowly, so a clone shares the original's compares list and
	 * Compare objects.
	 */
	protected Object clone()
	throws CloneNotSupportedException {
	    return super.clone();
	}
	
	/**
	 * Returns the chain position of the first key on this attribute, or -1 if there is none; for
	 * example, keys on attributes [2, 0] with comparisonColumn 0 give 1.
	 */
	public int getIndex(int comparisonColumn) {
		int i = 0;
		for (Compare c : compares) {
			if (c.ct == comparisonColumn) return i;
			i++;
		}
		return -1;
	}

	/**
	 * index is a position in the chain, as returned by getIndex, not an attribute; -1 makes the
	 * list lookup throw.
	 */
	public boolean isForwardDirection(int index) {
		return compares.get(index).direction ==  SortDirection.ascending;
	}
    
	public boolean gtOne() {
		return compares.size()>1;
	}
    
	/**
	 * Removes every key on the attribute, not just the first, because addCompare allows
	 * duplicates.
	 */
	public void removeFromCompare(int ct) {
		Iterator iterator = compares.iterator();
		while (iterator.hasNext()) {
			Compare c = (Compare) iterator.next();
			if (c.ct == ct) {
				iterator.remove();
			}
		}
	}
	
	private class Compare {
		private int ct;
		private SortDirection direction;

		public Compare(int ct, SortDirection direction) {
			// Rejecting attributes the model cannot compare here means every key in the chain, and
			// the default key too, is one the model can compare.
			if (!model.isComparable(ct))
				throw new IllegalArgumentException("model says attribute=" + ct + " is not comparable! and yet we are trying to build a comparator for it!");

			this.ct = ct;
			this.direction = direction;
		}
		
		public int getCt() {
			return ct;
		}
		
		public SortDirection getDirection() {
			return direction;
		}
        
		public String toString() {
			return "ct=" + ct + " " + (direction == SortDirection.ascending ? "asc" : "desc");
		}
	}
	
	/**
	 * Returns the live list, so any edit a caller makes changes the sort order directly.
	 */
	public List<Compare> getCompares() {
		return compares;
	}

	LinkedList<Compare> compares = new LinkedList<Compare>();
	Compare defaultCompare;
	public void addCompare(int ct) {
	    addCompare(ct, model.getDefaultSortDirection(ct));
	}



	public String toString() {
		return "compares=" + compares;
	}
	
	/**
	 * Replaces the whole chain with a single key in the model's default direction for that
	 * attribute.
	 */
	public void setCompare(int ct) {
		compares.clear();
		addCompare(ct);
	}

	public void addCompare(int ct, SortDirection direction) {
		compares.add( new Compare(ct, direction));
	}
	
	public void reset() {
		compares.clear();
	}
	
	private static final int DEFAULT_COMPARETYPE = 0;
    
	/**
	 * Changes every key on that attribute; the default key is left as it is.
	 */
	public void setDirection(int ct, SortDirection newDirection) {
		for (Compare c : compares) {
			if (c.ct == ct)
				c.direction = newDirection;
		}		
	}
	
	/**
	 * Flips each matching key; the throwing branch is reached only by a null direction, such as
	 * one passed to addCompare.
	 */
	public void toggleDirection(int ct) {
		for (Compare c : compares) {
			if (c.ct == ct) {

				if (c.direction == SortDirection.ascending) {
					c.direction = SortDirection.descending;
				} else if (c.direction == SortDirection.descending) {
					c.direction = SortDirection.ascending;

				} else
					throw new IllegalArgumentException("cannot reverse sort direction as do not recognise dir=" + c.direction);
			}
		}
	}
	
	/**
	 * Returns the first non-zero key result, negated for descending keys; for example, keys [size
	 * ascending, name descending] with equal sizes and names comparing 3 give -3. If every key
	 * ties, the default key decides, also in its own direction.
	 */
	private int compareLikeTypes(Object f1, Object f2) {
		for (Compare c : compares) {
			int i = compare(c, f1, f2);
			if (i != 0) {
				return (c.direction == SortDirection.ascending ? i : -i);
			}
		}
		int i = compare(defaultCompare, f1, f2);
		return (defaultCompare.direction == SortDirection.ascending ? i : -i);
	}
	
	public void setDefaultCompare(int attribute, SortDirection direction) {
		defaultCompare = new Compare(attribute, direction);
	}

	private int compare(Compare c, Object f1, Object f2) {
		return model.compare(f1, f2, c.ct);
	}
	
	private boolean directoriesFirst = true;

	public void setDirectoriesFirst(boolean directoriesFirst) {
		this.directoriesFirst = directoriesFirst;
	}
	
	public int compare(Object node1, Object node2) {
		int i;
		// With directoriesFirst on, a node with children sorts before a leaf whatever the keys
		// say, and two nodes of the same kind go on to the key chain; with it off, every pair goes
		// straight to the chain.
		if (directoriesFirst && model.hasChildren(node1)) {
			if (!model.hasChildren(node2)) return -1;
			// both dirs
			i = compareLikeTypes(node1, node2);
		} else {
			if (directoriesFirst && model.hasChildren(node2)) return 1;
			i = compareLikeTypes(node1, node2);
		}
		// Stops a sorted set from dropping distinct nodes that tie on every key; the hash split
		// can still return 0 when the two hash codes are equal.
		if (i == 0 && !node1.equals(node2)) {
			i = Integer.compare(node1.hashCode(), node2.hashCode());
			log.warning("identically ordered nodes for which equals returns false! f1=" + node1 + " f2=" + node2 + " splitting on hashcode ret=" + i);
		}
		return i;
	}
}
