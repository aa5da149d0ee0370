/*
 * Sets up src holding a.txt and sub/s.txt and an empty out, shown in two views through TwoViews,
 * then runs archive commands from the popup menu, answering each dialog in order. Created tar
 * files are checked by their leading signature bytes, by the entry list the List command shows and
 * by extraction; zip files by their entry names and extracted contents. Dialogs left open are
 * closed after each test.
 */
package uk.co.braleria.commander.gui.file;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static uk.co.braleria.commander.GuiTestUtil.answerNextDialog;
import static uk.co.braleria.commander.GuiTestUtil.onEdt;
import static uk.co.braleria.commander.GuiTestUtil.waitFor;
import static uk.co.braleria.commander.gui.file.TwoViews.names;
import static uk.co.braleria.commander.gui.file.TwoViews.resultWords;
import static uk.co.braleria.commander.gui.file.TwoViews.waitForMessage;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J14 tar create (gzip, bzip2, none), list and extract; J13 zip create and extract */
class ArchiveTest {
	@TempDir
	File tmp;
	File src, out;
	TwoViews v;

	@BeforeEach
	void twoViews() throws Exception {
		src = new File(tmp, "src");
		out = new File(tmp, "out");
		new File(src, "sub").mkdirs();
		out.mkdirs();
		Files.writeString(new File(src, "a.txt").toPath(), "aaa");
		Files.writeString(new File(src, "sub/s.txt").toPath(), "sss");
		v = new TwoViews(src, out);
	}

	@AfterEach
	void closeDialogs() throws Exception {
		TwoViews.closeDialogs();
	}

	/** makes a tar of sub and a.txt in the next view's directory, compressed as the button says */
	private File createTar(String button, String name) throws Exception {
		// Two dialogs follow in order: the compression choice, answered with the given button,
		// then the target path with Create.
		File tar = new File(out, name);
		v.select(v.left, "sub", "a.txt");
		v.popup(v.left, "Create tar file");
		answerNextDialog(null, button).get();
		answerNextDialog(tar.getPath(), "Create").get();
		waitFor("the next view listing " + name, () -> v.listed(v.right).contains(name));
		return tar;
	}

	private static byte[] bytes(File f, int from, int to) throws Exception {
		// Bytes from index from up to but not including to; an index past the file's length fails.
		return Arrays.copyOfRange(Files.readAllBytes(f.toPath()), from, to);
	}

	@Test
	void createTarGzippedBzippedOrPlainAndListIt() throws Exception {
		File gz = createTar("Create GZipped tar", "t.tar.gz");
		// A gzip stream starts with this two-byte signature, and a bzip2 stream with "BZh".
		assertArrayEquals(new byte[] {0x1f, (byte) 0x8b}, bytes(gz, 0, 2));
		File bz2 = createTar("Create Bzip2ed tar", "t.tar.bz2");
		assertArrayEquals("BZh".getBytes(), bytes(bz2, 0, 3));
		File tar = createTar("Create regular tar", "t.tar");
		// A plain tar's first header has "ustar" at offset 257.
		assertArrayEquals("ustar".getBytes(), bytes(tar, 257, 262));

		for (String name : new String[] {"t.tar.gz", "t.tar.bz2", "t.tar"}) {
			v.select(v.right, name);
			v.popup(v.right, "List tar file");
			// All three forms list the same entries in order, the directory first with a trailing
			// slash.
			assertEquals(Arrays.asList("sub/", "sub/s.txt", "a.txt"), resultWords("List tar file"));
		}
	}

	@Test
	void enterOnATarExtractsItIntoTheViewAndSelectsWhatCameOut() throws Exception {
		createTar("Create Bzip2ed tar", "t.tar.bz2");
		v.select(v.right, "t.tar.bz2");
		// Enter on a tar asks once; Extract writes into the view's own directory and selects only
		// the top-level entries that came out.
		v.key(v.right, "enter");
		answerNextDialog(null, "Extract").get();
		waitFor("the top-level files selected", () -> new HashSet<File>(v.right.getSelectedFiles(true, true, false))
				.equals(new HashSet<File>(Arrays.asList(new File(out, "sub"), new File(out, "a.txt")))));
		assertEquals("aaa", Files.readString(new File(out, "a.txt").toPath()));
		assertEquals("sss", Files.readString(new File(out, "sub/s.txt").toPath()));
	}

	@Test
	void createZipOfTheSelectionAndExtractIt() throws Exception {
		File zip = new File(out, "z.zip");
		v.select(v.left, "sub", "a.txt");
		v.popup(v.left, "Create zip file");
		// The first zip dialog's button carries the count of selected items, here 2.
		answerNextDialog(null, "Add 2 files").get();
		answerNextDialog(zip.getPath(), "Create").get();
		waitFor("the next view listing the zip", () -> v.listed(v.right).contains("z.zip"));
		ZipFile zf = new ZipFile(zip);
		try {
			assertEquals(Arrays.asList("sub/", "sub/s.txt", "a.txt"), zf.stream().map(ZipEntry::getName).toList());
		} finally {
			zf.close();
		}

		File x = new File(out, "x");
		v.select(v.right, "z.zip");
		v.key(v.right, "enter");
		answerNextDialog(null, "Extract").get();
		// A zip asks twice: once to extract, once for the target directory, given as x.
		answerNextDialog(x.getPath(), "Extract").get();
		// a.txt is the last entry
		waitFor("the extracted files", () -> new File(x, "a.txt").length() == 3);
		assertEquals("aaa", Files.readString(new File(x, "a.txt").toPath()));
		assertEquals("sss", Files.readString(new File(x, "sub/s.txt").toPath()));
	}

	@Test
	void listRefusesANonTarAndACancelledOrDeclinedTarWritesNothing() throws Exception {
		v.select(v.left, "a.txt");
		v.popup(v.left, "List tar file");
		// a.txt fails the tar check, and the message is closed with OK.
		waitForMessage("doesn't look like a tar file");
		answerNextDialog(null, "OK").get();

		v.select(v.left, "sub", "a.txt");
		v.popup(v.left, "Create tar file");
		answerNextDialog(null, "Cancel").get();
		// An empty task on the event thread lets events queued before it run, so the checks see
		// what Cancel did.
		onEdt(() -> {});
		assertEquals(Arrays.asList(), names(out));

		File existing = new File(out, "t.tar");
		Files.writeString(existing.toPath(), "keep");
		v.popup(v.left, "Create tar file");
		answerNextDialog(null, "Create regular tar").get();
		answerNextDialog(existing.getPath(), "Create").get();
		// Naming an existing file asks whether to replace it; No must leave the old contents.
		waitForMessage("Replace existing file?");
		answerNextDialog(null, "No").get();
		onEdt(() -> {});
		assertEquals("keep", Files.readString(existing.toPath()));
	}
}
