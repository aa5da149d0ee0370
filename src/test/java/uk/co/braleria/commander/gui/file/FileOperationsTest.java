/*
 * Drives the file commands of a window with two views the way a user would, then checks the disk
 * and the views. Before each test, twoViews builds a fresh tree: a left directory holding files, a
 * nested sub/deep folder and a name with a space, and a right directory whose a.txt clashes with
 * the left one. Commands are posted to the event thread through TwoViews, and answerNextDialog
 * answers the dialog they raise. The jobs finish after the call returns, so waitFor polls until
 * the expected content or selection shows. Two tests build DeleteAction or MoveOperation directly,
 * to reach a cancel partway through a delete and a source file that is missing.
 */
package uk.co.braleria.commander.gui.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uk.co.braleria.commander.GuiTestUtil.answerNextDialog;
import static uk.co.braleria.commander.GuiTestUtil.find;
import static uk.co.braleria.commander.GuiTestUtil.onEdt;
import static uk.co.braleria.commander.GuiTestUtil.waitFor;
import static uk.co.braleria.commander.gui.file.TwoViews.names;
import static uk.co.braleria.commander.gui.file.TwoViews.showingMessage;
import static uk.co.braleria.commander.gui.file.TwoViews.waitForMessage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uk.co.braleria.commander.Main;
import uk.co.braleria.commander.gui.InputBlocker;
import uk.co.braleria.commander.gui.ctable.CommanderTable;
import uk.co.braleria.commander.gui.search.FileSearchPanel;

/** J8 copy and duplicate, J9 move, rename, make dir, delete, touch and replace spaces, in a window with two views */
class FileOperationsTest {
	/**
	 * JUnit makes a new temporary directory for each test, so no test sees files another test left
	 * behind.
	 */
	@TempDir
	File tmp;
	File left, right;
	TwoViews v;

	static void write(File f, String s) throws IOException {
		Files.writeString(f.toPath(), s);
	}

	static String read(File f) throws IOException {
		// A missing file reads as null rather than failing, so the waitFor checks put the literal
		// first ("deep".equals(...)) and simply keep polling until the file appears.
		return f.exists() ? Files.readString(f.toPath()) : null;
	}

	@BeforeEach
	void twoViews() throws Exception {
		left = new File(tmp, "left");
		right = new File(tmp, "right");
		// mkdirs also creates left itself, which the write calls below need.
		new File(left, "sub/deep").mkdirs();
		right.mkdirs();
		write(new File(left, "a.txt"), "new a");
		write(new File(left, "b.txt"), "b");
		write(new File(left, "has space.txt"), "s");
		// The modification time is set to a fixed earlier value so that touchAndReplaceSpaces can
		// see Touch change it; its check accepts only a time no earlier than one second before
		// that test starts.
		new File(left, "has space.txt").setLastModified(946684800000L);
		write(new File(left, "sub/deep/d.txt"), "deep");
		write(new File(right, "a.txt"), "old a");
		v = new TwoViews(left, right);
	}

	@AfterEach
	void closeDialogs() throws Exception {
		// A failed assertion can leave a dialog open, and that dialog would keep the next test's
		// window from getting the focus.
		TwoViews.closeDialogs();
	}

	@Test
	void copyToTheNextViewSkipsOrOverwritesExistingFiles() throws Exception {
		v.select(v.left, "sub", "a.txt");
		v.command(v.left, "Copy");
		// The right view already has a.txt, so skipping keeps its "old a" while sub, which the
		// right view lacks, is still copied across.
		answerNextDialog(null, "Copy (skip)").get();
		waitFor("the folder copied", () -> "deep".equals(read(new File(right, "sub/deep/d.txt"))));
		waitFor("the next view listing it", () -> v.listed(v.right).contains("sub"));
		assertEquals("old a", read(new File(right, "a.txt")));
		// the view saved into takes the focus when it is done
		waitFor("the copy done", () -> v.frame.getCommanderFocus().hasFocus(v.right));

		// Focus is given back to the left view, because the finished copy moved it to the right
		// one and the command acts on the left view's selection.
		v.focus(v.left);
		v.command(v.left, "Copy");
		answerNextDialog(null, "Copy (overwrite)").get();
		waitFor("a.txt overwritten", () -> "new a".equals(read(new File(right, "a.txt"))));
	}

	@Test
	void duplicateCopiesTheFileUnderANewNameAndSelectsIt() throws Exception {
		v.select(v.left, "a.txt");
		v.command(v.left, "Duplicate");
		answerNextDialog("a copy.txt", "OK").get();
		File copy = new File(left, "a copy.txt");
		waitFor("the copy selected", () -> v.left.getSelectedFiles(true, true, false).equals(Arrays.asList(copy)));
		assertEquals("new a", read(copy));
		assertEquals("new a", read(new File(left, "a.txt")));
	}

