/*
 * Lets actions read a panel's selected files and select given files.
 */
package uk.co.braleria.commander.gui.file;

import java.io.File;
import java.util.List;

public interface FileSelector {

    List<File> getSelectedFiles(boolean includeFiles,
            boolean includeEverythingIfNothingSelected,
            boolean includeDirs);
    void selectFiles(List<File> files);
}
