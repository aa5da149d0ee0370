/*
 * Deletes the files picked in a FileSelector, either by moving them under a trash directory
 * ("soft") or by removing them outright ("hard"). actionPerformed asks the user which mode to use,
 * then delete resets four result lists, blocks input with a running tally and hands the work to a
 * SwingWorker3. Hard deletes report each file back through the DeleteProgress callbacks, while
 * soft moves record their results directly. When the worker ends, finished unblocks input,
 * broadcasts the deleted, created and changed files through FileEventManager, reports errors or
 * failures, and reselects any file that could not be removed.
 */
package uk.co.braleria.commander.gui.file;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

import ns.gui.SwingWorker3;

import uk.co.braleria.commander.Main;
import uk.co.braleria.commander.gui.InputBlocker;
import uk.co.braleria.commander.gui.util.ActionBuilder;
import uk.co.braleria.commander.io.DeleteProgress;
import uk.co.braleria.commander.io.FileEventManager;
import uk.co.braleria.commander.io.FileUtils;

public class DeleteAction extends AbstractAction implements DeleteProgress {

    private static final Logger log  = Logger.getLogger(DeleteAction.class.getName());
    private static final Preferences prefs = Preferences.userNodeForPackage(Main.class);

    private final Component host;
    /**
     * Shows the running count while a delete runs, and the worker polls it for cancellation.
     */
    private InputBlocker inputBlocker;
    private final FileSelector fs;

    /**
     * Result lists rebuilt by each delete call; getMessage, the progress callbacks and finished
     * all read them, so they must exist before input is blocked.
     */
    private List<File> failures;
    private List<File> deleted;
    private List<File> changed;
    private List<File> created;

