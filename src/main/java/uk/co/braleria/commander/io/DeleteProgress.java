/*
 * Callbacks FileUtils.deleteRecursive makes for each item it deletes or fails to delete.
 */
package uk.co.braleria.commander.io;

import java.io.File;

public interface DeleteProgress {
    public void deleted(File f);
    public void failedToDelete(File f);
}
