/*
 * Checks sorting in the left view: header clicks, the Advanced sorting dialog and its cancel
 * paths, remembered column width, and the refresh when the window is activated. views makes two
 * directories and three files of 5, 50 and 1 bytes, then waits for the default name order. The
 * mouse events go to the table header, the dialog's buttons are clicked on the event thread, and
 * files checks each time that the directories still come before the files.
 */
package uk.co.braleria.commander.gui.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static uk.co.braleria.commander.GuiTestUtil.find;
import static uk.co.braleria.commander.GuiTestUtil.onEdt;
import static uk.co.braleria.commander.GuiTestUtil.waitFor;
import static uk.co.braleria.commander.gui.file.NavigationTest.rows;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uk.co.braleria.commander.Main;
import uk.co.braleria.commander.gui.ctable.ColumnSortDialog;
import uk.co.braleria.commander.gui.ctable.CommanderTable;

/** J6: sorting, column widths, directories first, auto-refresh. */
class SortingTest {

	@TempDir
	File dir;
	TwoViews v;
	CommanderTable table;

	@BeforeEach
	void views(@TempDir File other) throws Exception {
		new File(dir, "adir").mkdir();
		new File(dir, "zdir").mkdir();
		Files.writeString(new File(dir, "a.txt").toPath(), "12345");
		// The sizes are a.txt 5 bytes, b.txt 50 and z.md 1, so each size order differs from the
		// name order.
		Files.writeString(new File(dir, "b.txt").toPath(), "1234567890".repeat(5));
		Files.writeString(new File(dir, "z.md").toPath(), "1");
		v = new TwoViews(dir, other);
		table = onEdt(() -> find(v.left, CommanderTable.class).get(0));
		waitFor("the listing by name", () -> rows(v.left).equals(Arrays.asList("adir", "zdir", "a.txt", "b.txt", "z.md")));
	}

	/** the files below the directories */
	List<String> files() throws Exception {
		List<String> l = rows(v.left);
		// The two directories are sorted before comparing, because a size or extension sort may
		// order them either way; only their place at the top is checked.
		assertEquals(Arrays.asList("adir", "zdir"), l.subList(0, 2).stream().sorted().toList(), "directories first");
		return l.subList(2, l.size());
	}

	void clickHeader(String column, boolean popup) throws Exception {
		onEdt(() -> {
			JTableHeader th = table.getTableHeader();
			Rectangle r = th.getHeaderRect(table.getColumnModel().getColumnIndex(column));
			int id = popup ? MouseEvent.MOUSE_PRESSED : MouseEvent.MOUSE_CLICKED;
			int button = popup ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1;
			int mods = popup ? InputEvent.BUTTON3_DOWN_MASK : InputEvent.BUTTON1_DOWN_MASK;
			// For the popup, a right-button press is sent with its popup-trigger flag set;
			// otherwise a plain left click is sent, which sorts.
			th.dispatchEvent(new MouseEvent(th, id, System.currentTimeMillis(), mods, r.x + 5, r.y + 5, 1, popup, button));
		});
	}

	@Test
	void headerClickSortsAndTogglesWithDirectoriesFirst() throws Exception {
		clickHeader("Size", false);
		// The first click sorts largest first (50, 5, 1) and the second reverses it (1, 5, 50).
		waitFor("largest first", () -> files().equals(Arrays.asList("b.txt", "a.txt", "z.md")));
		clickHeader("Size", false);
		waitFor("smallest first", () -> files().equals(Arrays.asList("z.md", "a.txt", "b.txt")));
	}

	/** opens Advanced sorting from the header's popup menu; returns its dialog once showing */
	ColumnSortDialog advancedSorting() throws Exception {
		clickHeader("Name", true);
		JMenuItem mi = onEdt(() -> {
			for (MenuElement me : MenuSelectionManager.defaultManager().getSelectedPath())
				if (me instanceof JPopupMenu)
					for (MenuElement e : ((JPopupMenu) me).getSubElements())
						if (((JMenuItem) e).getText().startsWith("Advanced sorting"))
							return (JMenuItem) e;
			return null;
		});
		// The click is posted with invokeLater, so the test thread does not wait on it while the
		// dialog is up. The menu path is cleared first, so the popup is gone before the dialog
		// opens.
		SwingUtilities.invokeLater(() -> {
			MenuSelectionManager.defaultManager().clearSelectedPath();
			mi.doClick();
		});
		// The dialog shows after the posted click, so it is polled for before being returned.
		waitFor("the sorting dialog", () -> dialog() != null);
		return onEdt(() -> dialog());
	}

