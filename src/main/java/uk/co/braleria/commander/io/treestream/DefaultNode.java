package uk.co.braleria.commander.io.treestream;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** a folder node of a TreeStream: a name and child nodes, no content of its own */
public class DefaultNode implements Node {
	private final String name;
	private final List<Node> children = new ArrayList<Node>();

	public DefaultNode(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns the node's own list, so changes made through it change the node.
	 */
	public List<Node> getChildren() {
		return children;
	}

	/**
	 * Linear scan that returns null when no child matches. A null name throws
	 * NullPointerException.
	 */
	public Node getChild(String name) {
		for (Node n : children) {
			if (name.equals(n.getName()))
				return n;
		}
		return null;
	}

	public void addChild(Node child) {
		children.add(child);
	}

	/**
	 * Folder nodes have no content, so getInputStream returns null.
	 */
	public boolean hasInputStream() {
		return false;
	}

	public InputStream getInputStream() throws IOException {
		return null;
	}
}