	@Test
	void moveRenameAndMakeDirectory() throws Exception {
		v.select(v.left, "a.txt");
		v.command(v.left, "Move");
		answerNextDialog(null, "OK").get(); // to the next view's directory, as offered
		waitFor("a.txt moved over the old one", () -> "new a".equals(read(new File(right, "a.txt"))));
		waitFor("the view no longer listing it", () -> !v.listed(v.left).contains("a.txt"));
		assertFalse(new File(left, "a.txt").exists());

		// a destination directory that isn't there yet is made
		File newDir = new File(tmp, "new");
		v.select(v.left, "b.txt");
		v.command(v.left, "Move");
		answerNextDialog(newDir.getPath(), "OK").get();
		waitFor("b.txt moved into the new directory", () -> "b".equals(read(new File(newDir, "b.txt"))));
		assertFalse(new File(left, "b.txt").exists());

		v.select(v.left, "sub");
		v.command(v.left, "Rename");
		answerNextDialog("renamed", "OK").get();
		waitFor("the renamed folder selected", () -> v.left.getSelectedFiles(true, true, false).equals(Arrays.asList(new File(left, "renamed"))));
		assertEquals("deep", read(new File(left, "renamed/deep/d.txt")));

		v.command(v.left, "Make dir");
		// The nested name makes both levels, but only the top directory x is expected to be
		// selected in the view.
		answerNextDialog("x/y", "OK").get();
		waitFor("the new directory selected", () -> v.left.getSelectedFiles(true, true, false).equals(Arrays.asList(new File(left, "x"))));
		assertTrue(new File(left, "x/y").isDirectory());
	}

	@Test
	void deleteSoftMovesToTheTrashAndHardDeletesForGood() throws Exception {
		File trash = new File(tmp, "trash");
		Preferences prefs = Preferences.userNodeForPackage(Main.class);
		prefs.put("softDeleteDir", trash.getPath());
		try {
			v.select(v.left, "a.txt");
			v.command(v.left, "Delete");
			answerNextDialog(null, "Soft Delete").get();
			// A soft delete is expected to keep the file's whole absolute path below the trash
			// directory, so the trash copy is looked up as trash plus left's absolute path.
			waitFor("a.txt in the trash", () -> "new a".equals(read(new File(trash, new File(left, "a.txt").getAbsolutePath()))));
			waitFor("the view no longer listing it", () -> !v.listed(v.left).contains("a.txt"));
			assertFalse(new File(left, "a.txt").exists());

			v.select(v.left, "sub");
			v.command(v.left, "Delete");
			answerNextDialog(null, "Hard Delete").get();
			waitFor("sub gone", () -> !new File(left, "sub").exists());
			assertFalse(new File(trash, new File(left, "sub").getAbsolutePath()).exists());
		} finally {
			// The preference lives in the user's real preference store, so it is removed even when
			// the test fails.
			prefs.remove("softDeleteDir");
		}
	}

	@Test
	void filesDeletedApartLeaveNoOtherFileSelectedInASearchView() throws Exception {
		File a = new File(left, "a.txt"), b = new File(left, "b.txt"), d = new File(left, "sub/deep/d.txt"), s = new File(left, "has space.txt");
		FileSearchPanel found = onEdt(() -> {
			FileSearchPanel p = new FileSearchPanel(v.frame, v.frame.getCommanderFocus());
			// The state string restores a search that found four files: a, b, d and s. Deleting
			// a.txt and sub, which holds d, leaves two rows, b and s.
			p.restoreState(FileSearchPanel.MAGIC + "&pattern=*.txt&root=" + left + "&found=4&file=" + a + "&file=" + b + "&file=" + d + "&file=" + s);
			p.selectFiles(Arrays.asList(s));
			return p;
		});
		v.select(v.left, "a.txt", "sub");
		v.command(v.left, "Delete");
		answerNextDialog(null, "Hard Delete").get();
		waitFor("two results left", () -> find(found, CommanderTable.class).get(0).getRowCount() == 2);
		// s was the selected file; after the rows above it go, the selection must not end up on b.
		assertFalse(onEdt(() -> found.getSelectedFiles(true, false, false)).contains(b));
	}

