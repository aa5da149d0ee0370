/*
 * Holds the shared logic for copy and move operations. A subclass builds a list of
 * source-to-destination pairs, which getSchedule computes once and caches. countOverwrites and
 * getCopyModeWithPrompt read that schedule to decide whether to ask the user how to treat existing
 * targets. getCopyMode then settles each single file as overwrite, skip or abort. Fields hold the
 * source files, the destination, a list for CopyFailure records and an optional ProgressUpdater
 * for status text.
 */
package uk.co.braleria.commander.gui.file;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import uk.co.braleria.commander.gui.ProgressUpdater;

/**
 * Base class for copy or move operations ..
 */
public abstract class CopyMoveOperation {

  private static final Logger log = Logger.getLogger (CopyMoveOperation.class.getName ());

  /**
   * The policy for a destination that already exists. The display names serve as the button labels
   * in promptForCopyMode, in declaration order.
   */
  public static enum CopyMode {

    ask("ask"), 

    skip("skip"), 

    abort("abort"), 

    overwrite("overwrite"), 

    overwrite_if_older("overwrite if older");

    private String name;

    private CopyMode (String name) {
      this.name = name;
    }

    public String getName () {
      return name;
    }

    public String toString () {
      return name;
    }

    /** What is the default copy mode */
    public static CopyMode defaultCopyMode () {
      return CopyMode.overwrite_if_older;
    }
  }
  
  /**
   * Checks our schedule to see if anything will be overwritten.
   */
  public int countOverwrites () {
    // Counts the destinations that already exist on disk. Building the schedule here means a later
    // getSchedule call reuses it.
    List<CopyDescriptor> sched = getSchedule ();
        int i = 0;
        for (CopyDescriptor f : sched) {
          if (f.getTo ().exists ()) i++;
        }
        log.fine ("countoverwrites="+i);
    return i;
  }
    
  /**
   * Returns the mode to apply to one file. A missing destination, or an incoming overwrite mode,
   * always yields overwrite. With overwrite_if_older the file is skipped when the destination is
   * not older: destination 2000 with source 1000, or both at 1000, gives skip, while source 3000
   * gives overwrite.
   */
  protected CopyMode getCopyMode (final File sourceFile, final File destFile, CopyMode copyMode) {
    // only do the following stuff if some additional copymode required 
    // and destfile exists, else we just overwrite it ..
    if (copyMode != CopyMode.overwrite && destFile.exists ()) {
      log.fine ("copymode !overwrite destfile="+destFile+" exists");
      if (copyMode == CopyMode.ask) {
        // The one-element array lets the dialog code, which may run on another thread, hand back
        // its answer. If the wait is interrupted or the dialog throws, the array stays null and
        // null is returned.
        final CopyMode[] holder = new CopyMode[1];
        
        Runnable runnable = new Runnable () {
          public void run () {
            int i = JOptionPane.showConfirmDialog (jc, "overwrite "+destFile.getName ()+   "?", "Copy", JOptionPane.YES_NO_CANCEL_OPTION);
            switch (i) {
              case JOptionPane.YES_OPTION:
                log.fine ("overwrite? was an affirmative");
                holder[0] = CopyMode.overwrite;
                break;
              case JOptionPane.NO_OPTION:
                log.fine ("overwrite? was a negatory, skipping directory="+sourceFile);
                holder[0] = CopyMode.skip;
                break;
              // Cancel and closing the dialog both abort.
              default:
                log.fine ("ovewrite? was a cancel, abort method");
                holder[0] = CopyMode.abort;
                break;
            }
          }
        };
        // The dialog has to run on the event dispatch thread, so a worker thread blocks in
        // invokeAndWait until the user answers. On that thread the dialog runs directly, because
        // invokeAndWait throws when called from it.
        if (!SwingUtilities.isEventDispatchThread ()) {
          try {
            SwingUtilities.invokeAndWait (runnable);
          } catch (InterruptedException e) {
            log.log (Level.WARNING, "interruped", e);
          } catch (InvocationTargetException e) {
            log.log (Level.WARNING, "invocationtarget", e);
          }
        } else {
          runnable.run ();
        }

        return holder[0];
      } else {
        if (copyMode == CopyMode.skip) {
          log.fine ("copymode skip, skipping directory="+sourceFile);
          return CopyMode.skip;
        } else if (copyMode == CopyMode.overwrite_if_older) {
          if (destFile.lastModified () >= sourceFile.lastModified ()) {
            log.fine ("skipping file="+sourceFile+" as destFile modified after (or =) than sourcefile: "+
                      "destFile.lastModified()="+destFile.lastModified ()+
                      " sourceFile.lastModified()="+sourceFile.lastModified ());
            return CopyMode.skip;
          } else {
            // fall through to overwrite section below
          }
        } else if (copyMode == CopyMode.abort) {
          return CopyMode.abort;
        }
        // the older-than check failed and we fell through from above ..
      }
    }
    return CopyMode.overwrite;
  }
  
