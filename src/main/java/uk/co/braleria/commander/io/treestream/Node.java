package uk.co.braleria.commander.io.treestream;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/** represents resource with sub-nodes which can be retrieved via an InputStream
 * A node is not necessarily a file - could be database results, zip entry etc.
 * Can only query
 * */
public interface Node {
	/** name of file (short name not path) */
	public String getName();

	/**
	 * Sub-nodes of this node; each child is itself a Node, so a tree is walked recursively from
	 * any root.
	 */
	public List<Node> getChildren();
	
	/** whether this node has an input stream (files do, folders don't)*/
	public boolean hasInputStream();
	
	/** get content of node */
	public InputStream getInputStream() throws IOException;
}
