/*
 * File operations: recursive delete, move and copy that report each item through DeleteProgress or
 * CopyProgress, and channel-based file copying. It also opens tar archives, choosing gzip or bzip2
 * compression by suffix, filters file lists and provides a per-user temporary area. Moves try a
 * rename first and fall back to copy-then-delete. The deepest directory shared by a set of paths
 * is found by a private helper that builds a tree of canonical path elements.
 */
package uk.co.braleria.commander.io;

import com.ice.tar.TarOutputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.tools.bzip2.CBZip2InputStream;
import org.apache.tools.bzip2.CBZip2OutputStream;

public class FileUtils {
    public static final Logger log = Logger.getLogger(FileUtils.class.getName());
    private static FileUtils instance;

    /**
     * The instance is created on the first call.
     */
    public static FileUtils getInstance() {
        if (instance == null) {
            instance = new FileUtils();
        }
        return instance;
    }

    /**
     * Depth-first: children are deleted before their directory, because a directory must be empty
     * before delete succeeds. Each success or failure is reported to pd; with no pd, failures are
     * only logged. A failed child does not stop the walk, but its parent's delete then fails too.
     */
    public void deleteRecursive(File f, DeleteProgress pd) {
        if (f.isDirectory()) {
            log.finer("delete dir=" + f + ", recursing to children");
            File[] kids = f.listFiles();
            // null if the directory can't be listed: then it can't be deleted either
            for (File k : kids == null ? new File[0] : kids) {
                log.finer("delete child=" + k);
                deleteRecursive(k, pd);
            }
        }
        if (f.delete()) {
            if (pd != null) {
                pd.deleted(f);
            }
        } else {
            if (pd == null) {
                log.fine("aborting as failure to delete f=" + f);
            } else {
                pd.failedToDelete(f);
            }
        }
    }

    /**
     * The moved item keeps its name inside destinationDir.
     */
    public boolean moveToDirRecursive(File f, File destinationDir) {
        return moveRecursive(f, new File(destinationDir, f.getName()));
    }

    public boolean moveRecursive(File f, File newFile) {
        return f.isDirectory() ? moveDirectoryRecursive(f, newFile) : moveFile(f, newFile);
    }

    /**
     * Returns true only if the rename works or, after every child has been moved, the emptied
     * source can be deleted. Child results count only through that final delete: any child left
     * behind keeps the source non-empty, so the delete fails.
     */
    public boolean moveDirectoryRecursive(File f, File newFile) {
        // a plain rename is enough when it succeeds; otherwise move child by child
        if (f.renameTo(newFile)) {
            return true;
        }
        // An existing target directory is merged into rather than replaced.
        if (!newFile.exists()) {
            if (!newFile.mkdirs()) {
                log.finer("couldn't create dir=" + newFile);
                return false;
            }
        }
        File[] kids = f.listFiles();
        // null if the directory can't be listed: then it can't be deleted either
        for (File k : kids == null ? new File[0] : kids) {
            log.finer("move child=" + k);
            File newChild = new File(newFile, k.getName());
            if (k.isDirectory()) {
                moveDirectoryRecursive(k, newChild);
            } else {
                moveFile(k, newChild);
            }
        }
        return f.delete();
    }

    /**
     * If the rename fails, for example across file systems, the file is copied and the source
     * deleted. Returns false on a copy error, or when the source can't be deleted after a
     * successful copy.
     */
    public boolean moveFile(File f, File newFile) {
        if (f.renameTo(newFile)) {
            return true;
        }
        try {
            copyTo(f, newFile);
            return f.delete();
        } catch (IOException e) {
            log.log(Level.FINER, "exception", e);
            return false;
        }
    }

    /**
     * The copy keeps the source's name inside destinationDir.
     */
    public void copyToDirRecursive(File f, File destinationDir, CopyProgress cp) {
        copyRecursive(f, new File(destinationDir, f.getName()), cp);
    }

