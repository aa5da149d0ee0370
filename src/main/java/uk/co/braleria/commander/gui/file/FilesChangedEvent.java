/*
 * Immutable record of the files deleted, added and changed in one batch, with filters that use
 * FileUtils to keep only entries directly under a given parent.
 */
package uk.co.braleria.commander.gui.file;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import uk.co.braleria.commander.io.FileUtils;

/**
 * Warning: this doesn't check to make sure that events do not overlap.
 * So just don't do this
 */
public final class FilesChangedEvent {

    private static final Logger log  = Logger.getLogger(FilesChangedEvent.class.getName());

    private final List<File> deleted,added,changed;

    public FilesChangedEvent(List<File> deleted, List<File> added, List<File> changed) {

        List<File> empty = Collections.emptyList();

        // Null lists become a shared empty list, so the three plain getters never return null;
        // non-null lists are stored as given, not copied.
        this.deleted = (deleted==null)?empty:deleted;
        this.added = (added==null)?empty:added;
        this.changed = (changed==null)?empty:changed;
    }
    
    public List<File> getDeleted() {
        return deleted;
    }
    public List<File> getAdded() {
        return added;
    }
    public List<File> getChanged() {
        return changed;
    }

    public List<File> getDeleted(File parent) {
        return FileUtils.getInstance().findFilesWithThisParent(deleted,parent);
    }
    public List<File> getAdded(File parent) {
        return FileUtils.getInstance().findFilesWithThisParent(added,parent);
    }
    public List<File> getChanged(File parent) {
        return FileUtils.getInstance().findFilesWithThisParent(changed,parent);
    }

    @Override
    public String toString() {
        return "added="+added+" deleted="+deleted+" changed="+changed;
    }

}
