/*
 * Process-wide singleton that passes each FilesChangedEvent to registered listeners on the
 * caller's thread. Registration uses a synchronized list, and fireEvent loops over a snapshot
 * copy. As a result, a listener can remove itself, or another thread can register, during delivery
 * without disturbing the loop.
 */
package uk.co.braleria.commander.treeplugin.file;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

/**
 * eventmanager support for a model. the model fires change events - which are then propagated to interested
 * parties.
 */

public class FileEventManager {
	private static final Logger log = Logger.getLogger(FileEventManager.class.getName());
	private static FileEventManager ourInstance = new FileEventManager();

	public static FileEventManager getInstance() {
		return ourInstance;
	}

	private FileEventManager() {
	}

	private List<FileEventListener> l = Collections.synchronizedList(new ArrayList<FileEventListener>());

	public void addListener(FileEventListener fel) {
		l.add(fel);
	}

	public void removeListener(FileEventListener fel) {
		l.remove(fel);
	}

	public void fireEvent(FilesChangedEvent fe) {
		log.fine("fireEvent fe="+fe);
		for (FileEventListener fel : new ArrayList<FileEventListener>(l)) {
			fel.filesChanged(fe);
		}
	}

	/**
	 * Convenience overload that wraps the three lists in one event.
	 */
	public void fireEvent(List<File> deleted, List<File> added, List<File> changed) {
		fireEvent(new FilesChangedEvent(deleted, added, changed));
	}

	public static interface FileEventListener {
		void filesChanged(FilesChangedEvent fe);
	}
}
