package uk.co.braleria.commander.gui.file;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;

import uk.co.braleria.commander.gui.InputBlocker;
import uk.co.braleria.commander.io.FileUtils;

/**
 * Copies each scheduled source to its target under destination. It records which targets were
 * newly created, which already existed and were overwritten, and which failed.
 */
public class CopyOperation extends CopyMoveOperation {

  private static final Logger log = Logger.getLogger (CopyOperation.class.getName ());

  protected List<CopyDescriptor> created;
  protected List<CopyDescriptor> overwritten;

  public CopyOperation (File destination, List<File> files, JComponent jc) {
    this.destination = destination;
    this.files = files;
    this.jc = jc;
  }

  public String toString () {
    return "dest="+destination+" filecount="+files.size();
  }

  public void copy (CopyMode copyMode, InputBlocker cc) {
    log.fine ("copy="+toString()+" mode="+copyMode);

    // The result lists are reset on every call, so the getters report only the latest run.
    created = new ArrayList<CopyDescriptor>();
    overwritten = new ArrayList<CopyDescriptor>();
    failures = new ArrayList<CopyFailure>();
    
    List<CopyDescriptor> copySchedule = getSchedule ();
    log.fine ("schedule="+copySchedule);
    int toCopy = copySchedule.size ();
    for (CopyDescriptor cd : copySchedule) {
      if (cc.wasCancelled ()) {
        setStatusText ("cancelled..");
        return;
      }
      
      File from = cd.getFrom();
      File to = cd.getTo();
      
      // The mode is decided per item. On skip the remaining count still goes down. On abort the
      // lists keep whatever was already copied.
      CopyMode cm = getCopyMode (from, to, copyMode);
      log.finer ("cm for from="+from+"="+cm);
      
      if (cm == CopyMode.skip) {
        setStatusText (getText (--toCopy));
        continue;
      } else if (cm == CopyMode.abort) {
        return;
      }
      
      try {
        // This is checked before any directory or file is written, so a target made by this copy
        // counts as created, not overwritten.
        boolean isOverwrite = to.exists();
        File parentFile = to.getParentFile ();
        if (parentFile != null) {
          if (!parentFile.exists ()) {
            if (!parentFile.mkdirs ()) {
              log.warning ("parentfile="+parentFile+" mkdirs() failed! attempting copy anwyay");
            }
          }
        } else {
          log.info ("parentfile of to="+to+" was null, ignoring mkdirs attempting copy anwyay");
        }
        // A directory entry only creates the target directory. Its contents are separate schedule
        // entries.
        if (from.isDirectory ()) {
          if (to.exists () && !to.isDirectory ()) {
            log.warning ("to="+to+" exists and is a file! from"+from);
            failures.add (new CopyFailure (cd, "destination was a file, not a dir"));
            setStatusText (getText (--toCopy));
            continue;
          } else if (!to.exists ()) {
            if (!to.mkdirs ()) {
              log.warning ("couldn't mkdirs from"+from);
              failures.add (new CopyFailure (cd, "create directory failed"));
              setStatusText (getText (--toCopy));
              continue;
            }
          }
        } else {
          FileUtils.getInstance ().copyTo (from, to);
        }
        if (!isOverwrite) {
          created.add (cd);
        } else {
          overwritten.add (cd);
        }
      } catch (IOException e1) {
        log.log (Level.WARNING, "couldn't copy "+cd, e1);
        failures.add (new CopyFailure (cd, e1));
      }
      // The remaining count drops once per processed entry, including entries that failed with an
      // IOException.
      toCopy--;
      setStatusText (getText (toCopy));
    }
  }

  /**
   * For example, 3 gives "Copy 3 files", 1 gives "Copy 1 file" and 0 clears the status text.
   */
  private String getText (int toCopy) {
    if (toCopy == 1) {
      return "Copy 1 file";
    } else if (toCopy == 0) {
      return "";
    } else {
      return "Copy "+toCopy+" files";
    }
  }

  protected List<CopyDescriptor> buildSchedule () {
    List<CopyDescriptor> cd = new ArrayList<CopyDescriptor> ();
    for (File f : files) {
      addToList (f, destination, cd);
    }
    return cd;
  }
  
  /**
   * A directory is listed before its children, so the copy loop creates each directory before the
   * files inside it. An unreadable directory contributes only its own entry.
   */
  private void addToList (File f, File destFile, List<CopyDescriptor> l) {
    if (f.isDirectory ()) {
      File newParent = new File (destFile, f.getName ());
      l.add (new CopyDescriptor (f, newParent));
      File[] kids = f.listFiles ();
      // listFiles() returns null if the directory can't be read
      if (kids != null) {
        for (File kid : kids) {
          addToList (kid, newParent, l);
        }
      }
    } else {
      l.add (new CopyDescriptor (f, new File (destFile, f.getName ())));
    }
  }

  public boolean wereFailures () {
    return failures.size () > 0;
  }
  
  public List<File> getCreatedFiles (){
    List<File> copied = new ArrayList<File> (created.size ());
    for (CopyDescriptor cd : created) {
      copied.add (cd.getTo ());
    }
    return copied;
  }
  
  public List<File> getOverwrittenFiles (){
    List<File> copied = new ArrayList<File> (overwritten.size ());
    for (CopyDescriptor cd : overwritten) {
      copied.add (cd.getTo ());
    }
    return copied;
  }
  
  /**
   * Get files created as part of this copy operation.
   */
  public List<CopyDescriptor> getCreated () {
    return created;
  }
}
