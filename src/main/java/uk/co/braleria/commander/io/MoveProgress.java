/*
 * Callbacks for moves: success, with whether the target existed, or failure, optionally with the
 * exception.
 */
package uk.co.braleria.commander.io;

import java.io.File;
import java.io.IOException;

public interface MoveProgress {
    public void moved(File source, File dst, boolean destExisted);
    public void failedToMove(File source, File dst);
    public void failedToMove(File source, File dst, IOException e);
}
