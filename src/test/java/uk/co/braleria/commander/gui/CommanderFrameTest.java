/*
 * Opens a CommanderFrame on two fresh temp directories, a (holding sub) and b, before each test
 * and drives it through menu items, Robot key presses and dialog answers. The main probe is
 * views(), the current directory of each DirectoryPanel in the order find returns them. menu()
 * clicks by text, so a mistyped menu or item does nothing and the wait that follows fails. Some
 * tests touch state outside the temp directories: the frame-size preferences and the user's home
 * directory.
 */
package uk.co.braleria.commander.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uk.co.braleria.commander.GuiTestUtil.answerNextDialog;
import static uk.co.braleria.commander.GuiTestUtil.find;
import static uk.co.braleria.commander.GuiTestUtil.onEdt;
import static uk.co.braleria.commander.GuiTestUtil.showingFrames;
import static uk.co.braleria.commander.GuiTestUtil.waitFor;

import java.awt.Robot;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uk.co.braleria.commander.GuiTestUtil;
import uk.co.braleria.commander.bookmarks.BookmarksBar;
import uk.co.braleria.commander.gui.file.DirectoryPanel;

class CommanderFrameTest {
	@TempDir
	File tmp;
	File a, b;
	CommanderFrame frame;

	List<File> views() throws Exception {
		return onEdt(() -> {
			List<File> l = new ArrayList<File>();
			for (DirectoryPanel dp : find(frame.getContentPane(), DirectoryPanel.class))
				l.add(dp.getCurrentDirectory());
			return l;
		});
	}

	DirectoryPanel view(int i) throws Exception {
		return onEdt(() -> find(frame.getContentPane(), DirectoryPanel.class).get(i));
	}

