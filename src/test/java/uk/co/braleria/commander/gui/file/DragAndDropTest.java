/*
 * Sets up two temp directories shown in two views: from holding folder/inner.txt and kept.txt, to
 * holding there.txt. Tests drag a row with real mouse events, and hand DirectoryPanel.save a file
 * list or plain text the way a drop from another program would. They check the copied files, the
 * listing and the selection, answering each dialog the operation opens.
 */
package uk.co.braleria.commander.gui.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static uk.co.braleria.commander.GuiTestUtil.answerNextDialog;
import static uk.co.braleria.commander.GuiTestUtil.drag;
import static uk.co.braleria.commander.GuiTestUtil.find;
import static uk.co.braleria.commander.GuiTestUtil.onEdt;
import static uk.co.braleria.commander.GuiTestUtil.waitFor;
import static uk.co.braleria.commander.gui.file.NavigationTest.rows;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uk.co.braleria.commander.gui.ctable.CommanderTable;
import uk.co.braleria.commander.gui.ctable.RowHeaderTable;

/** J15: drag and drop between views, from outside, and text dropped on a view. */
class DragAndDropTest {

	@TempDir
	File from;
	@TempDir
	File to;
	TwoViews v;

	@BeforeEach
	void views() throws Exception {
		new File(from, "folder").mkdir();
		Files.writeString(new File(from, "folder/inner.txt").toPath(), "inner");
		Files.writeString(new File(from, "kept.txt").toPath(), "kept");
		Files.writeString(new File(to, "there.txt").toPath(), "there");
		v = new TwoViews(from, to);
	}

	/** what a drop from another program brings: only a file list, which the receiver may not change */
	static Transferable fileList(File... files) {
		return new Transferable() {
			public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[] { DataFlavor.javaFileListFlavor }; }
			public boolean isDataFlavorSupported(DataFlavor f) { return DataFlavor.javaFileListFlavor.equals(f); }
			public Object getTransferData(DataFlavor f) { return List.of(files); }
		};
	}

	static Transferable text(String s) {
		// The bytes are encoded in the charset named by the flavor's own parameter, so they decode
		// as the flavor says.
		DataFlavor plain = DataFlavor.getTextPlainUnicodeFlavor();
		return new Transferable() {
			public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[] { plain }; }
			public boolean isDataFlavorSupported(DataFlavor f) { return plain.equals(f); }
			public Object getTransferData(DataFlavor f) throws java.io.UnsupportedEncodingException {
				return new ByteArrayInputStream(s.getBytes(plain.getParameter("charset")));
			}
		};
	}

	void saveLater(DirectoryPanel dp, Transferable t) {
		// Runs save later on the event thread, so the test thread stays free to answer the dialog
		// it opens; a failure is rethrown there as AssertionError.
		SwingUtilities.invokeLater(() -> {
			try {
				dp.save(t, true);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	@Test
	void draggingARowToTheOtherViewCopiesIt() throws Exception {
		// The frame is brought to the front so that the real drag lands on its views.
		onEdt(() -> v.frame.toFront());
		Point start = onEdt(() -> {
			RowHeaderTable rh = find(v.left, RowHeaderTable.class).get(0);
			// The drag starts at the middle of the folder's row-header cell and ends at the middle
			// of the right view.
			Rectangle r = rh.getCellRect(rows(v.left).indexOf("folder"), 0, true);
			Point p = new Point(r.x + r.width / 2, r.y + r.height / 2);
			SwingUtilities.convertPointToScreen(p, rh);
			return p;
		});
		Point end = onEdt(() -> {
			Point p = new Point(v.right.getWidth() / 2, v.right.getHeight() / 2);
			SwingUtilities.convertPointToScreen(p, v.right);
			return p;
		});
		drag(start, end);

		// The drop asks for confirmation, answered with Yes.
		answerNextDialog(null, "Yes").get();
		waitFor("the folder copied with its file", () -> new File(to, "folder/inner.txt").exists());
		waitFor("the folder listed", () -> rows(v.right).contains("folder"));
	}

	@Test
	void fileListFromOutsideIsCopiedAndAnOverwriteShows(@TempDir File outside) throws Exception {
		File doc = new File(outside, "doc.txt");
		Files.writeString(doc.toPath(), "first");
		// a file of the view's own directory in the list is left alone
		onEdt(() -> {
			v.right.save(fileList(doc, new File(to, "there.txt")), true);
			return null;
		});
		waitFor("the file copied and listed", () -> rows(v.right).contains("doc.txt"));

		// A longer text gives the file a new size, so the size column shows whether the overwrite
		// happened.
		Files.writeString(doc.toPath(), "second, longer");
		saveLater(v.right, fileList(doc));
		answerNextDialog(null, "overwrite").get();
		int row = rows(v.right).indexOf("doc.txt");
		// Compares the size column at doc.txt's row with the source file's new length.
		waitFor("the new size listed", () -> Long.valueOf(doc.length()).equals(find(v.right, CommanderTable.class).get(0).getValueAt(row, FileTableModel.SIZE)));
		assertEquals("second, longer", Files.readString(new File(to, "doc.txt").toPath()));
	}

	@Test
	void textDroppedOnAViewBecomesANewFile() throws Exception {
		saveLater(v.right, text("dropped words"));
		answerNextDialog("notes.txt", "OK").get();
		waitFor("the new file selected", () -> v.right.getSelectedFiles(true, false, false).equals(Arrays.asList(new File(to, "notes.txt"))));
		assertEquals("dropped words", Files.readString(new File(to, "notes.txt").toPath()));

		// Cancelling the name dialog must create no file.
		saveLater(v.right, text("more words"));
		answerNextDialog(null, "Cancel").get();
		// An empty task on the event thread lets events queued before it run before the check.
		onEdt(() -> {});
		assertFalse(new File(to, "droptext.txt").exists());
	}
}
