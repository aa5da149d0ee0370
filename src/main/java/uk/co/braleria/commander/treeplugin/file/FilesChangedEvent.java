/*
 * Carries the three lists of files that were deleted, added or changed, and can filter each list
 * down to the entries directly inside a given directory. The lists are kept as passed in, apart
 * from null being replaced.
 */
package uk.co.braleria.commander.treeplugin.file;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Defines an event indicating some files/directories have changed in some kind
 * of way.
 */
public final class FilesChangedEvent
{
  private final List<File> deleted;
  private final List<File> added;
  private final List<File> changed;

  public FilesChangedEvent(List<File> deleted, List<File> added, List<File> changed)
  {
    // A null list becomes the shared immutable empty list, so the getters never return null, but
    // the list they return may reject changes.
    List<File> empty = Collections.emptyList();
    this.deleted = deleted == null ? empty : deleted;
    this.added = added == null ? empty : added;
    this.changed = changed == null ? empty : changed;
  }

  public List<File> getDeleted()
  {
    return deleted;
  }

  public List<File> getAdded()
  {
    return added;
  }

  public List<File> getChanged()
  {
    return changed;
  }

  /**
   * Keeps only direct children, so parent /a keeps /a/b but not /a/b/c. Matching uses File.equals
   * on paths, so a relative and an absolute form of one directory do not match. The result is
   * always a new list.
   */
  private List<File> getSubList(List<File> l, File parent)
  {
    List<File> subList = new ArrayList<File>();
    for (File f : l)
    {
      if (parent.equals(f.getParentFile()))
        subList.add(f);
    }
    return subList;
  }

  public List<File> getDeleted(File parent)
  {
    return getSubList(deleted, parent);
  }

  public List<File> getAdded(File parent)
  {
    return getSubList(added, parent);
  }

  public List<File> getChanged(File parent)
  {
    return getSubList(changed, parent);
  }

  public String toString()
  {
    return new StringBuffer().append("added=").append(added).append(" deleted=").append(deleted).append(" changed=")
        .append(changed).toString();
  }
}
