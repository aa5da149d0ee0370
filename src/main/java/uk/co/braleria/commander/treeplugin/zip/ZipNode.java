/*
 * Builds a tree of zip entry paths, with one node per path segment. Nodes for intermediate
 * segments are created on demand and count as directories until an entry is attached with
 * setZipEntry. Each node holds its full segment path from the root. That path is used to turn the
 * node into a URL after the '!' separator, and to gather the entries of a whole subtree.
 */
package uk.co.braleria.commander.treeplugin.zip;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;

import uk.co.braleria.commander.Url;

public class ZipNode
{
  private static final Logger log = Logger.getLogger(ZipNode.class.getName());
  private ZipEntry ze;
  private boolean isDirectory;
  private final ZipNode parent;
  /**
   * The segments from the root down to this node. The root has an empty array.
   */
  private final String path[];
  private List<ZipNode> children;

  /**
   * The constructor adds the node to its parent's children, so callers must not call addChild
   * again for it.
   */
  public ZipNode(ZipNode parent, String[] path)
  {
    this.parent = parent;
    this.path = path;
    isDirectory = true;
    if (parent != null)
      parent.addChild(this);
  }

  private String[] getPath(String path)
  {
    // String.split drops trailing empty segments, so "a/b/" gives [a, b]. A leading or doubled
    // slash gives an empty segment, which becomes a child named "".
    String strings[] = path.split("/");
    log.fine(new StringBuffer().append("path=").append(path).append(" yields=").append(Arrays.asList(strings))
        .toString());
    return strings;
  }

  public void setZipEntry(ZipEntry ze)
  {
    this.ze = ze;
    isDirectory = ze.isDirectory();
  }

  public String getName()
  {
    if (path.length == 0)
      return "";
    return path[path.length - 1];
  }

  public ZipNode getChild(String name)
  {
    if (children == null)
      return null;
    // A linear search that returns the first child with the name.
    for (ZipNode zn : children)
    {
      if (name.equals(zn.getName()))
        return zn;
    }
    return null;
  }

  public ZipNode getOrCreateChild(String name)
  {
    ZipNode zn = getChild(name);
    if (zn == null)
    {
      // The child's path is this node's path plus one segment. For example, [a] with name b gives
      // [a, b].
      String newPath[] = new String[path.length + 1];
      System.arraycopy(path, 0, newPath, 0, path.length);
      newPath[newPath.length - 1] = name;
      zn = new ZipNode(this, newPath);
    }
    return zn;
  }

  public ZipNode getOrCreateDescendant(String zipPath)
  {
    String path[] = getPath(zipPath);
    ZipNode curr = this;
    for (String childName : path)
    {
      curr = curr.getOrCreateChild(childName);
    }
    return curr;
  }

  public ZipNode getDescendant(String zipPath)
  {
    String path[] = getPath(zipPath);
    ZipNode curr = this;
    for (String childName : path)
    {
      // Unlike getOrCreateDescendant, this returns null at the first missing segment and never
      // changes the tree.
      curr = curr.getChild(childName);
      if (curr == null)
        return null;
    }
    return curr;
  }

  public void addChild(ZipNode zn)
  {
    if (children == null)
      children = new ArrayList<ZipNode>();
    children.add(zn);
  }

  public List<ZipNode> getChildren()
  {
    if (children == null)
      return Collections.emptyList();
    return children;
  }

  public boolean isDirectory()
  {
    return isDirectory;
  }

  public ZipNode getParent()
  {
    return parent;
  }

  public long getSize()
  {
    return (ze == null) ? -1 : ze.getSize();
  }

  public long getTime()
  {
    return (ze == null) ? -1 : ze.getTime();
  }

  /**
   * The space saved, as a whole percentage. For a compressed size of 30 and a size of 100: 3000 /
   * 100 = 30, which gives 70. It returns -1 with no entry or when the size is zero or unknown.
   */
  public int getCompressedRatio()
  {
    if (ze == null)
      return -1;
    long compressed_size = ze.getCompressedSize() * 100;
    long original_size = ze.getSize();
    if (original_size == 0 || original_size == -1)
      return -1;
    return 100 - (int) (compressed_size / original_size);
  }

  public boolean hasEntry()
  {
    return ze != null;
  }

  public ZipEntry getZipEntry()
  {
    return ze;
  }

  /**
   * Pre-order: the node's own entry, if any, comes before its descendants' entries. Directory
   * nodes without an entry add nothing of their own.
   */
  public List<ZipEntry> getZipEntries()
  {
    LinkedList<ZipEntry> ll = new LinkedList<ZipEntry>();
    if (hasEntry())
      ll.add(getZipEntry());
    for (ZipNode child : getChildren())
    {
      ll.addAll(child.getZipEntries());
    }
    return ll;
  }

  public Url getUrl(Url url)
  {
    log.fine(new StringBuffer().append("getUrl url=").append(url).toString());
    String base = url.stringify();
    // Anything from the first '!' onward is dropped, so an input of base!/old with node path [a,
    // b] yields base!/a/b.
    int i = base.indexOf('!');
    if (i > -1)
      base = base.substring(0, i);
    base = new StringBuffer().append(base).append('!').toString();
    log.fine(new StringBuffer().append("baseurl=").append(base).toString());
    String relativePath = getPathFromRoot();
    log.fine(new StringBuffer().append("relativePath=").append(relativePath).append(" node=").append(toString())
        .toString());
    String fullUrl = new StringBuffer().append(base).append(relativePath).toString();
    log.fine(new StringBuffer().append("fullURl=").append(fullUrl).toString());
    return Url.getUrl(fullUrl);
  }

  private String getPathFromRoot()
  {
    StringBuffer sb = new StringBuffer();
    // The root gives "/", and [a, b] gives "/a/b".
    if (path.length == 0)
      sb.append('/');
    for (String element : path)
    {
      sb.append('/');
      sb.append(element);
    }
    return sb.toString();
  }

  public String toString()
  {
    return new StringBuffer().append("name=").append(getName()).append(" path=").append(Arrays.asList(path)).toString();
  }
}