  /**
   * A descriptor that has a file has copied from to, this is useful
   * for tracking the file state.
   */
  public static class CopyDescriptor {
    
    File from,to;
    public CopyDescriptor(File from, File to) {
      this.from = from;
      this.to = to;
    }
    public File getFrom() { return from; }
    public File getTo() { return to; }
    
    public String toString () {
      return "from="+from+" to="+to;
    }
  }
  
  /** Records why copying a descriptor failed */
  public static class CopyFailure {
    
    private CopyDescriptor copyDescriptor;
    private IOException exception;
    private String reason;
    
    public CopyFailure(CopyDescriptor copyDescriptor, IOException exception) {
      this.copyDescriptor = copyDescriptor;
      this.exception = exception;
    }
    
    public CopyFailure(CopyDescriptor copyDescriptor, String reason) {
      this.copyDescriptor = copyDescriptor;
      this.reason = reason;
    }
    
    public CopyDescriptor getCopyDescriptor() {
      return copyDescriptor;
    }
    
    /**
     * Prefers the exception message over the text reason, and returns null when neither was given.
     */
    public String getReason() {
      if (exception != null) return exception.getMessage();
      if (reason != null) return reason;
      return null;
    }
    
    public String toString() {
      return "cd="+copyDescriptor+" exception="+exception;
    }
  }
  
  protected List<File> files;
  protected File destination;
  protected List<CopyFailure> failures;
  protected JComponent jc;
  private List<CopyDescriptor> schedule;
  private ProgressUpdater pu;

  public List<File> getFiles() {
    return files;
  }
  
  public File getDestination() {
    return destination;
  }

  public List<CopyFailure> getFailures() {
    return failures;
  }

  public void setProgressUpdater(ProgressUpdater pu) {
    this.pu = pu;
  }
  
  protected void setStatusText (String s) {
    if (pu != null) pu.updateBlockMessage (s);
  }
  
  /**
   * With no existing targets the user is not asked and overwrite_if_older is used. Otherwise it
   * returns the chosen mode, or null if the dialog is closed.
   */
  public CopyMode getCopyModeWithPrompt (String title) {
    int overwrites = countOverwrites ();
    CopyMode cm = CopyMode.defaultCopyMode ();
    if (overwrites > 0) {
      cm = promptForCopyMode (title);
    }
    return cm;
  }
  
  private CopyMode promptForCopyMode (String title) {
    CopyMode[] options = CopyMode.values ();
    int i = JOptionPane.showOptionDialog (jc, 
                                          "What do you want to do when a file already exists?", 
                                          title, 
                                          JOptionPane.OK_CANCEL_OPTION, 
                                          JOptionPane.QUESTION_MESSAGE, 
                                          null, 
                                          options, 
                                          CopyMode.defaultCopyMode ()
    );
    // showOptionDialog returns the index of the chosen button into options, or -1 when the dialog
    // is closed, which becomes null.
    if (i > -1) {
      return options[i];
    } else {
      return null;
    }
  }
  
  /**
   * Get list of copy descriptors scheduled for this operation.
   */
  public List<CopyDescriptor> getSchedule () {
    // Built once on first use and reused afterwards, so later changes to the files or the
    // destination do not alter it.
    if (schedule == null) {
      schedule = buildSchedule ();
    }
    return schedule;
  }
  
  /**
   * Build a schedule which can be used for overwrite reports or copy operations.
   */
  protected abstract List<CopyDescriptor> buildSchedule ();

}