    public DeleteAction(Component host, InputBlocker directoryPanel, FileSelector fs) {

        this.host = host;
        this.inputBlocker = directoryPanel;
        this.fs = fs;
        ActionBuilder.getInstance().init(this)
            .keyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0))
            .command("delete");
    }

    public void actionPerformed(ActionEvent e) {

        // Arguments follow FileSelector's order: includeFiles true,
        // includeEverythingIfNothingSelected true, includeDirs false.
        List<File> selected = fs.getSelectedFiles(true,true, false);
        if (selected.isEmpty()) {
            return;
        }

        int fileCount = selected.size();

        // The prompt names a single file, and shows any other count as a number, e.g. "3 files".
        String s = (fileCount != 1)?(fileCount
                + " files"):selected.get(0).getName();
        // Uses the same preference key and default as delete, so the prompt names the directory
        // the files will really go to.
        String softDeleteDir = prefs.get("softDeleteDir",FileUtils.defaultTrashDir().getAbsolutePath());

        Object [] possibleValues = { "Soft Delete", "Hard Delete", "Cancel" };

        int selectedValue = JOptionPane.showOptionDialog(host,
                "Delete "+s+"?"
                + "\n   Soft means move files to:"
                + "\n    "+softDeleteDir
                + "\n   Hard means they will be lost forever!",
                "Delete",
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE, null,
                possibleValues, possibleValues[0]);

        log.finer("selval="+selectedValue);

        // The option index is 0 for Soft Delete, 1 for Hard Delete and 2 for Cancel; closing the
        // dialog gives -1, so anything outside 0..1 stops here.
        if (selectedValue < 0 || selectedValue > 1) {
            return;
        }
        assert selectedValue == 1 || selectedValue == 0;
        delete(selected,selectedValue==1);
    }

    private String getText(int count) {
        return (count == 1)?"1 file":(count + " files");
    }

    /**
     * With 3 deleted and 1 failed this gives "Deleted: 3 files\nFailed: 1 file"; the Failed line
     * appears only once something has failed.
     */
    private String getMessage() {
        String s = "Deleted: " + getText(deleted.size()) + "\n";
        if (!failures.isEmpty()) {
            s += "Failed: " + getText(failures.size());
        }
        return s;
    }

    /**
     * Called once per removed file by FileUtils.deleteRecursive, which gets this action as its
     * progress listener; the block message is refreshed each time.
     */
    public void deleted(File f) {

        deleted.add(f);
        inputBlocker.updateBlockMessage(getMessage());
    }

    public void failedToDelete(File f) {

        failures.add(f);
        inputBlocker.updateBlockMessage(getMessage());
    }

    public void delete(
            final List<File> selected,
            final boolean hardNotSoft) {

        created = new ArrayList<File>();
        changed = new ArrayList<File>();
        deleted = new ArrayList<File>();
        failures = new ArrayList<File>();

        // getMessage reads deleted and failures, which is why the lists are created on the lines
        // above first.
        inputBlocker.blockInputWithCancel(getMessage());

        final String softDeleteDir = prefs.get("softDeleteDir",FileUtils.defaultTrashDir().getAbsolutePath());

        new SwingWorker3() {

            public Object construct()  {
                try {
                    for (File f: selected) {
                        // Cancellation is checked only between top-level entries; an entry already
                        // being deleted or moved runs to the end.
                        if (inputBlocker.wasCancelled()) {
                            break;
                        }
                        if (hardNotSoft) {
                            FileUtils.getInstance().deleteRecursive(f,DeleteAction.this);
                        } else {
                            File newFile = createTrashPath(softDeleteDir, f);
                            File destinationDir = newFile.getParentFile();
                            // Whether the trash parent already existed decides below whether the
                            // moved file counts as created or changed.
                            boolean destExists = destinationDir.exists();
                            if (!destExists) {
                                boolean b = destinationDir.mkdirs();
                                if (!b) {
                                    // A failed mkdirs is only logged; moveRecursive then decides
                                    // whether this entry succeeds or fails.
                                    log.warning(destinationDir+" mkdirs failed!");
                                }
                            } else {
                                log.finer("destinationdir exists already="+destinationDir);
                            }
                            boolean b = FileUtils.getInstance().moveRecursive(f, newFile);
                            if (b) {
                                if (!destExists) {
                                    created.add(newFile);
                                } else {
                                    changed.add(newFile);
                                }
                                deleted.add(f);
                            } else {
                                failures.add(f);
                            }
                        }
                    }
                    return null;
                } catch(Exception e) {
                    // The exception is returned rather than thrown so that finished can retrieve
                    // it through get().
                    return e;
                }
            }
            // Mirrors the file's absolute path under the trash directory, dropping colons and
            // collapsing runs of slashes: /home/u/a.txt under /trash becomes /trash/home/u/a.txt,
            // and C:\x\y becomes trash\C\x\y.
            private File createTrashPath(String softDeleteDir, File f) {
                String path = f.getAbsolutePath();
                path = path.replaceAll(":","");
                path = path.replaceAll("/{2,}","/");
                File newFile = new File(softDeleteDir,path);
                log.finer("trashpath for path="+path+" is="+newFile.getAbsolutePath());
                return newFile;
            }

            public void finished() {
                inputBlocker.unblockInput();
                if (log.isLoggable(Level.FINEST)) {
                    log.finest("successfully delted=" + deleted);
                }
                log.finer("delsize=" + deleted.size()
                        + " csize="+ created.size() +" chsize="+changed.size());
                // The event is fired before the error check, so files processed before an
                // exception are still reported to listeners.
                FileEventManager.getInstance().fireEvent(deleted,created,changed);
                Object ret = get();
                if (ret != null && ret instanceof Exception) {
                    Exception e = (Exception)ret;
                    log.log(Level.WARNING,"error in delete",e);
                    JOptionPane.showMessageDialog(host,
                            "Error during delete operation\n  "+e.getMessage(),
                            "Delete",
                            JOptionPane.ERROR_MESSAGE);
                    // An exception skips the failure warning and the reselection below.
                    return;
                }
                if (!failures.isEmpty()) {
                    String message = "couldn't delete "
                        + (failures.size()>1?(failures.size() + " files"):(failures.get(0).getName()));
                    JOptionPane.showMessageDialog(host,
                            message,
                            "Delete",
                            JOptionPane.WARNING_MESSAGE);
                }
                if (failures.size()>0) {
                    // Failed files are reselected so the user can retry or inspect them.
                    fs.selectFiles(failures);
                }
            }
        }.start();
    }

}
