/*
 * Throwable that carries a list of files, handed in at construction and returned unchanged by
 * getFiles.
 */
package uk.co.braleria.commander.io;

import java.io.File;
import java.util.List;

public class CannotFindCommonAncestorException extends Throwable {
    private final List<File> files;

    public CannotFindCommonAncestorException(List<File> files) {
        this.files = files;
    }

    public List<File> getFiles() {
        return files;
    }
}
