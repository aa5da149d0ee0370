/*
 * Adapts a File to the tree stream Node type. A directory exposes its entries as child nodes,
 * listed afresh on each call, and a regular file exposes its contents as an input stream.
 */
package uk.co.braleria.commander.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import uk.co.braleria.commander.io.treestream.Node;

public class FileNode implements Node {

    private File f;

    public FileNode(File f) {
        this.f = f;
    }

    public String getName() {
        return f.getName();
    }

    public List<Node> getChildren() {
        // Anything that is not a directory, including a missing path, has no children.
        if (!f.isDirectory()) {
            return Collections.emptyList();
        }
        File[] children = f.listFiles();
        return getFileNodes(children);
    }

    /**
     * Creates one node per array entry, in array order.
     */
    public static List<Node> getFileNodes(File[] children) {
        List<Node> l = new ArrayList<Node>(children.length);
        for (File f : children) {
            l.add(new FileNode(f));
        }
        return l;
    }

    /**
     * True only for regular files, so getInputStream refuses directories and missing paths.
     */
    public boolean hasInputStream() {
        return f.isFile();
    }

    public InputStream getInputStream() throws IOException {
        if (!hasInputStream()) {
            throw new IOException("cannot get data from file=" + f);
        }
        return new FileInputStream(f);
    }

    public String toString() {
        return "FileNode hasIs=" + hasInputStream() + " name=" + getName();
    }

    public File getFile() {
        return f;
    }

}
