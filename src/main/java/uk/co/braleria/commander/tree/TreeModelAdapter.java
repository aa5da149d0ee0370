/*
 * Bridges a Swing TreeModel to CtreeModel for TreeNode trees: structure queries read the TreeNode
 * directly, and model events are passed on to registered ChangeListeners as added, deleted or
 * changed node lists, or as a bare treeChanged. Subclasses still supply the attribute side of
 * CtreeModel: names, values, comparisons and default directions. The Object overloads cast and
 * delegate, so every node passed in must be a TreeNode.
 */
package uk.co.braleria.commander.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;

public abstract class  TreeModelAdapter implements CtreeModel {
    public static final Logger log = Logger.getLogger(TreeModelAdapter.class.getName());
    private List<ChangeListener<TreeNode>> listeners = new ArrayList<ChangeListener<TreeNode>>();
    
    public TreeModelAdapter(TreeModel tm) {
        tm.addTreeModelListener(new TreeModelListener() {

            // Casts each event child to TreeNode; a child of any other type makes the cast throw
            // ClassCastException.
            private List<TreeNode> getNodes(Object[] children) {
                final List<TreeNode> l = new ArrayList<TreeNode>(children.length);
                for (Object o : children) {
                    l.add( (TreeNode) o);
                }
                return l;
            }
            
            public void treeNodesChanged(TreeModelEvent e) {
                // Swing sends null children when the root itself changed, and in that case the
                // nodes on the event's path are reported instead.
                fireNodeChange(ChangeListener.ChangeType.changed, getNodes(e.getChildren() == null ? e.getPath() : e.getChildren()));
            }

            public void treeNodesInserted(TreeModelEvent e) {
                fireNodeChange(ChangeListener.ChangeType.added, getNodes(e.getChildren()));
            }

            public void treeNodesRemoved(TreeModelEvent e) {
                fireNodeChange(ChangeListener.ChangeType.deleted, getNodes(e.getChildren()));
            }

            public void treeStructureChanged(TreeModelEvent e) {
                // Listeners get no node list here, only treeChanged, and must re-read the
                // structure themselves.
                log.fine("structure changed: ignoring");
                fireTreeChanged();
            }});
    }

    public List<TreeNode> getChildren(TreeNode treeNode) {
        // Builds a fresh list on each call, so callers can change it without touching the tree.
        final List<TreeNode> tn = new ArrayList<TreeNode>(treeNode.getChildCount());
        for (int i = 0; i < treeNode.getChildCount(); i++) {
            tn.add(treeNode.getChildAt(i));
        }
        return tn;
    }

    public boolean hasChildren(TreeNode treeNode) {
        return !(treeNode.isLeaf());
    }

    public TreeNode getParent(TreeNode treeNode) {
        return treeNode.getParent();
    }

    private void fireNodeChange(ChangeListener.ChangeType ct, List<TreeNode> nodes) {
        log.fine("nodeschange ct=" + ct + " nodecount=" + nodes.size() + " firing to " + listeners.size() + " listeners");
        // Iterates over a copy so a listener can add or remove listeners during notification
        // without a ConcurrentModificationException.
        for (ChangeListener cl : new ArrayList<ChangeListener>(listeners)) {
            cl.nodesChanged(ct, nodes);
        }
    }
    private void fireTreeChanged() {
        for (ChangeListener cl : new ArrayList<ChangeListener>(listeners)) {
            cl.treeChanged();
        }
    }

    public void addChangeListener(ChangeListener changeListener) {
        listeners.add(changeListener);
    }

    public void removeChangeListener(ChangeListener changeListener) {
        listeners.remove(changeListener);
    }

    /**
     * These overloads implement the erased interface methods called through a raw CtreeModel; each
     * one casts and delegates, and any other node type throws ClassCastException.
     */
    public Object getParent(Object node) {
        return getParent((TreeNode) node);
    }

    public boolean hasChildren(Object node) {
        return hasChildren((TreeNode) node);
    }

    public List getChildren(Object node) {
        return getChildren((TreeNode) node);
    }
}
