/*
 * Checks ZipPanel against a small archive from makeZip. It covers browsing into and out of a
 * folder, a clone keeping the current folder through saveState and restoreState, copying an entry
 * out to a DirectoryPanel, and writing a file into a folder of the archive. Key presses are
 * simulated by calling the table's action map entries directly. Names are read from the NAME
 * column in view order, so the expected lists also fix the sort order.
 */
package uk.co.braleria.commander.gui.zip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static uk.co.braleria.commander.GuiTestUtil.find;
import static uk.co.braleria.commander.GuiTestUtil.onEdt;
import static uk.co.braleria.commander.GuiTestUtil.waitFor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uk.co.braleria.commander.CannotSaveStateException;
import uk.co.braleria.commander.gui.CommanderFrame;
import uk.co.braleria.commander.gui.StatusManager;
import uk.co.braleria.commander.gui.ctable.CommanderTable;
import uk.co.braleria.commander.gui.file.DirectoryPanel;
import uk.co.braleria.commander.io.FileListTransferable;

class ZipPanelTest {

	@TempDir
	File dir;

	/** a zip holding docs/a.txt, an empty docs/sub/, top.txt and z.txt */
	private File makeZip() throws IOException {
		// The archive has no entry for docs/ itself; that folder exists only through its
		// children's paths. Each file entry holds "text of " followed by its entry name.
		File f = new File(dir, "t.zip");
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(f));
		for (String name : new String[] {"top.txt", "docs/a.txt", "docs/sub/", "z.txt"}) {
			zos.putNextEntry(new ZipEntry(name));
			// Directory entries, which end in "/", get no data.
			if (!name.endsWith("/"))
				zos.write(("text of " + name).getBytes(StandardCharsets.UTF_8));
		}
		zos.close();
		return f;
	}

	/**
	 * The panel becomes a tab beside the frame's first DirectoryPanel before opening. A null
	 * folder shows the archive's root.
	 */
	private ZipPanel openInFrame(CommanderFrame frame, File zip) throws Exception {
		return onEdt(() -> {
			ZipPanel zp = new ZipPanel(frame, frame.getCommanderFocus());
			frame.addTabule(find(frame.getContentPane(), DirectoryPanel.class).get(0), zp, 0);
			zp.openFile(zip, null);
			return zp;
		});
	}

	private static CommanderTable table(ZipPanel zp) {
		return find(zp, CommanderTable.class).get(0);
	}

	/** the names shown, in view order */
	private static List<Object> names(ZipPanel zp) {
		CommanderTable t = table(zp);
		List<Object> l = new ArrayList<Object>();
		for (int row = 0; row < t.getRowCount(); row++)
			l.add(t.getValueAt(row, ZipTableModel.NAME));
		return l;
	}

	private static void key(ZipPanel zp, String command) {
		// Runs the action bound to that command name with a null event, as if its key were
		// pressed. A name with no action fails with a NullPointerException.
		table(zp).getActionMap().get(command).actionPerformed(null);
	}

	private static String read(ZipFile zf, String name) throws IOException {
		// Reads the whole entry as UTF-8 text.
		return new String(zf.getInputStream(zf.getEntry(name)).readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	void browsesFoldersCopiesOutAndSplitKeepsTheFolder() throws Exception {
		File zip = makeZip();
		File out = Files.createDirectory(dir.toPath().resolve("out")).toFile();
		CommanderFrame frame = onEdt(() -> new CommanderFrame(new StatusManager()));
		ZipPanel zp = openInFrame(frame, zip);
		// At the root, folders come first (docs), then the files by name.
		assertEquals(Arrays.asList("docs", "top.txt", "z.txt"), onEdt(() -> names(zp)));

		onEdt(() -> {
			// Row 0 is docs, and enter opens it. Inside, sub is listed before a.txt because
			// folders come first.
			table(zp).selectRow(0);
			key(zp, "enter");
		});
		assertEquals(Arrays.asList("sub", "a.txt"), onEdt(() -> names(zp)));
		// The clone is restored from the panel's saved state and must show the same folder.
		assertEquals(Arrays.asList("sub", "a.txt"), onEdt(() -> {
			ZipPanel clone = (ZipPanel) zp.createClone();
			try {
				clone.restoreState(zp.saveState());
			} catch (CannotSaveStateException e) {
				throw new AssertionError(e);
			}
			return names(clone);
		}));

		// a.txt to a directory view, as F5 hands it over
		DirectoryPanel dp = onEdt(() -> find(frame.getContentPane(), DirectoryPanel.class).get(0));
		onEdt(() -> dp.openFile(out));
		waitFor("the directory", () -> out.equals(dp.getCurrentDirectory()));
		// Row 1 inside docs is a.txt. Its transferable is saved into out, and the copy must hold
		// the entry's bytes.
		onEdt(() -> {
			table(zp).selectRow(1);
			dp.save(zp.getTransferable(null), false);
			return null;
		});
		assertEquals("text of docs/a.txt", Files.readString(new File(out, "a.txt").toPath()));

		// openparent goes back to the root and selects docs, the folder just left.
		onEdt(() -> key(zp, "openparent"));
		assertEquals(Arrays.asList("docs", "top.txt", "z.txt"), onEdt(() -> names(zp)));
		assertEquals("docs", onEdt(() -> table(zp).getValueAt(table(zp).getSelectedRow(), ZipTableModel.NAME)));
	}

	@Test
	void fileSavedIntoAFolderIsWrittenToTheZip() throws Exception {
		File zip = makeZip();
		File added = new File(dir, "new.txt");
		Files.writeString(added.toPath(), "new text");
		CommanderFrame frame = onEdt(() -> new CommanderFrame(new StatusManager()));
		ZipPanel zp = openInFrame(frame, zip);
		onEdt(() -> {
			// Opens docs directly by name and saves new.txt into it. The listing then shows
			// new.txt after a.txt.
			zp.openFile(zip, "docs");
			zp.save(new FileListTransferable(Collections.singletonList(added), null), false);
			return null;
		});

		assertEquals(Arrays.asList("sub", "a.txt", "new.txt"), onEdt(() -> names(zp)));
		// The archive is reopened from disk. The new entry must hold its text, and existing
		// entries must keep theirs.
		ZipFile zf = new ZipFile(zip);
		try {
			assertEquals("new text", read(zf, "docs/new.txt"));
			assertEquals("text of docs/a.txt", read(zf, "docs/a.txt"));
			assertEquals("text of top.txt", read(zf, "top.txt"));
			// the folder docs, implied before, gets an entry of its own
			assertEquals(Arrays.asList("docs/", "docs/a.txt", "docs/new.txt", "docs/sub/", "top.txt", "z.txt"),
					zf.stream().map(ZipEntry::getName).sorted().toList());
		} finally {
			zf.close();
		}
	}
}
