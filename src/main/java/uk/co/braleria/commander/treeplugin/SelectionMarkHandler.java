/*
 * Tracks marked nodes beside the tree's own selection and tells listeners whenever either changes.
 * Marks are held as node objects in a set, so membership depends on the nodes' equals and
 * hashCode, and a mark stays with its node rather than its row index. Each table selection change,
 * toggle or clear sends listeners the selected-or-marked rows, leaving out parent and current
 * entries.
 */
package uk.co.braleria.commander.treeplugin;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import uk.co.braleria.commander.tree.CommanderTree;

/**
 * Handle marking files and notify listeners of changes to the selected/marked rows.
 */
public class SelectionMarkHandler<E> {
	public static final Logger log = Logger.getLogger(SelectionMarkHandler.class.getName());
	private CommanderTree ct;

	public SelectionMarkHandler(CommanderTree ct) {
		this.ct = ct;
		ct.addSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				fireSelectionMarkChanged();
			}
		});
	}

    public void clearMarkedAndSelected() {
        // Clearing the selection may already notify listeners through the selection listener;
        // clearMarked then notifies again with the marks gone.
        ct.clearSelection();
        clearMarked();
    }

    private List<SelectionMarkListener> slms = new ArrayList<SelectionMarkListener>();

	public void addSelectionMarkListener(SelectionMarkListener slm) {
		slms.add(slm);
	}

	private void fireSelectionMarkChanged() {
		int[] selectedFiles = getSelectedOrMarked(true, true, false);
		// Iterates over a copy so a listener may add listeners during dispatch without a
		// concurrent modification error.
		for (SelectionMarkListener sml : new ArrayList<SelectionMarkListener>(slms)) {
			sml.selectionMarkChanged(selectedFiles);
		}
	}

	public void mark() {
		int[] rows = ct.getSelectedRows(false, false);
		if (rows.length > 0) {
			List<E> nodes = new ArrayList<E>(rows.length);

			for (int i = 0; i < rows.length; i++) {
				int row = rows[i];
				E vf = (E) ct.getNode(row);
				nodes.add(vf);
				// Toggles each node: one already marked is unmarked, otherwise it is marked.
				if (!marked.remove(vf)) {
					marked.add(vf);
				}
			}

			fireSelectionMarkChanged();
		}
	}

    /**
     * return indices filtered by marked and/or selected flags.
     * @param includeSelected include selected rows
     * @param includeMarkedFiles include marked rows
     * @param includeParents include parent and current entries
     * @return the matching row indices
     */
    public int[] getSelectedOrMarked(boolean includeSelected, boolean includeMarkedFiles, boolean includeParents) {
        int count = ct.getRowCount();
        int[] tmp = new int[count];

        int i = 0;
        // A row matches when it is selected or marked as requested, and it is kept unless it is a
        // parent or current entry while includeParents is false. For example, five rows with rows
        // 1 and 3 matching give [1, 3], copied out of the full-size buffer.
        for (int ro = 0; ro < count; ro++) {
            if ((includeSelected && ct.isSelected(ro) || (includeMarkedFiles && isMarked((E) ct.getNode(ro)))) && (includeParents || (!ct.isParent(ro) && !ct.isCurrent(ro)))) {
                tmp[i++] = ro;
            }
        }
        int[] ret = new int[i];
        System.arraycopy(tmp, 0, ret, 0, i);
        return ret;
    }

	private Set<E> marked = new HashSet<E>();

	public void clearMarked() {
		marked.clear();
		fireSelectionMarkChanged();
	}

	public boolean isMarked(E vf) {
		return marked.contains(vf);
	}

	/**
	 * Single instances, so every caller of the getters shares the same action and its enabled
	 * state.
	 */
	private Action MarkAction = new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
			mark();
		}
	};

	private Action ClearAction = new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
            clearMarkedAndSelected();
		}
	};

	public Action getMarkAction() {
		return MarkAction;
	}

	public Action getClearAction() {
		return ClearAction;
	}

	/**
	 * A listener for marking/selection events.
	 */
	public static interface SelectionMarkListener {
		public void selectionMarkChanged(int[] selectedRows);
	}
}
