/*
 * Callbacks FileUtils.copyRecursive makes per item: copied, flagging a pre-existing target, or
 * failed, optionally with the cause.
 */
package uk.co.braleria.commander.io;

import java.io.File;
import java.io.IOException;

public interface CopyProgress {
    public void copied(File source, File dst, boolean destExisted);
    public void failedToCopy(File source, File dst);
    public void failedToCopy(File source, File dst, IOException e);
}
