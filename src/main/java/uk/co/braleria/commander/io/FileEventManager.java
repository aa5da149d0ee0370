/*
 * Singleton hub that forwards file change notices to registered listeners. Callers report deleted,
 * added or changed files, which are wrapped in one FilesChangedEvent, or report a changed
 * directory. Each fire method calls every listener registered at that moment, on the caller's own
 * thread.
 */
package uk.co.braleria.commander.io;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import uk.co.braleria.commander.gui.file.FilesChangedEvent;

public class FileEventManager {
    private static final Logger log = Logger
            .getLogger(FileEventManager.class.getName());
    private static FileEventManager ourInstance = new FileEventManager();

    public static FileEventManager getInstance() {
        return ourInstance;
    }

    private FileEventManager() {
    }

    public void fireDirectoryChanged(File directory) {
        log.finer("fireDirChanged action dir=" + directory);
        // Iterates over a copy so a listener can add or remove listeners during dispatch without
        // disturbing this loop.
        for (FileEventListener fel : new ArrayList<FileEventListener>(l)) {
            fel.directoryChanged(directory);
        }
    }

    /**
     * Synchronized list: add, remove and the copy taken in each fire method all lock it.
     */
    private List<FileEventListener> l = Collections.synchronizedList(new ArrayList<FileEventListener>());

    public void addListener(FileEventListener fel) {
        l.add(fel);
    }

    public void removeListener(FileEventListener fel) {
        l.remove(fel);
    }

    public void fireEvent(FilesChangedEvent fe) {
        log.finer("fireEvent fe=" + fe);
        for (FileEventListener fel : new ArrayList<FileEventListener>(l)) {
            fel.filesChanged(fe);
        }
    }

    /**
     * These helpers put the varargs into one of the three lists and leave the other two empty.
     * Called with no files, they send nothing.
     */
    public void fireChanged(File... changed) {
        List<File> empty = Collections.emptyList();
        fireEvent(empty, empty, Arrays.asList(changed));
    }

    public void fireAdded(File... added) {
        List<File> empty = Collections.emptyList();
        fireEvent(empty, Arrays.asList(added), empty);
    }

    public void fireDeleted(File... deleted) {
        List<File> empty = Collections.emptyList();
        fireEvent(Arrays.asList(deleted), empty, empty);
    }

    /**
     * Argument order is deleted, added, changed. When all three are null or empty, no event is
     * built or sent.
     */
    public void fireEvent(List<File> deleted, List<File> added, List<File> changed) {
        if (nullOrEmpty(deleted) && nullOrEmpty(added) && nullOrEmpty(changed)) {
            log.finer("ignoring fireEvent as 0 files");
            return;
        }
        fireEvent(new FilesChangedEvent(deleted, added, changed));
    }

    private boolean nullOrEmpty(List l) {
        return l == null || l.isEmpty();
    }

    public static interface FileEventListener {
        void filesChanged(FilesChangedEvent fe);

        void directoryChanged(File dir);
    }

}
