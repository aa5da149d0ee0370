/*
 * Presents a Vfile directory tree to the tree view as five columns (mark, name, size, date and
 * extension), with a value, a comparison and a default sort direction for each. getChildren
 * records the directory being listed and caches its children. Change events from the plugin's
 * event manager then update that cached list, for that directory only, and are passed on to the
 * model's change listeners; marks and selection are cleared afterwards. Events are ignored until
 * getChildren has been called.
 */
package uk.co.braleria.commander.treeplugin.file;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import uk.co.braleria.commander.NameComparator;
import uk.co.braleria.commander.gui.WeakListener;
import uk.co.braleria.commander.tree.CtreeModel;
import uk.co.braleria.commander.tree.SortDirection;

/**
 * Model for file tree, a vfile tree that can be displayed.
 */
public class FileModel implements CtreeModel, FileEventManager.FileEventListener {
	private List<Vfile> children;
	private Vfile parent;
	protected FileTreePlugin fileTreePlugin;
	/**
	 * Column indexes used by every attribute switch; EXT also serves as the fallback for any other
	 * index.
	 */
	protected static final int MARK = 0, NAME = 1, SIZE = 2, DATE = 3, EXT = 4;
	private NameComparator nc = new NameComparator();
	/** listeners notified when the tree model changes - ie when a vfile changes in the visited dir */
	private List<ChangeListener<Vfile>> changeListeners = new ArrayList<ChangeListener<Vfile>>();

	public FileModel() {
	}

	public FileModel(FileTreePlugin fileTreePlugin) {
		setFileTreePlugin(fileTreePlugin);
	}

	public void setFileTreePlugin(FileTreePlugin fileTreePlugin) {
		this.fileTreePlugin = fileTreePlugin;
		// The event manager is given the proxy from WeakListener rather than this model. When
		// onNullObserver is called, that proxy is removed from the plugin's manager.
		WeakListener wl = new WeakListener(this, FileEventManager.FileEventListener.class) {
			public Object onNullObserver() {
				fileTreePlugin.fem.removeListener((FileEventManager.FileEventListener) getProxy());
				return null;
			}
		};
		fileTreePlugin.fem.addListener((FileEventManager.FileEventListener) wl.getProxy());
	}

	public void filesChanged(FilesChangedEvent fe) {
		log.finer("filesChanged fe");
		// parent is the directory most recently passed to getChildren.
		Vfile directory = parent;
		if (directory == null) {
			log.fine("ignoring event as directory==null");
			return;
		}
		File directoire = directory.getFile();
		List<File> del = fe.getDeleted(directoire);
		List<File> added = fe.getAdded(directoire);
		List<File> changed = fe.getChanged(directoire);
		int changeCount = del.size() + added.size() + changed.size();
		log.fine("dir=" + directory + " changeCount=" + changeCount);
		List<Vfile> vfd = Vfile.getVfiles(del);
		List<Vfile> vfa = Vfile.getVfiles(added);
		List<Vfile> vfc = Vfile.getVfiles(changed);
		if (changeCount > 0) {
			/* update the children list from the deleted, added and changed files, and fire a change
			 event for each kind of change */
			if (children != null) {
				// A HashSet does not keep the listing order, so the rebuilt children list comes
				// back in hash order rather than the order listFiles gave.
				Set curr = new HashSet(children); // set for fast removes
				// remove/add/update the changed list
				curr.removeAll(vfd);
				curr.addAll(vfa);
				// Removing and then re-adding the changed files swaps in the new Vfile objects,
				// because addAll alone keeps an equal element that is already present.
				curr.removeAll(vfc);
				curr.addAll(vfc);
				log.fine("children prevlen=" + children.size() + " afterlen=" + curr.size());
				children = new ArrayList<Vfile>(curr); // back to list
			}
			if (del.size() > 0) {
				fireNodesChanged(ChangeListener.ChangeType.deleted, vfd);
			}
			if (added.size() > 0) {
				log.fine("firing nodesadded message addedsize=" + added.size());
				fireNodesChanged(ChangeListener.ChangeType.added, vfa);
			}
			if (changed.size() > 0) {
				fireNodesChanged(ChangeListener.ChangeType.changed, vfc);
			}
			// Runs after any change, so marks and selection are lost even for entries the change
			// did not touch.
			fileTreePlugin.smh.clearMarkedAndSelected();
		}
	}

