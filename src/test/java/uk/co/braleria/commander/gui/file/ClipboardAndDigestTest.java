/*
 * Sets up d holding sub, hello.txt and two.txt in the left view, then runs file commands from the
 * popup menu, key actions and Ctrl+V, answering each dialog. Results are read from the system
 * clipboard, from the selection and contents of new files, or from the words of a result window.
 * Dialogs left open are closed after each test.
 */
package uk.co.braleria.commander.gui.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static uk.co.braleria.commander.GuiTestUtil.answerNextDialog;
import static uk.co.braleria.commander.GuiTestUtil.waitFor;
import static uk.co.braleria.commander.gui.file.TwoViews.resultWords;
import static uk.co.braleria.commander.gui.file.TwoViews.waitForMessage;

import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J10 create empty file, paste to a new file, copy names/paths/contents; J11 MD5 and SHA digests */
class ClipboardAndDigestTest {
	@TempDir
	File tmp;
	File dir;
	TwoViews v;

	static Clipboard clipboard() {
		return Toolkit.getDefaultToolkit().getSystemClipboard();
	}

	static Object clipboardText() throws Exception {
		// Gives null when the clipboard holds no text, so waitFor keeps polling instead of failing
		// on an exception.
		return clipboard().isDataFlavorAvailable(DataFlavor.stringFlavor) ? clipboard().getData(DataFlavor.stringFlavor) : null;
	}

	@BeforeEach
	void twoViews() throws Exception {
		dir = new File(tmp, "d");
		new File(dir, "sub").mkdirs();
		Files.writeString(new File(dir, "hello.txt").toPath(), "hello\n");
		Files.writeString(new File(dir, "two.txt").toPath(), "two\n");
		v = new TwoViews(dir, tmp);
	}

	@AfterEach
	void closeDialogs() throws Exception {
		TwoViews.closeDialogs();
	}

	@Test
	void createEmptyFileAndRefuseANameInUse() throws Exception {
		v.popup(v.left, "Create empty file");
		answerNextDialog("empty.txt", "Create").get();
		File empty = new File(dir, "empty.txt");
		// A created file becomes the view's only selection.
		waitFor("the new file selected", () -> v.left.getSelectedFiles(true, true, false).equals(Arrays.asList(empty)));
		assertEquals(0, empty.length());

		v.popup(v.left, "Create empty file");
		// hello.txt already exists, so the message is shown and the file's contents are left
		// unchanged.
		answerNextDialog("hello.txt", "Create").get();
		waitForMessage("already in use");
		answerNextDialog(null, "OK").get();
		assertEquals("hello\n", Files.readString(new File(dir, "hello.txt").toPath()));
	}

	@Test
	void copyNamesPathsAndContentsToTheClipboard() throws Exception {
		v.select(v.left, "hello.txt", "two.txt");
		v.key(v.left, "copynames");
		waitFor("the names", () -> "hello.txt\ntwo.txt".equals(clipboardText()));
		v.key(v.left, "copypaths");
		waitFor("the paths", () -> (new File(dir, "hello.txt").getAbsolutePath() + "\n" + new File(dir, "two.txt").getAbsolutePath()).equals(clipboardText()));
		v.key(v.left, "copycontents");
		// Contents are joined by a newline: "hello\n", "\n" and "two\n" give "hello\n\ntwo\n".
		waitFor("the contents", () -> "hello\n\ntwo\n".equals(clipboardText()));
	}

	@Test
	void ctrlVPastesClipboardTextToANewFileAfterTheMenuShowedNothingToPaste() throws Exception {
		// A transferable offering no flavors, so the popup opened next sees nothing to paste.
		clipboard().setContents(new Transferable() {
			public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[0]; }
			public boolean isDataFlavorSupported(DataFlavor flavor) { return false; }
			public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException { throw new UnsupportedFlavorException(flavor); }
		}, null);
		v.popup(v.left, null);

		// Text is put on the clipboard only after the popup, so Ctrl+V must read the clipboard
		// when the key is pressed.
		clipboard().setContents(new StringSelection("pasted text"), null);
		Robot r = new Robot();
		r.keyPress(KeyEvent.VK_CONTROL);
		r.keyPress(KeyEvent.VK_V);
		r.keyRelease(KeyEvent.VK_V);
		r.keyRelease(KeyEvent.VK_CONTROL);
		// The paste asks for a file name, answered with pasted.txt.
		answerNextDialog("pasted.txt", "OK").get();
		File pasted = new File(dir, "pasted.txt");
		waitFor("the new file selected", () -> v.left.getSelectedFiles(true, true, false).equals(Arrays.asList(pasted)));
		assertEquals("pasted text", Files.readString(pasted.toPath()));
	}

	@Test
	void md5AndShaDigestsOfTheSelectedFiles() throws Exception {
		v.select(v.left, "hello.txt", "two.txt");
		v.popup(v.left, "Calculate MD5 digest");
		// Expected words: each file's name with a colon, then its digest, in selection order.
		assertEquals(Arrays.asList("hello.txt:", "b1946ac92492d2347c6235b4d2611184", "two.txt:", "c193497a1a06b2c72230e6146ff47080"),
				resultWords("Calculate MD5 digest"));
		v.popup(v.left, "Calculate SHA digest");
		assertEquals(Arrays.asList("hello.txt:", "f572d396fae9206628714fb2ce00f72e94f2258f", "two.txt:", "7bbef45b3bc70855010e02460717643125c3beca"),
				resultWords("Calculate SHA digest"));
	}

	@Test
	void aDigestOfOnlyDirectoriesAsksForFiles() throws Exception {
		// With only a directory selected there is no file to digest, so a message is shown
		// instead.
		v.select(v.left, "sub");
		v.popup(v.left, "Calculate MD5 digest");
		waitForMessage("Please some fs");
		answerNextDialog(null, "OK").get();
	}
}