    /**
     * For a directory, the report order depends on whether the target existed: a new one is
     * reported before its children, an existing one after them with destExisted true. Files go
     * through copyTo, which overwrites any existing target, and are reported as copied or as
     * failed with the exception. No exception escapes to the caller, and cp must not be null.
     */
    public void copyRecursive(File f, File newFile, CopyProgress cp) {

        boolean newFileExists = newFile.exists();

        if (f.isDirectory()) {
            if (!newFileExists)
                if (!newFile.mkdirs()) {
                    cp.failedToCopy(f, newFile);
                    return;
                } else {
                    cp.copied(f, newFile, false);
                }
            log.finer("copy dir=" + f + ", recursing to children");
            File[] kids = f.listFiles();
            // An unreadable directory is reported as one failure, and its contents are skipped.
            if (kids == null) {
                cp.failedToCopy(f, newFile);
                return;
            }
            for (File k : kids) {
                log.finer("copy child=" + k);
                copyToDirRecursive(k, newFile, cp);
            }
            if (newFileExists) {
                cp.copied(f,newFile,newFileExists);
            }
        } else {
            try {
                copyTo(f, newFile);
                cp.copied(f,newFile, newFileExists);
            } catch (IOException e) {
                cp.failedToCopy(f,newFile, e);
            }
        }
    }


    /**
     * Copies the bytes through NIO channels, creating destFile or truncating it if it exists. Both
     * channels are closed even when the copy throws.
     */
    public void copyTo(File sourceFile, File destFile) throws IOException {
        log.fine("copyfile src=" + sourceFile + " dest=" + destFile);
        FileChannel srcChannel = new FileInputStream(sourceFile).getChannel();
        try {
            FileChannel dstChannel = new FileOutputStream(destFile).getChannel();
            try {
                // one call may copy less than asked (it stops at a write error): go on until all is copied
                long size = srcChannel.size(), pos = 0, n;
                while (pos < size && (n = dstChannel.transferFrom(srcChannel, pos, size - pos)) > 0) {
                    pos += n;
                }
            } finally {
                dstChannel.close();
            }
        } finally {
            srcChannel.close();
        }
    }

    /**
     * Keeps, in input order, the files whose direct parent equals parent. File.equals compares
     * paths without normalizing them, so a file given as "/a/./b/c" does not count as a child of
     * "/a/b".
     */
    public List<File> findFilesWithThisParent(List<File> l, File parent) {
        List<File> subList = new ArrayList<File>();
        for (File f : l) {
            boolean b = parent.equals(f.getParentFile());
            if (log.isLoggable(Level.FINEST)) {
                log.finest("parent=" + parent + " f=" + f + " ispar=" + b);
            }
            if (b) {
                subList.add(f);
            }
        }
        return subList;
    }

    /**
     * The layer is chosen by suffix: .tgz or .tar.gz gets gzip, .tar.bz2 gets bzip2, and anything
     * else, including .tar.lzma, is written uncompressed. On an exception, the stream opened so
     * far is closed before rethrowing. On success, the caller owns the returned stream and must
     * close it.
     */
    public TarOutputStream getTarOutputStream(File tarFile) throws IOException {
        OutputStream fos = new FileOutputStream(tarFile);
        try {
            if (FileRecognizer.getInstance().isGzippedTarFile(tarFile)) {
                fos = new GZIPOutputStream(fos);
            } else if (FileRecognizer.getInstance().isBzip2edTarFile(tarFile)) {
                // bzip2 magic header, which CBZip2OutputStream does not write itself
                fos.write(new byte[] {'B', 'Z'});
                fos = new CBZip2OutputStream(fos);
            }
            return new TarOutputStream(fos);
        } catch (IOException e) {
            fos.close();
            throw e;
        } catch (RuntimeException e) {
            fos.close();
            throw e;
        }
    }

    /**
     * Mirrors getTarOutputStream: the file is buffered, then decompressed by suffix. The returned
     * stream yields raw tar data, and the caller must close it.
     */
    public InputStream getTarInputStream(File tarFile) throws IOException {
        InputStream in = new BufferedInputStream(new FileInputStream(tarFile));
        try {
            if (FileRecognizer.getInstance().isGzippedTarFile(tarFile)) {
                in = new GZIPInputStream(in);
            } else if (FileRecognizer.getInstance().isBzip2edTarFile(tarFile)) {
                // skip the two bzip2 magic bytes before handing over the stream
                StringBuilder sb = new StringBuilder();
                // The two bytes are read and logged in hex, whatever their values, before
                // decompression starts.
                for (int i = 0; i < 2; i++) {
                    sb.append(Integer.toHexString(in.read())).append(' ');
                }
                log.fine("manged bytes: " + sb.toString());
                in = new CBZip2InputStream(in);
            }
            return in;
        } catch (IOException e) {
            in.close();
            throw e;
        } catch (RuntimeException e) {
            in.close();
            throw e;
        }
    }