	public List<Vfile> getChildren(Vfile vfile) {
		// Side effect: this directory becomes the one whose events filesChanged applies.
		parent = vfile;
		if (vfile == null) {
			// A null directory lists as an empty, immutable list.
			children = Collections.emptyList();
		} else {
			Vfile vfiles[] = vfile.listFiles();
			// listFiles() returns null for unreadable or removed directories
			if (vfiles == null) {
				vfiles = new Vfile[0];
			}
			children = new ArrayList<Vfile>(vfiles.length);
			for (Vfile vf : vfiles) {
				children.add(vf);
			}
		}
		return children;
	}

	/**
	 * @param vfile pre-condition. this has to be a true-vfile object that we know exists on the vfilesystem.
	 */
	public boolean hasChildren(Vfile vfile) {
		// Directories count as expandable even when empty; nothing is listed here.
		return vfile.isDirectory();
	}

	public Vfile getParent(Vfile vfile) {
		return vfile.getParentFile();
	}

	public int getAttributeCount() {
		return 5;
	}

	public String getAttributeName(int index) {
		switch (index) {
			case MARK:
				return "";
			case NAME:
				return "Name";
			case SIZE:
				return "Size";
			case DATE:
				return "Date";
			case EXT:
			default:
				return "Ext";
		}
	}

	public Object getAttributeValue(final Vfile vfile, int attribute) {
		switch (attribute) {
			case MARK:
				// Boxed to Boolean, just as SIZE and DATE are boxed to Long.
				return fileTreePlugin.smh.isMarked(vfile);
			case NAME:
				return vfile.getName();
			case SIZE:
				return vfile.length();
			case DATE:
				return vfile.lastModified();
			case EXT:
			default:
				return vfile.getExtension();
		}
	}

	public boolean isComparable(int attribute) {
		return true;
	}

	/**
	 * Compares explicitly rather than subtracting, because casting a long difference to int can
	 * lose its sign. For example, 0 and 4294967296 differ by 2^32, whose low 32 bits are 0, so
	 * subtraction would call them equal.
	 */
	private int compare(long l1, long l2) {
		return l1 < l2 ? -1 : (l1 == l2 ? 0 : 1);
	}

	/**
	 * false sorts before true, so with the descending default, marked files come first.
	 */
	private int compare(boolean b1, boolean b2) {
		if (b1) {
			return b2 ? 0 : 1;
		} else {
			return b2 ? -1 : 0;
		}
	}

	/**
	 * null sorts before any string.
	 */
	private int compare(String b1, String b2) {
		if (b1 == null) {
			return b2 != null ? -1 : 0;
		}
		if (b2 == null) {
			return 1;
		}
		return b1.compareTo(b2);
	}

	public int compare(Vfile vfile, Vfile vfile1, int attribute) {
		int i;
		switch (attribute) {
			case MARK:
				i = compare(fileTreePlugin.smh.isMarked(vfile), fileTreePlugin.smh.isMarked(vfile1));
				break;
			case NAME:
				// Names use NameComparator; the other columns use the private helpers above.
				i = nc.compare(vfile.getName(), vfile1.getName());
				break;
			case SIZE:
				i = compare(vfile.length(), vfile1.length());
				break;
			case DATE:
				i = compare(vfile.lastModified(), vfile1.lastModified());
				break;
			case EXT:
			default:
				i = compare(vfile.getExtension(), vfile1.getExtension());
				break;
		}
		return i;
	}

	public SortDirection getDefaultSortDirection(int attribute) {
		switch (attribute) {
			case MARK:
				return SortDirection.descending;
			case NAME:
				return SortDirection.ascending;
			case SIZE:
				return SortDirection.descending;
			case DATE:
				return SortDirection.descending;
			case EXT:
			default:
				return SortDirection.ascending;
		}
	}

	public void addChangeListener(ChangeListener changeListener) {
		changeListeners.add(changeListener);
	}

	public void removeChangeListener(ChangeListener changeListener) {
		changeListeners.remove(changeListener);
	}

	protected void fireNodesChanged(ChangeListener.ChangeType ct, List<Vfile> nodes) {
		for (ChangeListener cl : changeListeners) {
			cl.nodesChanged(ct, nodes);
		}
	}

	/**
	 * These Object overloads cast to Vfile, so any other node type throws ClassCastException.
	 */
	public int compare(Object node, Object other, int attribute) {
		return compare((Vfile) node, (Vfile) other, attribute);
	}

	public Object getAttributeValue(Object node, int attribute) {
		return getAttributeValue((Vfile) node, attribute);
	}

	public Object getParent(Object node) {
		return getParent((Vfile) node);
	}

	public boolean hasChildren(Object node) {
		return hasChildren((Vfile) node);
	}

	public List getChildren(Object node) {
		return getChildren((Vfile) node);
	}
}