	@Test
	void cancellingADeleteKeepsTheFilesNotYetDeleted() throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		InputBlocker cancelAfterTheFirstFile = new InputBlocker() {
			// volatile, so a value set on one thread is seen when wasCancelled is read on another.
			volatile boolean cancelled;
			public boolean wasCancelled() { return cancelled; }
			public void blockInputWithCancel(String text) {}
			public void blockInput(String text, long inputBlockDelay) {}
			// The first progress update marks the job as cancelled. The test then expects a.txt to
			// be gone while b.txt and has space.txt stay.
			public void updateBlockMessage(String message) { cancelled = true; }
			public void unblockInput() { done.countDown(); }
		};
		List<File> files = Arrays.asList(new File(left, "a.txt"), new File(left, "b.txt"), new File(left, "has space.txt"));
		onEdt(() -> new DeleteAction(v.left, cancelAfterTheFirstFile, v.left).delete(files, true));
		// unblockInput counts down the latch, so this waits for the delete to finish, for at most
		// 20 seconds.
		assertTrue(done.await(20, TimeUnit.SECONDS));
		assertFalse(files.get(0).exists());
		assertTrue(files.get(1).exists() && files.get(2).exists());
	}

	@Test
	void aMoveGoesOnOverAnExistingFileAfterAFileThatCouldNotBeMoved() throws Exception {
		// a search view may still list a file deleted since
		MoveOperation mo = new MoveOperation(right, Arrays.asList(new File(left, "gone.txt"), new File(left, "a.txt")), null);
		mo.move(CopyMoveOperation.CopyMode.overwrite);
		assertEquals("new a", read(new File(right, "a.txt")));
		assertEquals(1, mo.getFailures().size());
	}

	@Test
	void touchAndReplaceSpaces() throws Exception {
		File spaced = new File(left, "has space.txt");
		long before = System.currentTimeMillis() - 1000;
		v.select(v.left, "has space.txt");
		v.popup(v.left, "Touch");
		// Touch runs after the popup click, so the test polls for the new time.
		waitFor("a fresh modification time", () -> spaced.lastModified() >= before);

		v.select(v.left, "has space.txt");
		v.popup(v.left, "Replace spaces in name(s)");
		answerNextDialog(null, "Rename").get();
		File underscored = new File(left, "has_space.txt");
		waitFor("the new name selected", () -> v.left.getSelectedFiles(true, true, false).equals(Arrays.asList(underscored)));
		assertFalse(spaced.exists());
		assertEquals("s", read(underscored));
	}

	@Test
	void withNothingSelectedTheCommandsAskNothingAndChangeNothing() throws Exception {
		List<String> leftBefore = names(left), rightBefore = names(right);
		v.selectNothing(v.left);
		for (String command : new String[] {"Copy", "Duplicate", "Move", "Rename", "Delete"})
			v.command(v.left, command);
		// An empty task on the event thread, queued after the commands above, so any dialog they
		// opened already shows when it is checked.
		onEdt(() -> {});
		// An empty part matches any option pane, so this asserts that no message or question is
		// showing at all.
		assertFalse(onEdt(() -> showingMessage("")));
		assertEquals(leftBefore, names(left));
		assertEquals(rightBefore, names(right));
	}

	@Test
	void anExistingNameIsNotTakenByDuplicateRenameOrMakeDir() throws Exception {
		v.select(v.left, "a.txt");
		v.command(v.left, "Duplicate");
		answerNextDialog("b.txt", "OK").get();
		// Each attempt is answered, then the error message is awaited and dismissed before the
		// next command, so the dialogs never overlap.
		waitForMessage("already exists");
		answerNextDialog(null, "OK").get();

		v.command(v.left, "Rename");
		answerNextDialog("b.txt", "OK").get();
		waitForMessage("already exists");
		answerNextDialog(null, "OK").get();

		v.command(v.left, "Make dir");
		answerNextDialog("sub", "OK").get();
		waitForMessage("already exists");
		answerNextDialog(null, "OK").get();

		assertEquals("b", read(new File(left, "b.txt")));
		assertEquals("new a", read(new File(left, "a.txt")));
		assertTrue(new File(left, "sub/deep/d.txt").exists());
	}

	@Test
	void cancelledCopyMoveAndDeleteChangeNothing() throws Exception {
		List<String> leftBefore = names(left), rightBefore = names(right);
		v.select(v.left, "sub", "a.txt");
		for (String command : new String[] {"Copy", "Move", "Delete"}) {
			v.command(v.left, command);
			// Each command's confirmation dialog is cancelled before the next command is posted.
			answerNextDialog(null, "Cancel").get();
		}
		onEdt(() -> {});
		assertEquals(leftBefore, names(left));
		assertEquals(rightBefore, names(right));
		assertEquals("old a", read(new File(right, "a.txt")));
	}
}
