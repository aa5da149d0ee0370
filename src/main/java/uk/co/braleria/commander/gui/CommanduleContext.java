package uk.co.braleria.commander.gui;

import java.io.File;
import java.util.List;

/**
 * For making context menus available: gives access to the current directory and the
 * selected files without passing the whole commandule around.
 */
public interface CommanduleContext {
	File getDirectory();
	/**
	 * Gives the selection as files, so menus need no commandule reference.
	 */
	List<File> getSelectedFiles();
}
