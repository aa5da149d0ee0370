/*
 * Packages a list of files as a data-transfer payload that keeps their folder layout relative to
 * one another. The constructor finds the files' common ancestor and builds a tree of DefaultNode
 * directory nodes under a root named after that ancestor. It hangs a FileNode for each file at its
 * relative path, then wraps the single root in a TreeStream. The Transferable methods offer only
 * TreeStream's flavor and hand back that one prebuilt stream on every request, so all the work
 * happens at construction.
 */
package uk.co.braleria.commander.io;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import uk.co.braleria.commander.io.treestream.DefaultNode;
import uk.co.braleria.commander.io.treestream.Node;
import uk.co.braleria.commander.io.treestream.TreeStream;

/**
 * Transferable implementation for file copy with directory structure retained.
 * 
 */
public class StructuredFileListTransferable implements Transferable {

    /**
     * Public so other classes can log under this class's name; also the only flavor list the
     * transferable advertises.
     */
    public static final Logger log = Logger.getLogger(StructuredFileListTransferable.class.getName());
    public static final DataFlavor[] FLAVORS = {
        TreeStream.DATAFLAVOR
    };
    private TreeStream ts;
    List<File> dragFilesList;

    public StructuredFileListTransferable(List<File> files, Object source) throws CannotFindCommonAncestorException,
        IOException {
        File root;
        try {
            // A null ancestor and an IOException from the lookup both surface as
            // CannotFindCommonAncestorException, so callers see one failure type; the IOException
            // is logged first.
            root = FileUtils.getInstance().findCommonAncestor(files);
            if (root == null) {
                throw new CannotFindCommonAncestorException(files);
            }
        } catch (IOException e) {
            log.log(Level.WARNING, "exception", e);
            throw new CannotFindCommonAncestorException(files);
        }
        DefaultNode rootNode = new DefaultNode(root.getName());

        // strip the file paths..
        String rootPath = root.getCanonicalPath();
        for (File f : files) {

            String pathFromRoot = f.getCanonicalPath().substring(rootPath.length());
            log.finer("root=" + rootPath + " path=" + pathFromRoot);
            // Drops the file's own name, so /b/c.txt becomes /b/, and the two checks below trim it
            // to b.
            String pathOnly = pathFromRoot.substring(0, pathFromRoot.length() - f.getName().length());
            log.finer("path=" + pathOnly);
            if (pathOnly.startsWith(File.separator)) {
                pathOnly = pathOnly.substring(1);
            }
            if (pathOnly.endsWith(File.separator)) {
                pathOnly = pathOnly.substring(0, pathOnly.length() - 1);
            }
            log.finer("path=" + pathOnly);

            String[] path = FileUtils.getInstance().splitPath(pathOnly);
            // now walk the tree..
            DefaultNode node = rootNode;
            // Walks one tree level per folder name, reusing an existing child so that files
            // sharing a folder end up under one node, and creating the node when absent.
            for (String dir : path) {
                Node child = node.getChild(dir);
                if (child != null) {
                    // A same-named child that is not a DefaultNode, such as a FileNode already
                    // added for a file, cannot hold children, so the whole build fails.
                    if (!(child instanceof DefaultNode)) {
                        log.warning("path=" + path + " dir=" + dir + " files=" + files);
                        throw new IOException("Invalid directory structure!");
                    }
                }
                DefaultNode n = (DefaultNode) child;
                if (n == null) {
                    n = new DefaultNode(dir);
                    node.addChild(n);
                }
                node = n;
            }
            // Each file becomes a leaf under the deepest folder node reached by the walk.
            node.addChild(new FileNode(f));
        }

        // create the stream
        List<? extends Node> roots = Collections.singletonList(rootNode);
        // The source object travels inside the stream so a receiver can tell where the drop came
        // from.
        ts = new TreeStream(roots, source);
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return FLAVORS;
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        for (DataFlavor f : FLAVORS) {
            if (f.match(flavor)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        // Only the TreeStream flavor is served, and the same stream instance is returned each
        // time.
        if (TreeStream.DATAFLAVOR.match(flavor)) {
            return ts;
        }
        throw new UnsupportedFlavorException(flavor);
    }
}
