package uk.co.braleria.commander.gui;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Saves which nodes of a tree are expanded to an xml file, and expands them again from it.
 * A node is found by the child indices on its path from the root, so the state must be saved
 * again whenever nodes are added, moved or removed.
 */
public class TreeExpansionStateSaver {
	private static final Logger log = Logger.getLogger(TreeExpansionStateSaver.class.getName());

	private final File saveFile;
	private final boolean createParentDirectory;

	/**
	 * @param saveFile file holding the state
	 * @param createParentDirectory create the file's directory when saving if it doesn't exist yet
	 */
	public TreeExpansionStateSaver(File saveFile, boolean createParentDirectory) {
		this.saveFile = saveFile;
		this.createParentDirectory = createParentDirectory;
	}

	public boolean saveFileExists() {
		return saveFile.exists();
	}

	public void saveTreeState(JTree jt) {
		TreeModel model = jt.getModel();
		Object root = model.getRoot();
		Element state = new Element("treestate");
		if (root != null) {
			// Returns null when the root itself isn't expanded, so the loop below also checks for
			// null.
			Enumeration<TreePath> expanded = jt.getExpandedDescendants(new TreePath(root));
			while (expanded != null && expanded.hasMoreElements()) {
				Object[] nodes = expanded.nextElement().getPath();
				StringBuilder sb = new StringBuilder();
				// Each step records the node's index within its parent, and the root is skipped.
				// For example, root, then its third child, then that child's first child gives
				// "2/0".
				for (int i = 1; i < nodes.length; i++) {
					if (i > 1)
						sb.append('/');
					sb.append(model.getIndexOfChild(nodes[i - 1], nodes[i]));
				}
				// A path holding only the root yields an empty string. It is left out because
				// restoring would try to parse that empty string as an index.
				if (sb.length() > 0)
					state.addContent(new Element("expanded").setAttribute("path", sb.toString()));
			}
		}
		try {
			if (createParentDirectory)
				saveFile.getParentFile().mkdirs();
			// The stream is closed in the finally block even when writing fails. The failure is
			// then only logged.
			OutputStream os = new FileOutputStream(saveFile);
			try {
				new XMLOutputter(Format.getPrettyFormat()).output(new Document(state), os);
			} finally {
				os.close();
			}
			log.fine("saved tree state to " + saveFile);
		} catch (IOException e) {
			log.log(Level.WARNING, "couldn't save tree state to " + saveFile, e);
		}
	}

	public void restoreTreeState(JTree jt) throws CannotRestoreStateException {
		Document d;
		try {
			d = new SAXBuilder().build(saveFile);
		} catch (JDOMException e) {
			throw new CannotRestoreStateException(e);
		} catch (IOException e) {
			throw new CannotRestoreStateException(e);
		}
		TreeModel model = jt.getModel();
		for (Object o : d.getRootElement().getChildren("expanded")) {
			Object node = model.getRoot();
			TreePath tp = new TreePath(node);
			// Walks down from the root one index per level. If an index is outside the current
			// child count, the tree has changed since saving, and that path is dropped.
			for (String index : ((Element) o).getAttributeValue("path").split("/")) {
				int i = Integer.parseInt(index);
				if (i < 0 || i >= model.getChildCount(node)) {
					log.fine("saved path no longer in tree: " + index);
					node = null;
					break;
				}
				node = model.getChild(node, i);
				tp = tp.pathByAddingChild(node);
			}
			// A null node means the walk was abandoned, so only complete paths are expanded.
			if (node != null)
				jt.expandPath(tp);
		}
	}

	public static class CannotRestoreStateException extends Exception {
		public CannotRestoreStateException(Throwable cause) {
			super(cause);
		}
	}
}