    /**
     * Removes entries in place through the iterator, so files must support removal. Entries that
     * are neither a file nor a directory, such as missing paths, always stay.
     */
    public void weed(List<File> files, boolean includeDirectories, boolean includeFiles) {
        for (Iterator<File> iterator = files.iterator(); iterator.hasNext(); ) {
            File file =  iterator.next();
            if (!includeDirectories && file.isDirectory()) {
                iterator.remove();
            }
            if (!includeFiles && file.isFile()) {
                iterator.remove();
            }
        }
    }

    /**
     * Per-user folder inside the system temp directory; nothing here creates it.
     */
    private static final File tempRoot = new File(System.getProperty("java.io.tmpdir"), "commanderbond_tempdata_" + System.getProperty("user.name"));
    public static File tempDir() {
        return tempRoot;
    }

    public static File defaultTrashDir() {
        return new File(tempRoot, "Trash");
    }


    /**
     * Splits on the platform separator. For example, "/a/b" on Unix gives ["", "a", "b"]: a
     * leading separator yields an empty first element.
     */
    public String[] splitPath(String filePath) {
        String separator = File.separator;
        if ("\\".equals(separator)) {
            // this means windows; the separator must be escaped for the regex
            separator = "\\\\";
        }
        return filePath.split(separator);
    }

    public File findCommonAncestor(List<File> inputFiles) throws IOException {
        return new CommonAncestorFinder().findCommonAncestor(inputFiles);
    }

    /**
     * Builds a tree with one node per path element, where paths with a common prefix share nodes.
     * It then walks down from the unnamed root while each node has exactly one child, and the node
     * where the walk stops is the answer. root is instance state, so each call uses a new finder.
     */
    private static class CommonAncestorFinder {
        private Node root;

        class Node {
            private String dir;
            private Node parent;
            List<Node> children = new ArrayList<Node>();

            public Node() {
                this(null);
            }

            public Node(String pathElement) {
                this.dir = pathElement;
            }

            @Override
            public String toString() {
                return dir;
            }

            private boolean hasOneChild() {
                return children.size() == 1;
            }

            /**
             * Rebuilds the path by joining element names from the root's first child down with the
             * separator, then trimming the final separator. For the nodes "", "a", "b" this gives
             * "/a/b/" and then "/a/b".
             */
            public File getFile() {
                LinkedList<Node> nodePath = new LinkedList<Node>();
                nodePath.add(this);
                Node n = this;
                while(n.parent != null) {
                    n = n.parent;
                    nodePath.addFirst(n);
                }
                // drop the unnamed root node
                nodePath.removeFirst();
                StringBuilder sb = new StringBuilder();
                for (Node nn : nodePath) {
                    sb.append(nn.dir);
                    sb.append(File.separator);
                }
                if (!nodePath.isEmpty()) {
                    sb.setLength(sb.length() - 1);
                }
                return new File(sb.toString());
            }

            public void addChild(Node child) {
                children.add(child);
                child.parent = this;
            }

            /**
             * Linear search over the children by element name.
             */
            public Node getChild(String dir) {
                for (Node n : children) {
                    if (dir.equals(n.dir)) {
                        return n;
                    }
                }
                return null;
            }
        }

        private void addPath(File f) throws IOException {
            // normalize to e.g. java.io.tmpdir=/tmp
            String separator = File.separator;
            if ("\\".equals(separator)) {
                // this means windows; the separator must be escaped for the regex
                separator = "\\\\";
            }
            // For example, "/a/b/c" splits into "", "a", "b", "c", so the Unix root becomes a
            // child named "".
            String[] path = f.getCanonicalPath().split(separator);
            Node n = root;
            for (String dir : path) {
                Node child = n.getChild(dir);
                if (child == null) {
                    child = new Node(dir);
                    n.addChild(child);
                }
                n = child;
            }
        }

        private File findCommonAncestor(List<File> inputFiles) throws IOException {
            // A single file's parent is returned directly, without canonicalizing the path or
            // building the tree.
            if (inputFiles.size() == 1) {
                return inputFiles.get(0).getParentFile();
            }
            root = new Node();
            for (File f : inputFiles) {
                addPath(f);
            }
            // For /a/b/c and /a/b/d, the walk goes root, "", a, b. Node b has two children, so the
            // walk stops there and getFile gives /a/b.
            Node n = root;
            while (n.hasOneChild()) {
                n = n.children.get(0);
            }
            log.fine("found deepest node with one child=" + n);
            // The root itself is where the walk stops when the paths share no first element, such
            // as files on different Windows drives, or when the list is empty; null is returned
            // then.
            File file = n == root ? null : n.getFile();
            log.finest("found commonanc=" + file + " of input=" + inputFiles);
            return file;
        }
    }
}
