/*
 * Moves each source file to the destination directory by renaming it, collecting failures instead
 * of throwing. move walks the schedule one pair at a time. For each pair it asks for a copy mode,
 * which may skip the pair or stop the whole run. It then creates any missing parent directories,
 * clears an existing target and renames, and records every file overwritten, created or deleted
 * for callers to read afterwards. The status text counts down the pairs still left.
 */
package uk.co.braleria.commander.treeplugin.file;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JComponent;

import uk.co.braleria.commander.io.FileUtils;

public class MoveOperation extends CopyMoveOperation
{
  private static final Logger log = Logger.getLogger(MoveOperation.class.getName());
  /**
   * These three lists are only assigned in move, so their getters return null until move has run,
   * and each call to move replaces them.
   */
  private List<File> overwritten;
  private List<File> created;
  private List<File> deleted;

  public MoveOperation(File destination, List<File> files, JComponent jc)
  {
    this.destination = destination;
    this.files = files;
    this.jc = jc;
  }

  public String toString()
  {
    return new StringBuffer().append("dest=").append(destination).append(" filecount=").append(files.size()).toString();
  }

  public void move(CopyMode copyMode)
  {
    log.fine(new StringBuffer().append("copy=").append(toString()).append(" mode=").append(copyMode).toString());
    overwritten = new ArrayList<File>();
    created = new ArrayList<File>();
    deleted = new ArrayList<File>();

    failures = new ArrayList<CopyFailure>();
    overwritten = new ArrayList<File>();
    List<CopyDescriptor> copySchedule = getSchedule();
    log.fine(new StringBuffer().append("schedule=").append(copySchedule).toString());
    // Counts down once per pair that is neither skipped nor aborted, whether its move worked or
    // not.
    int toCopy = copySchedule.size();
    for (CopyDescriptor cd : copySchedule)
    {
      File from = cd.getFrom();
      File to = cd.getTo();
      CopyMode cm = getCopyMode(from, to, copyMode);
      log.finer(new StringBuffer().append("cm for from=").append(from).append("=").append(cm).toString());
      if (cm == CopyMode.skip)
        continue;

      // Aborting returns at once, so pairs moved earlier stay moved and the lists show only the
      // work done so far.
      if (cm == CopyMode.abort)
        return;

      File parentFile = to.getParentFile();
      if (parentFile != null)
      {
        // A failed mkdirs is only logged. The rename below then fails and is recorded as a
        // failure.
        if (!parentFile.exists() && !parentFile.mkdirs())
          log.warning(new StringBuffer().append("parentfile=").append(parentFile).append(
              " mkdirs() failed! attempting copy anwyay").toString());
      }
      else
        log.info(new StringBuffer().append("parentfile of to=").append(to).append(
            " was null, ignoring mkdirs attempting copy anwyay").toString());
      if (to.exists())
      {
        log.fine(new StringBuffer().append("deleting vfile=").append(to).append(" as is in the way").toString());

        try
        {
          // The existing target, a whole tree if it is a directory, is removed before the rename,
          // because renameTo will not replace an existing target.
          FileUtils.getInstance().deleteRecursive(to);
          if (!from.renameTo(to))
          {
            // the existing destination is already gone even though the move failed
            failures.add(new CopyFailure(cd, "move failed"));
            deleted.add(to);
          }
          else
          {
            // A replaced target is listed as overwritten, not created, and the source is listed as
            // deleted.
            overwritten.add(to);
            deleted.add(from);
          }
        }
        catch (DeleteFailedException e)
        {
          // The exception names the path that could not be removed, which may lie deep inside the
          // target. The source is then left in place.
          File failed = e.getFailed();
          log.warning(new StringBuffer().append("failed to delete=").append(to).append(" [couldn't delete ").append(
              failed).append("]").toString());
          failures.add(new CopyFailure(cd, new StringBuffer().append("delete existing vfile/dir=").append(e.getFailed())
              .append(" failed").toString()));
        }
      }
      else if (!from.renameTo(to))
      {
        log.warning(new StringBuffer().append("from=").append(from).append(" renameTo=").append(to).append(
            " failed, adding failure").toString());
        failures.add(new CopyFailure(cd, "move failed"));
      }
      else
      {
        deleted.add(from);
        created.add(to);
      }

      toCopy--;
      setStatusText(getText(toCopy));
    }
  }

  /**
   * For a schedule of three pairs the text reads "Move 2 files", then "Move 1 file", then becomes
   * empty.
   */
  private String getText(int toCopy)
  {
    if (toCopy == 1)
      return "Move 1 file";
    else if (toCopy == 0)
      return "";
    else
      return new StringBuffer().append("Move ").append(toCopy).append(" files").toString();
  }

  protected List<CopyMoveOperation.CopyDescriptor> buildSchedule()
  {
    List<CopyDescriptor> cd = new ArrayList<CopyDescriptor>();
    for (File f : files)
    {
      // Each source is paired with an entry of the same name directly under the destination, so
      // two sources with the same name map to one target.
      cd.add(new CopyDescriptor(f, new File(destination, f.getName())));
    }
    return cd;
  }

  /**
   * Reads the failure list that move resets at its start.
   */
  public boolean wereFailures()
  {
    return (failures.size() > 0);
  }

  public List<File> getOverwrittenFiles()
  {
    return overwritten;
  }

  public List<File> getCreatedFiles()
  {
    return created;
  }

  public List<File> getDeletedFiles()
  {
    return deleted;
  }
}
