/*
 * Table model listing the direct children of one ZipNode as rows with mark, name, size, date and
 * compression columns, built on the markable base model.
 */
package uk.co.braleria.commander.gui.zip;

import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import uk.co.braleria.commander.gui.ctable.MarkableTableModel;

public class ZipTableModel extends MarkableTableModel<ZipNode> {
  private static final Logger log = Logger.getLogger(ZipTableModel.class.getName());

  /**
   * Column indices; COMPRESSED is handled by the default branches of getColumnName and getValueAt.
   */
  public static final int MARK = 0;
  public static final int NAME = 1;
  public static final int SIZE = 2;
  public static final int COMPRESSED = 3;
  public static final int DATE = 4;

  public void setZipNode(ZipNode zipNode) {
    final List<ZipNode> kids;
    // A null node shows an empty listing; otherwise setDir gets the node's live children list.
    if (zipNode != null) {
      kids = zipNode.getChildren();
    } else {
      kids = Collections.emptyList();
    }
    setDir(zipNode, kids);
  }

  public int getColumnCount() {
    return 5;
  }

  @Override
  public String getColumnName(final int index) {
    switch (index) {
    case MARK:
      return "";
    case NAME:
      return "Name";
    case SIZE:
      return "Size";
    case DATE:
      return "Date";
    default:
      return "Zipped to";
    }
  }

  public Object getValueAt(final int rowIndex, final int attribute) {
    final MarkableTableModel<ZipNode>.Node n = children.get(rowIndex);
    final ZipNode zipNode = n.getElement();
    final Object ret;
    switch (attribute) {
    case MARK:
      ret = n.isMarked();
      break;
    case NAME:
      ret = zipNode.getName();
      break;
    case SIZE:
      // Size uses sentinels: -1 for directories and -2 for a file of unknown size, for example a
      // node without an entry, whose getSize returns -1.
      if (zipNode.isDirectory()) {
        ret = -1L;
      } else {
        final long s = zipNode.getSize();
        if (s == -1) {
          ret = -2L;
        } else {
          ret = s;
        }
      }
      break;
    case DATE:
      ret = zipNode.getTime();
      break;

    default:
      // Percentage saved from getCompressedRatio, or -1 when there is no entry or the original
      // size is zero or unknown.
      ret = zipNode.getCompressedRatio();
      break;
    }
    return ret;
  }
}
