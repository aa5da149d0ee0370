/*
 * Builds an in-memory tree mirroring a zip archive, where each node holds its path as an array of
 * name components and an optional ZipEntry. Nodes register with their parent when constructed, and
 * paths such as "a/b/c" are resolved or created by walking children by name, with missing
 * intermediate nodes made as directories. Synthetic nodes get their content from a supplied
 * stream, cached in a temp file, instead of from the archive; cloning copies content that way.
 * Reading content and writing to a ZipOutputStream take the ZipFile the tree describes.
 */
package uk.co.braleria.commander.gui.zip;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import uk.co.braleria.commander.io.TempFileManager;

public class ZipNode {
  private static final Logger log = Logger.getLogger(ZipNode.class.getName());
  /**
   * Null until setZipEntry runs; hasEntry, getSize, getTime, getCompressedRatio and getInputStream
   * all treat its absence as "no entry".
   */
  private ZipEntry ze;
  private boolean isDirectory;
  private final ZipNode parent;
  private boolean syntheticNode;
  private File data; // data for synthetic nodes will be here on disk
  /**
   * Components from the root, which has an empty array; the array is stored as given, not copied.
   */
  private final String[] path;
  /**
   * Created on the first addChild; null means no children yet.
   */
  private List<ZipNode> children;

  public ZipNode(final ZipNode parent, final String[] path, final boolean directory) {
    this.parent = parent;
    this.path = path;
    isDirectory = directory;
    // Registering here goes through addChild, so a new node with the same zip path as an existing
    // sibling replaces it.
    if (parent != null) {
      parent.addChild(this);
    }
  }

  /**
   * transform parent path and new node name into path for new node.
   * @param parent node whose path components prefix the new path
   * @param nodeName name of new path value
   * @return path for the node
   */
  public static String[] getPath(final ZipNode parent, final String nodeName) {
    // A null parent throws here. Example: parent path [a, b] with name c gives [a, b, c].
    final String[] path = new String[parent.path.length + 1];
    System.arraycopy(parent.path, 0, path, 0, parent.path.length);
    path[path.length - 1] = nodeName;
    return path;
  }

  public String getZipPath() {
    final StringBuilder sb = new StringBuilder();
    for (String elem : path) {
      sb.append(elem);
      sb.append("/");
    }
    // Keeps the trailing slash only for directories: [a, b] gives "a/b/" for a directory and "a/b"
    // for a file; the root gives an empty string.
    if (!isDirectory() && sb.length() > 0) {
      sb.setLength(sb.length() - 1);
    }
    return sb.toString();
  }

  /**
   * convert given path into path elements
   * @param path fully qualified zip path
   * @return array of path elements
   */
  private String[] getPath(final String path) {
    // split drops trailing empty strings, so "a/b/" gives [a, b], but "/a" gives ["", "a"] and an
    // empty string gives [""].
    String[] strings = path.split("/");
    log.fine("path=" + path + " yields=" + java.util.Arrays.asList(strings));
    return strings;
  }

  public void setZipEntry(final ZipEntry ze) {
    this.ze = ze;
    // Java's ZipEntry reports a directory when its name ends in '/', so the flag follows the entry
    // name.
    isDirectory = ze.isDirectory();
  }

  public void setSyntheticNode(InputStream is, boolean isDirectory) throws IOException {
    syntheticNode = true;
    this.isDirectory = isDirectory;
    // The content is read to the end into a temp file, so later getInputStream calls can each open
    // a new stream over it.
    if (!isDirectory) {
      // cache the input stream in a file so we can dish out input streams.
      File out = TempFileManager.createTempFile("synth-zipentry", ".tmp");
      File parent = out.getParentFile();
      if (parent != null) {
        // mkdirs returns false both on failure and when the directory already exists; the copy
        // goes ahead either way.
        boolean b = parent.mkdirs();
        if (!b) {
          log.warning("couldn't create parent of out=" + out + " parent=" + parent);
        }
      } else {
        log.fine("parent of out=" + out + " was null!");
      }
      OutputStream os = new BufferedOutputStream(new FileOutputStream(out));
      try {
        byte[] buf = new byte[1024];
        int i;
        while ((i = is.read(buf)) != -1) {
          os.write(buf, 0, i);
        }
      } finally {
        os.close();
      }
      log.fine("cached syntheticnode inputstream in file=" + out);
      // Set only after the copy completes; if reading or writing throws, data keeps its previous
      // value.
      data = out;
    }
    log.fine("create synthetic node isdirectory=" + this.isDirectory + " data=" + data);
    // Built after isDirectory is set, so getZipPath adds the trailing slash that marks the entry
    // as a directory.
    ZipEntry ze = new ZipEntry(getZipPath());
    setZipEntry(ze);
  }