	/**
	 * Clicks every item with the given text in every menu with the given name; when nothing
	 * matches, nothing happens.
	 */
	void menu(String name, String item) throws Exception {
		onEdt(() -> {
			for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++) {
				JMenu m = frame.getJMenuBar().getMenu(i);
				for (int j = 0; name.equals(m.getText()) && j < m.getItemCount(); j++) {
					JMenuItem mi = m.getItem(j);
					if (mi != null && item.equals(mi.getText()))
						mi.doClick();
				}
			}
		});
	}

	void focus(DirectoryPanel dp) throws Exception {
		GuiTestUtil.focus(frame, dp);
	}

	/**
	 * Presses all keys in order and releases them in reverse, so VK_CONTROL, VK_B makes a Ctrl+B
	 * chord.
	 */
	static void keys(int... codes) throws Exception {
		Robot r = new Robot();
		for (int c : codes)
			r.keyPress(c);
		for (int i = codes.length - 1; i >= 0; i--)
			r.keyRelease(codes[i]);
	}

	@BeforeEach
	void showTwoViews() throws Exception {
		a = new File(tmp, "a");
		b = new File(tmp, "b");
		new File(a, "sub").mkdirs();
		b.mkdir();
		frame = onEdt(() -> new CommanderFrame(new StatusManager()));
		onEdt(() -> {
			frame.setVisible(true);
			frame.openFiles(a, b);
		});
		// The views show their directories asynchronously, so the test waits for both rather than
		// checking once.
		waitFor("both views", () -> views().equals(Arrays.asList(a, b)));
	}

	@Test
	void splitUnsplitCloseAndResetViews() throws Exception {
		focus(view(0));
		// Splitting view 0 copies its directory into a new view right after it: [a, b] becomes [a,
		// a, b].
		menu("View", "Split current horizontally");
		waitFor("a split", () -> views().equals(Arrays.asList(a, a, b)));
		menu("View", "Split current vertically");
		assertEquals(4, views().size());
		menu("View", "Close current");
		assertEquals(3, views().size());
		focus(view(0));
		// After closing, unsplitting the first view goes back to [a, b], and unsplitting all
		// leaves only [a].
		menu("View", "Unsplit current");
		assertEquals(Arrays.asList(a, b), views());
		menu("View", "Unsplit all");
		assertEquals(Arrays.asList(a), views());

		// Armed before the menu click so that the confirmation the reset opens is answered with
		// Reset.
		answerNextDialog(null, "Reset");
		menu("View", "Reset to default view");
		waitFor("the twin view", () -> views().equals(Arrays.asList(a, a)));
	}

	@Test
	void swapSyncAndBack() throws Exception {
		focus(view(0));
		// Swap turns [a, b] into [b, a]; sync then copies the current directory into the next
		// view, giving [b, b].
		menu("View", "Swap current/next");
		waitFor("swapped views", () -> views().equals(Arrays.asList(b, a)));
		menu("View", "Sync current->next");
		waitFor("synced views", () -> views().equals(Arrays.asList(b, b)));

		focus(view(1));
		// Back on view 1 returns it to a, the directory it showed before the sync.
		menu("View", "Back");
		waitFor("the previous directory", () -> views().equals(Arrays.asList(b, a)));

		DirectoryPanel second = view(1);
		onEdt(() -> second.openFile(new File(a, "sub")));
		waitFor("the sub directory", () -> views().equals(Arrays.asList(b, new File(a, "sub"))));
		// Each directory a view showed is a Back step: from a/sub, Back goes to a and then to b.
		menu("View", "Back");
		waitFor("one step back", () -> views().equals(Arrays.asList(b, a)));
		menu("View", "Back");
		waitFor("two steps back", () -> views().equals(Arrays.asList(b, b)));
	}

	@Test
	void keysMoveTheFocusBetweenViewsAndBookmarks() throws Exception {
		focus(view(0));
		keys(KeyEvent.VK_TAB);
		waitFor("tab to the next view", () -> frame.getCommanderFocus().hasFocus(view(1)));

		BookmarksBar bar = onEdt(() -> find(frame.getContentPane(), BookmarksBar.class).get(0));
		keys(KeyEvent.VK_CONTROL, KeyEvent.VK_B);
		waitFor("the bookmarks bar", () -> bar.hasCommanderFocus());

		// with the bookmarks focused, a bookmark opens in the view focused last
		File home = new File(System.getProperty("user.home"));
		// Creates the home directory if it is missing, so the home button has something to open.
		home.mkdirs();
		onEdt(() -> find(bar, JButton.class).get(0).doClick());
		waitFor("home in the second view", () -> views().equals(Arrays.asList(a, home)));
	}

	@Test
	void ctrlEnterOpensTheSelectionInANewViewAndF8Deletes() throws Exception {
		focus(view(0));
		// Ctrl+Enter inserts a new view of the selected directory, a/sub, right after the current
		// view.
		keys(KeyEvent.VK_CONTROL, KeyEvent.VK_ENTER);
		waitFor("a new view of the selected directory", () -> views().equals(Arrays.asList(a, new File(a, "sub"), b)));

		focus(view(0));
		// Cancelling the F8 confirmation must leave sub in place.
		CompletableFuture<Void> deleteAsked = answerNextDialog(null, "Cancel");
		keys(KeyEvent.VK_F8);
		deleteAsked.get();
		assertTrue(new File(a, "sub").exists());
	}

	@Test
	void newWindowTitleAndSizeAreKept() throws Exception {
		answerNextDialog("Work", "OK");
		menu("File", "Edit Window Title");
		// The title typed into the dialog is followed by a fixed suffix.
		waitFor("the new title", () -> "Work - CommanderBond".equals(frame.getTitle()));

		onEdt(() -> frame.setSize(700, 500));
		// The frame writes its width to the user's preferences under "framewidth"; a new frame
		// built afterwards takes 700 from there.
		waitFor("the size saved", () -> Preferences.userNodeForPackage(CommanderFrame.class).getInt("framewidth", 0) == 700);
		assertEquals(700, onEdt(() -> new CommanderFrame(new StatusManager()).getWidth()));

		// Counting the frames showing beforehand makes the check independent of windows other
		// tests left open.
		int windows = showingFrames().size();
		menu("File", "New Window");
		waitFor("a new window", () -> showingFrames().size() == windows + 1);
	}

	@Test
	void helpShowsTheShortcutsAndAbout() throws Exception {
		menu("Help", "Keyboard shortcuts");
		waitFor("the shortcuts", () -> {
			// Polls all windows for a showing shortcuts dialog whose text holds a known phrase;
			// the about page is checked the same way.
			for (Window w : Window.getWindows())
				if (w instanceof ShortcutsDialog && w.isShowing())
					return find(((ShortcutsDialog) w).getContentPane(), JEditorPane.class).get(0).getText().contains("Set next view to same as current");
			return false;
		});
		menu("Help", "about...");
		waitFor("the about page", () -> {
			for (Window w : Window.getWindows())
				if (w instanceof AboutDialog && w.isShowing())
					return find(((AboutDialog) w).getContentPane(), JEditorPane.class).get(0).getText().contains("twin-pane");
			return false;
		});
	}
}
