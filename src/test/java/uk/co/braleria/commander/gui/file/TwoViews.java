package uk.co.braleria.commander.gui.file;

import static uk.co.braleria.commander.GuiTestUtil.find;
import static uk.co.braleria.commander.GuiTestUtil.onEdt;
import static uk.co.braleria.commander.GuiTestUtil.waitFor;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

import uk.co.braleria.commander.GuiTestUtil;
import uk.co.braleria.commander.gui.CommanderFrame;
import uk.co.braleria.commander.gui.HtmlDialog;
import uk.co.braleria.commander.gui.StatusManager;
import uk.co.braleria.commander.gui.ctable.CommanderTable;
import uk.co.braleria.commander.gui.util.ActionDispatcher;

/** A showing window with two directory views, and the ways a user reaches the file jobs in it. */
class TwoViews {
	/**
	 * The frame is built and shown on the event thread. The constructor returns only when both
	 * views list their directories and the left view has the focus.
	 */
	final CommanderFrame frame;
	final DirectoryPanel left, right;

	TwoViews(File leftDir, File rightDir) throws Exception {
		frame = onEdt(() -> new CommanderFrame(new StatusManager()));
		onEdt(() -> {
			frame.setVisible(true);
			// setVisible and openFiles run in one event-thread task, in this order.
			frame.openFiles(leftDir, rightDir);
		});
		// The first DirectoryPanel found is the left view, the second the right.
		left = onEdt(() -> find(frame.getContentPane(), DirectoryPanel.class).get(0));
		right = onEdt(() -> find(frame.getContentPane(), DirectoryPanel.class).get(1));
		waitFor("both views", () -> leftDir.equals(left.getCurrentDirectory()) && rightDir.equals(right.getCurrentDirectory()));
		focus(left);
	}

	void focus(DirectoryPanel dp) throws Exception {
		GuiTestUtil.focus(frame, dp);
	}

	/** the names the view lists (call on the event thread) */
	List<String> listed(DirectoryPanel dp) {
		List<String> l = new ArrayList<String>();
		for (int row = 0; row < find(dp, CommanderTable.class).get(0).getRowCount(); row++)
			l.add(dp.getRowName(row));
		return l;
	}

	/** selects the named files of the view's directory, once the view lists them */
	void select(DirectoryPanel dp, String... names) throws Exception {
		// Names are resolved against the directory the view shows now, so call this only after the
		// view has opened the right one.
		List<File> files = new ArrayList<File>();
		for (String n : names)
			files.add(new File(dp.getCurrentDirectory(), n));
		waitFor("the selection " + files, () -> {
			// selectFiles is retried on every poll, because the listing may still be loading. The
			// comparison uses sets, so order does not matter.
			dp.selectFiles(files);
			return new HashSet<File>(dp.getSelectedFiles(true, true, false)).equals(new HashSet<File>(files));
		});
	}

	void selectNothing(DirectoryPanel dp) throws Exception {
		onEdt(() -> find(dp, CommanderTable.class).get(0).clearSelection());
	}

	/** starts the Commander menu's command (Copy, Move, ...) on the view later on the event thread, as its key does */
	void command(DirectoryPanel dp, String name) {
		SwingUtilities.invokeLater(() -> {
			// A new set of actions is made on each call. Every action with that name runs; if none
			// has it, nothing happens.
			for (Action a : ActionDispatcher.getInstance().createCommanderActions(dp))
				if (name.equals(a.getValue(Action.NAME)))
					a.actionPerformed(new ActionEvent(dp, ActionEvent.ACTION_PERFORMED, name));
		});
	}

	/** starts the action bound to the view's table under that command (enter, paste, copynames, ...) */
	void key(DirectoryPanel dp, String command) {
		// A command with no bound action throws a NullPointerException on the event thread, not in
		// the caller.
		SwingUtilities.invokeLater(() -> find(dp, CommanderTable.class).get(0).getActionMap().get(command)
				.actionPerformed(new ActionEvent(dp, ActionEvent.ACTION_PERFORMED, command)));
	}

	/** opens the view's context menu with the right mouse button and clicks the item (none if null) later on the event thread */
	void popup(DirectoryPanel dp, String item) throws Exception {
		JMenuItem mi = onEdt(() -> {
			CommanderTable t = find(dp, CommanderTable.class).get(0);
			// The right-button press lands at (5, 5), on the first row if there is one.
			t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 5, 5, 1, true, MouseEvent.BUTTON3));
			for (MenuElement me : MenuSelectionManager.defaultManager().getSelectedPath())
				if (me instanceof JPopupMenu)
					for (MenuElement e : ((JPopupMenu) me).getSubElements())
						if (e instanceof JMenuItem && item != null && item.equals(((JMenuItem) e).getText()))
							return (JMenuItem) e;
			return null;
		});
		SwingUtilities.invokeLater(() -> {
			// The popup is closed before the item is clicked. With a null item the menu is only
			// opened and closed.
			MenuSelectionManager.defaultManager().clearSelectedPath();
			if (mi != null)
				mi.doClick();
		});
	}

	/** waits for a message dialog saying something with that text in it */
	static void waitForMessage(String part) throws Exception {
		waitFor("a message with " + part, () -> showingMessage(part));
	}

	/** true if a dialog asks or tells anything with that text in it ("" for any) */
	static boolean showingMessage(String part) {
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && w.isShowing())
				for (JOptionPane op : find(((JDialog) w).getContentPane(), JOptionPane.class))
					if (String.valueOf(op.getMessage()).contains(part))
						return true;
		return false;
	}

	/** closes the dialogs a failed test may have left open, so the next window gets the focus */
	static void closeDialogs() throws Exception {
		onEdt(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing())
					w.dispose();
		});
	}

	/** the words of text in the showing result window of that title, which is then closed */
	static List<String> resultWords(String title) throws Exception {
		waitFor("the window " + title, () -> resultWindow(title) != null);
		return onEdt(() -> {
			HtmlDialog d = resultWindow(title);
			JEditorPane jep = find(d.getContentPane(), JEditorPane.class).get(0);
			List<String> l = new ArrayList<String>();
			try {
				// Words are split on runs of whitespace after trimming. Empty text gives a single
				// empty word, [""].
				for (String s : jep.getDocument().getText(0, jep.getDocument().getLength()).trim().split("\\s+"))
					l.add(s);
			} catch (BadLocationException e) {
				throw new AssertionError(e);
			}
			// The window is disposed, so a later wait for the same title finds a new window.
			d.dispose();
			return l;
		});
	}

	private static HtmlDialog resultWindow(String title) {
		for (Window w : Window.getWindows())
			if (w instanceof HtmlDialog && w.isShowing() && title.equals(((HtmlDialog) w).getTitle()))
				return (HtmlDialog) w;
		return null;
	}

	static List<String> names(File dir) {
		// list() returns null for something that is not a directory, and sort then throws. Names
		// are sorted so the result does not depend on the file system's order.
		String[] l = dir.list();
		Arrays.sort(l);
		return Arrays.asList(l);
	}
}