  public String getName() {
    if (path.length == 0) {
      return "";
    }
    return path[path.length - 1];
  }

  public ZipNode getChild(String name) {
    if (children == null) {
      return null;
    }
    // Linear scan by exact, case-sensitive name; null when there are no children or no match.
    for (ZipNode zn : children) {
      if (name.equals(zn.getName())) {
        return zn;
      }
    }
    return null;
  }

  public ZipNode getOrCreateChild(String name) {
    ZipNode zn = getChild(name);
    // A missing child is made as a directory and attached through the constructor; setZipEntry or
    // setSyntheticNode can turn it into a file later.
    if (zn == null) {
      String[] newPath = new String[path.length + 1];
      System.arraycopy(path, 0, newPath, 0, path.length);
      newPath[newPath.length - 1] = name;
      zn = new ZipNode(this, newPath, true);
    }
    return zn;
  }

  public ZipNode getOrCreateDescendant(final String zipPath) {
    final String[] path = getPath(zipPath);
    ZipNode curr = this;
    // Example: "a/b/c" from the root creates a, b and c as directory nodes where absent and
    // returns c.
    for (String childName : path) {
      curr = curr.getOrCreateChild(childName);
    }
    return curr;
  }

  public ZipNode getDescendant(final String zipPath) {
    final String[] path = getPath(zipPath);
    ZipNode curr = this;
    for (String childName : path) {
      curr = curr.getChild(childName);
      // Same walk without creating anything: returns null at the first missing component.
      if (curr == null) {
        return null;
      }
    }
    return curr;
  }

  public void addChild(ZipNode zn) {
    if (children == null) {
      children = new ArrayList<ZipNode>();
    }
    // Matching uses the full zip path, including the directory slash, so a file "a" and a
    // directory "a/" can both be present; an equal path replaces the old child in place, keeping
    // its position.
    final String zipPath = zn.getZipPath();
    final ListIterator<ZipNode> iterator = children.listIterator();
    while (iterator.hasNext()) {
      ZipNode zipNode = iterator.next();
      if (zipPath.equals(zipNode.getZipPath())) {
        iterator.set(zn);
        return;
      }
    }
    children.add(zn);
  }

  public List<ZipNode> getChildren() {
    if (children == null) {
      return Collections.emptyList();
    }
    // Returns the live list, so callers see later additions and removals.
    return children;
  }

  public boolean isDirectory() {
    return isDirectory;
  }

  public ZipNode getParent() {
    return parent;
  }

  // size of extracted file
  public long getSize() {
    // ZipEntry.getSize also returns -1 when the size is unknown, so -1 covers both cases.
    return ze == null ? -1 : ze.getSize();
  }

  // modification time of the entry
  public long getTime() {
    return ze == null ? -1 : ze.getTime();
  }

  public int getCompressedRatio() {
    if (ze == null) {
      return -1;
    }
    final long compressed_size = ze.getCompressedSize() * 100;
    final long original_size = ze.getSize();
    // Guards the division. Example: compressed 30 and original 120 give 100 - 3000/120 = 75
    // percent saved, truncated by integer division.
    if (original_size == 0 || original_size == -1) {
      return -1;
    }
    return 100 - (int) (compressed_size / original_size);
  }

  public boolean hasEntry() {
    return ze != null;
  }

  public ZipEntry getZipEntry() {
    return ze;
  }

  /**
   * returns a recursive list containing the entry of this node, if it has one, and the entries of all child nodes.
   * @return list containing all entries in an undefined order
   */
  public List<ZipEntry> getZipEntries() {
    LinkedList<ZipEntry> ll = new LinkedList<ZipEntry>();
    if (hasEntry()) {
      ll.add(getZipEntry());
    }
    if (children != null) {
      for (ZipNode child : children) {
        ll.addAll(child.getZipEntries());
      }
    }
    return ll;
  }

  public List<ZipNode> getDescendants() {
    // Pre-order list that starts with this node itself.
    LinkedList<ZipNode> ll = new LinkedList<ZipNode>();
    ll.add(this);
    if (children != null) {
      for (ZipNode child : children) {
        ll.addAll(child.getDescendants());
      }
    }
    return ll;
  }

  /**
   * return the path of this entry with respect to the root node
   * i.e. starts at '/'.
   *
   * if this entry is a directory it will not contain a trailing slash
   * @return path
   */
  private String getPathFromRoot() {
    StringBuffer sb = new StringBuffer();
    // Example: [a, b] gives "/a/b" and the root gives "/", so removing the first character leaves
    // "a/b" or an empty string.
    if (path.length == 0) {
      sb.append('/');
    }
    for (String element : path) {
      sb.append('/');
      sb.append(element);
    }
    return sb.toString();
  }