	static ColumnSortDialog dialog() {
		for (Window w : Window.getWindows())
			if (w instanceof ColumnSortDialog && w.isShowing())
				return (ColumnSortDialog) w;
		return null;
	}

	static JButton button(ColumnSortDialog d, String text) {
		for (JButton b : find(d.getContentPane(), JButton.class))
			if (text.equals(b.getText()))
				return b;
		return null;
	}

	@Test
	void advancedSortingSortsByExtensionThenSizeAndCancelKeepsTheOrder() throws Exception {
		ColumnSortDialog d = advancedSorting();
		onEdt(() -> {
			button(d, "Clear Orders").doClick();
			// order buttons and asc/desc radio buttons, one row per column: Mark, Name, Size, Date, Ext
			List<JButton> order = find(d.getContentPane(), JButton.class).subList(3, 8);
			List<JRadioButton> directions = find(d.getContentPane(), JRadioButton.class);
			// Order index 4 is Ext and index 2 is Size, clicked in that order. There are two radio
			// buttons per row, so 2 * 2 + 1 is the second button of the Size row. The expected
			// result is z.md (md before txt), then b.txt (50) before a.txt (5).
			order.get(4).doClick();
			order.get(2).doClick();
			directions.get(2 * 2 + 1).setSelected(true);
			button(d, "OK").doClick();
		});
		waitFor("extension, then largest first", () -> files().equals(Arrays.asList("z.md", "b.txt", "a.txt")));

		ColumnSortDialog again = advancedSorting();
		onEdt(() -> {
			button(again, "Clear Orders").doClick();
			// Cancel must throw away the cleared orders and keep the extension-then-size order.
			button(again, "Cancel").doClick();
		});
		waitFor("the dialog closed", () -> dialog() == null);
		assertEquals(Arrays.asList("z.md", "b.txt", "a.txt"), files());

		ColumnSortDialog closed = advancedSorting();
		onEdt(() -> {
			button(closed, "Clear Orders").doClick();
			// The three buttons before the order buttons shift the index, so 4 is order row 1,
			// Name.
			find(closed.getContentPane(), JButton.class).get(4).doClick(); // by name
			closed.dispatchEvent(new WindowEvent(closed, WindowEvent.WINDOW_CLOSING));
		});
		waitFor("the dialog closed", () -> dialog() == null);
		assertEquals(Arrays.asList("z.md", "b.txt", "a.txt"), files(), "closing the window cancels too");
	}

	@Test
	void columnWidthIsRememberedForTheNextView(@TempDir File other) throws Exception {
		Preferences prefs = Preferences.userNodeForPackage(Main.class);
		// Sleeps first, so the view's delayed save of its starting widths cannot overwrite the
		// width set below.
		Thread.sleep(4000); // each view saves the widths it started with some seconds after it is laid out
		TableColumn name = onEdt(() -> table.getColumnModel().getColumn(1));
		int before = onEdt(() -> name.getWidth());
		onEdt(() -> name.setPreferredWidth(name.getPreferredWidth() + 60));
		// The wait ends only when the column really changed width and the saved preference holds
		// that same width.
		waitFor("the new width saved", () -> name.getWidth() != before && prefs.getInt("name_column_w", -1) == name.getWidth());
		int saved = prefs.getInt("name_column_w", -1);

		TwoViews next = new TwoViews(other, other);
		// A second window reads the saved width as column 1's preferred width.
		assertEquals(saved, (int) onEdt(() -> find(next.left, CommanderTable.class).get(0).getColumnModel().getColumn(1).getPreferredWidth()));
	}

	@Test
	void filesChangedOutsideShowWhenTheWindowIsActivated() throws Exception {
		Files.writeString(new File(dir, "new.txt").toPath(), "new");
		new File(dir, "z.md").delete();
		onEdt(() -> {
			// Every window listener gets the activation directly, so the refresh runs without the
			// window needing real focus. new.txt must appear and z.md must be gone.
			for (WindowListener wl : v.frame.getWindowListeners())
				wl.windowActivated(new WindowEvent(v.frame, WindowEvent.WINDOW_ACTIVATED));
		});
		waitFor("the changes listed", () -> files().equals(Arrays.asList("a.txt", "b.txt", "new.txt")));
	}
}
