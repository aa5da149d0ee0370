package uk.co.braleria.commander.io.treestream;

import java.awt.datatransfer.DataFlavor;
import java.util.List;
import java.util.logging.Logger;

/** represents a tree of streams. 
 * */
public class TreeStream {
	public static final Logger log = Logger.getLogger(TreeStream.class.getName());

	/**
	 * Flavor for passing a TreeStream through drag and drop or the clipboard.
	 */
	public static final DataFlavor DATAFLAVOR=new DataFlavor(TreeStream.class,"Tree of Streams");
	
	private List<? extends Node> roots;
	
	private Object source;
	/** creates a TreeStream of nodes with the specified source. */
	public TreeStream(List<? extends Node> roots,Object source){
		// The list is kept, not copied; caller changes show in getRoots.
		this.roots=roots;
		this.source=source;
	}
	
	/** retrieves the source of the files. If this returns null the source is not known */ 
	public Object getSource(){
		return source;
	}
	
	public List<? extends Node> getRoots(){
		return roots;
	}
	
	public void close(){
		
	}
}
