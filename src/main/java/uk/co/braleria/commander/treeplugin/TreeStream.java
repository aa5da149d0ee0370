package uk.co.braleria.commander.treeplugin;

import java.awt.datatransfer.DataFlavor;
import java.io.InputStream;
import java.util.List;
import java.util.logging.Logger;

/**
 * A tree of streams can be a generic representation of a local ot remote tree.
 */
public class TreeStream {
    public static final Logger log = Logger.getLogger(TreeStream.class.getName());

    private List<Node> roots;

    // like a file in the file system
    public static interface Node {
        /**
         *
         * @return letters of file name not including parent path
         */
        public String getName();

        /**
         *
         * @return child nodes, or null if leaf
         */
        public List<Node> getChildren();

        /**
         *
         * @return stream containing data
         */
        public InputStream getInputStream();
    }

    public TreeStream(List<Node> roots) {
        this.roots = roots;
    }

    /**
     * The list is held and returned exactly as passed in, so changes made through either reference
     * show in both.
     */
    public List<Node> getRoots() {
        return roots;
    }


    // indicates that the tree has been read and can be released
    public void finishedReading() {
    }

    /**
     * Built from a class, so its MIME type is application/x-java-serialized-object and data
     * transferred under it is a TreeStream.
     */
    public final static DataFlavor DATAFLAVOR = new DataFlavor(TreeStream.class, "Tree of Streams");
}
