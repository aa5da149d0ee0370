/*
 * Adapts a ZipNode tree to the treestream Node interface, pairing each node with the open ZipFile
 * it came from so that children are wrapped on demand and file contents are read from that
 * archive.
 */
package uk.co.braleria.commander.gui.zip;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;
import java.util.zip.ZipFile;

import uk.co.braleria.commander.io.treestream.Node;

class ZipFileStreamNode implements Node {

  private static final Logger log = Logger.getLogger(ZipFileStreamNode.class.getName());

  private ZipFile zf;
  private ZipNode zn;

  public ZipFileStreamNode(ZipFile zf, ZipNode zn) {
    this.zf = zf;
    this.zn = zn;
  }

  public String getName() {
    return zn.getName();
  }

  public List<Node> getChildren() {
    // Each call builds fresh wrappers that share the same ZipFile; a file node yields an empty
    // immutable list.
    if (zn.isDirectory()) {
      List<Node> l = new ArrayList<Node>(zn.getChildren().size());
      for (ZipNode child : zn.getChildren()) {
        l.add(new ZipFileStreamNode(zf, child));
      }
      return l;
    } else {
      return Collections.emptyList();
    }
  }

  public boolean hasInputStream() {
    return zn.hasEntry() && !zn.isDirectory();
  }

  public InputStream getInputStream() throws IOException {
    // Directories and nodes without an entry give null rather than throwing.
    if (hasInputStream()) {
      return zn.getInputStream(zf);
    }
    return null;
  }
}
