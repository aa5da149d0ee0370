package uk.co.braleria.commander.tree;

import java.util.List;
import java.util.logging.Logger;

/**
 * N is the node type; attribute indexes run from 0 to getAttributeCount() minus 1.
 */
public interface CtreeModel<N> {
    /**
     * Interface fields are implicitly public static final, so every implementation shares this one
     * logger.
     */
    final Logger log = Logger.getLogger(CtreeModel.class.getName());

    public static interface ChangeListener<N> {
        
        public enum ChangeType {
            added, deleted, changed
        };
        
        /** used to obtain detail about where child nodes have been put */
        public void nodesChanged(ChangeType ct, List<N> nodes);
        
        /** used to obtain detail about how the tree structure has changed - 
         * that is the question was what changed under this tree that no one
         * was told about ? (easy for tree to listen to change of children in 
         * filesystem tree - not so for finding changes of children after
         * the node has been moved) */
        public void treeChanged();
    }
    
    public List<N> getChildren(N node);

    public boolean hasChildren(N node);

    public N getParent(N node);

    
    public int getAttributeCount();

    public String getAttributeName(int index);

    /** should be meaningful object such as the actual date or the numeric
     * filesize rather than any string representation */
    public Object getAttributeValue(N node, int attribute);

    /**
     * Tells callers whether compare gives a meaningful order for this attribute.
     */
    public boolean isComparable(int attribute);

    /** compares the v1 argument to the v2 argument and returns
     * a negative integer, zero, or a positive integer as the first 
     * argument is less than, equal to, or greater than the second.*/
    public int compare(N v1, N v2, int attribute);

    /**
     * Direction to apply when sorting on this attribute, unless another is chosen.
     */
    public SortDirection getDefaultSortDirection(int attribute);
    
    public void addChangeListener(ChangeListener<N> changeListener);
    public void removeChangeListener(ChangeListener<N> changeListener);
}
