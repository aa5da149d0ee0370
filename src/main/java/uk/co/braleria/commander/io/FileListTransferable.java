/*
 * Packages a list of files for drag and drop or the clipboard in two flavors. One is the plain
 * file list, returned as given; the other is a TreeStream of FileNode roots tagged with the source
 * object. The TreeStream is built on first request and reused after that.
 */
package uk.co.braleria.commander.io;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.util.List;
import java.util.logging.Logger;

import uk.co.braleria.commander.io.treestream.Node;
import uk.co.braleria.commander.io.treestream.TreeStream;

public class FileListTransferable implements Transferable {
    public static final Logger log = Logger.getLogger(FileListTransferable.class.getName());

    /**
     * Order matters: the tree stream flavor is offered first and the standard file list second.
     */
    public static final DataFlavor[] FLAVORS = {TreeStream.DATAFLAVOR, DataFlavor.javaFileListFlavor};

    private final List<File> sel;

    private final Object source;
    private TreeStream ts;

    List<File> dragFilesList;

    public FileListTransferable(List<File> files, Object source) {
        sel = files;
        this.source = source;
    }

    public DataFlavor[] getTransferDataFlavors() {
        return FLAVORS;
    }

    /**
     * Matches by DataFlavor.match against both entries of FLAVORS.
     */
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        for (DataFlavor f : FLAVORS) {
            if (f.match(flavor)) {
                return true;
            }
        }
        return false;
    }

    public Object getTransferData(DataFlavor flavor)
            throws UnsupportedFlavorException {
        if (DataFlavor.javaFileListFlavor.match(flavor)) {
            return sel;
        } else if (TreeStream.DATAFLAVOR.match(flavor)) {
            // Built once; later requests for this flavor return the same stream object.
            if (ts == null) {
                List<Node> roots = FileNode.getFileNodes(sel.toArray(new File[sel.size()]));
                ts = new TreeStream(roots, source);
            }
            return ts;
        }
        throw new UnsupportedFlavorException(flavor);
    }

    public int getFileCount() {
        return sel.size();
    }
}