  /**
   * this should always be a relative path to the zip file
   * so we just remove the leading '/'.
   */
  public String getPathRelativeToRoot() {
    return getPathFromRoot().substring(1);
  }

  @Override
  public String toString() {
    return "name=" + getName() + " path=" + java.util.Arrays.asList(path) + " isdir=" + isDirectory() + " synthetic?=" + isSyntheticNode();
  }

  public InputStream getInputStream(final ZipFile zf) throws IOException {
    // Uses the entry's own directory flag, not the isDirectory field.
    if (ze == null || ze.isDirectory()) {
      return null;
    }
    // Synthetic content comes from the cached temp file and zf is not consulted; each call opens a
    // new stream for the caller to close.
    if (isSyntheticNode()) {
      log.finer("getInputstream getting data from datafile");
      if (data == null) {
        log.warning("requested inputstream from synth node, but file was null! returning null");
        return null;
      }
      return new BufferedInputStream(new FileInputStream(data));
    }
    return zf.getInputStream(ze);
  }

  public boolean isSyntheticNode() {
    return syntheticNode;
  }

  public void setDirectory(final boolean directory) {
    // Only the flag changes; getZipPath follows it, but an existing entry keeps its name.
    isDirectory = directory;
  }

  public boolean removeFromParent() {
    final ZipNode parent = getParent();
    if (parent != null) {
      // ZipNode does not override equals, so this removes this exact instance; false if it was
      // already detached.
      return parent.children.remove(this);
    } else {
      log.fine("failed to remove node from parent node=" + this + " as parent was null");
      return false;
    }
  }

  /**
   * Creates a sibling under the same parent. Content is read through getInputStream, buffered
   * fully in memory, then cached through setSyntheticNode, so the copy no longer reads from the
   * archive. A new entry named from the sibling's path then takes over the time, extra data and
   * comment; a failure there is only logged.
   */
  public ZipNode cloneWithNewName(String newName, ZipFile zf) throws CannotCreateEntryException, IOException {
    if (parent == null) {
      throw new CannotCreateEntryException("Cannot duplicate the root node!", newName);
    }
    final ZipNode dupe = parent.getChild(newName);
    // This check means getOrCreateChild below always creates a new node.
    if (dupe != null) {
      throw new CannotCreateEntryException("There is already a zip entry with that name", newName);
    }
    final ZipNode zn = parent.getOrCreateChild(newName);
    // copy fields
    zn.isDirectory = isDirectory;
    zn.syntheticNode = syntheticNode;
    if (!isDirectory) {
      final InputStream is = getInputStream(zf);
      if (is != null) {
        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        final byte[] buf = new byte[1024];
        int i;
        try {
          while ((i = is.read(buf)) != -1) {
            os.write(buf, 0, i);
          }
        } finally {
          is.close();
        }
        // This also marks the copy synthetic and gives it a plain entry, which the block below
        // replaces when this node has an entry.
        zn.setSyntheticNode(new ByteArrayInputStream(os.toByteArray()) , false);
      }
    }
    if (ze != null) {
      try {
        final ZipEntry newEntry = new ZipEntry(zn.getZipPath());
        final long time = ze.getTime();
        if (time != -1) {
          newEntry.setTime(time);
        }
        byte[] extra = ze.getExtra();
        if (extra != null) {
          newEntry.setExtra(extra);
        }
        String comment = ze.getComment();
        if (comment != null) {
          newEntry.setComment(comment);
        }
        // setZipEntry resets isDirectory from the name's trailing slash, which getZipPath derived
        // from the same flag, so it stays consistent.
        zn.setZipEntry(newEntry);
      } catch (Exception e) {
        log.log(Level.FINE, "couldn't set zipentry - skipping", e);
      }
    }
    return zn;
  }

  public void write(ZipFile zf, ZipOutputStream zos) throws IOException {
    // The root has no entry of its own; this method does not recurse into children either.
    if (parent == null) {
      return;
    }
    zos.setMethod(ZipOutputStream.DEFLATED);
    final ZipEntry ze;
    if (hasEntry()) {
      ze = this.ze;
    } else {
      // Nodes without an entry get a new one from their zip path.
      ze = new ZipEntry(getZipPath());
    }
    zos.putNextEntry(ze);
    // Directories and entry-less nodes get null here, so only the entry header is written; the
    // entry stays open until the next putNextEntry or the stream is closed.
    final InputStream is = getInputStream(zf);
    if (is != null) {
      final byte[] buf = new byte[1024];
      int i;
      try {
        while ((i = is.read(buf)) != -1) {
          zos.write(buf, 0, i);
        }
      } finally {
        is.close();
      }
    }
  }
}
