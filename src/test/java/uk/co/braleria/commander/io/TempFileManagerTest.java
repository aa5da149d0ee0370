/*
 * Checks that TempFileManager.cleanup(false) deletes a file made by createTempFile but leaves a
 * file in the default trash directory alone. The trash directory's folders are made first in case
 * they do not exist yet.
 */
package uk.co.braleria.commander.io;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

class TempFileManagerTest {

	@Test
	void cleanupRemovesLeftoversButKeepsTheTrash() throws Exception {
		File leftover = TempFileManager.createTempFile("leftover", ".tmp");
		File trashed = new File(FileUtils.defaultTrashDir(), "trashed.txt");
		trashed.getParentFile().mkdirs();
		trashed.createNewFile();

		TempFileManager.cleanup(false);

		assertFalse(leftover.exists());
		assertTrue(trashed.exists());
	}
}
