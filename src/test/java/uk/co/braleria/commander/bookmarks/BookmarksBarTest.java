/*
 * Drives BookmarksBar on the Swing event thread through the GuiTestUtil helpers, then checks both
 * the live JTree and what BookmarkReader reads back from the shared bookmarks file. Tests build
 * bars, add bookmarks and folders, and answer the dialogs that mkdir, rename, duplicate and delete
 * open. They compare the text describe builds from a tree with kept(). Bookmarks and folder
 * expansion outlive a bar, so the tests that add nodes remove them again in a finally block. Two
 * tests show a full CommanderFrame and send real mouse and key events, so they need a display and
 * window focus.
 */
package uk.co.braleria.commander.bookmarks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uk.co.braleria.commander.GuiTestUtil.answerNextDialog;
import static uk.co.braleria.commander.GuiTestUtil.drag;
import static uk.co.braleria.commander.GuiTestUtil.find;
import static uk.co.braleria.commander.GuiTestUtil.onEdt;
import static uk.co.braleria.commander.GuiTestUtil.waitFor;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uk.co.braleria.commander.gui.CommanderFocus;
import uk.co.braleria.commander.gui.CommanderFrame;
import uk.co.braleria.commander.gui.StatusManager;
import uk.co.braleria.commander.gui.ctable.CommanderTable;
import uk.co.braleria.commander.gui.ctable.RowHeaderTable;
import uk.co.braleria.commander.gui.file.DirectoryPanel;

class BookmarksBarTest {

	/**
	 * An Opener that ignores every request, for tests that never check what a bookmark opens.
	 */
	static final BookmarksBar.Opener opener = new BookmarksBar.Opener() {
		public void open(List<File> files) {
		}
		public void restoreFrameViews(String name, Element viewBookmarks, boolean openInNewFrame) {
		}
		public void restoreSingleView(Element el) {
		}
	};

	/**
	 * A new bar starts from the kept state, so the tree returned here shows what the next bar a
	 * user opens would show.
	 */
	static JTree newBarTree() throws Exception {
		return onEdt(() -> find(new BookmarksBar(opener, new CommanderFocus()), JTree.class).get(0));
	}

	static JTree tree(BookmarksBar bar) throws Exception {
		return onEdt(() -> find(bar, JTree.class).get(0));
	}

	/**
	 * Throws NullPointerException when nothing is selected; the tests rely on the bar selecting
	 * each node it has just created.
	 */
	static DefaultMutableTreeNode selected(JTree jt) throws Exception {
		return onEdt(() -> (DefaultMutableTreeNode) jt.getSelectionPath().getLastPathComponent());
	}

	static void select(JTree jt, DefaultMutableTreeNode node) throws Exception {
		onEdt(() -> jt.setSelectionPath(new TreePath(node.getPath())));
	}

	/** runs a bar command that asks for a name or a yes, answering with the input and button */
	static void answered(String input, String button, Runnable command) throws Exception {
		// The answer is armed before the command runs, so it is already waiting when the command's
		// dialog appears; get() then blocks until that dialog has been answered.
		CompletableFuture<Void> answer = answerNextDialog(input, button);
		onEdt(command);
		answer.get();
	}

	/** takes the nodes a test added out of the shared bookmarks again */
	static void remove(JTree jt, DefaultMutableTreeNode... nodes) throws Exception {
		onEdt(() -> {
			// Removing through the DefaultTreeModel fires its node-removed event, which removing
			// the child from its parent node directly would not.
			for (DefaultMutableTreeNode n : nodes)
				((DefaultTreeModel) jt.getModel()).removeNodeFromParent(n);
		});
	}

	/** the bookmarks under the node, one a line: name, folder or files or view, indented by depth */
	static String describe(Object node) {
		// A folder line ends in " folder", a view in " view", its single-panel flag and its
		// element as compact XML, and a file bookmark in its file list, e.g. "J16 place [/tmp/x]".
		StringBuilder sb = new StringBuilder();
		for (Object o : Collections.list(((DefaultMutableTreeNode) node).children())) {
			Bookmark b = (Bookmark) ((DefaultMutableTreeNode) o).getUserObject();
			sb.append(b.getName()).append(b.isDirectory() ? " folder" : b.isViewBookmark()
					? " view " + b.isSinglePanelBookmark() + new XMLOutputter(Format.getCompactFormat()).outputString(b.getEl()) : " " + b.getFiles()).append('\n');
			// Child lines come from the same method and get two extra spaces; a childless node
			// gives "", which splits to one empty string, and that is skipped.
			for (String line : describe(o).split("\n"))
				if (!line.isEmpty())
					sb.append("  ").append(line).append('\n');
		}
		return sb.toString();
	}

	/** what ~/.commanderbond/bookmarks.xml holds now */
	static String kept() {
		// Reads the file afresh and renders it with describe, so the result compares directly with
		// describe on a live tree root.
		return describe(BookmarkReader.getInstance().readBookmarks(false).getRoot());
	}

	@Test
	void folderExpansionIsKeptForTheNextBar() throws Exception {
		JTree first = newBarTree();
		// Checking both expand and collapse keeps the first assertion from passing only because
		// row 0 was open by default.
		onEdt(() -> first.expandRow(0));
		assertTrue(newBarTree().isExpanded(0));

		onEdt(() -> first.collapseRow(0));
		assertFalse(newBarTree().isExpanded(0));
	}

	@Test
	void bookmarkInANewFolderOpensOnEnterAndIsKeptInTheFile(@TempDir File dir) throws Exception {
		List<List<File>> opened = new ArrayList<List<File>>();
		BookmarksBar bar = onEdt(() -> new BookmarksBar(new BookmarksBar.Opener() {
			public void open(List<File> files) {
				opened.add(files);
			}
			public void restoreFrameViews(String name, Element viewBookmarks, boolean openInNewFrame) {
			}
			public void restoreSingleView(Element el) {
			}
		}, new CommanderFocus()));
		JTree jt = tree(bar);
		// Starts with no selection; afterwards selected() reads the folder that mkdir left
		// selected.
		onEdt(() -> jt.clearSelection());
		answered("J16 new folder", "OK", bar::mkdir);
		DefaultMutableTreeNode folder = selected(jt);
		// The bookmark goes inside the folder, so the kept text shows it on the next line,
		// indented two spaces under the folder line.
		onEdt(() -> bar.addBookmark("J16 place", folder, -1, dir));
		assertTrue(kept().contains("J16 new folder folder\n  J16 place [" + dir + "]\n"));

		// Fires the action bound to plain Enter in the tree's ancestor input map directly, so no
		// keyboard focus is needed; it opens the selected bookmark, giving the first entry, [dir],
		// in opened.
		onEdt(() -> jt.getActionMap().get(jt.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).get(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0)))
				.actionPerformed(new ActionEvent(jt, ActionEvent.ACTION_PERFORMED, "enter")));
		// The home button is found by its tooltip; clicking it after Enter gives the second entry
		// in opened, the user's home directory.
		onEdt(() -> {
			for (JButton b : find(bar, JButton.class))
				if ("Open your home directory".equals(b.getToolTipText()))
					b.doClick();
		});
		assertEquals(List.of(List.of(dir), List.of(new File(System.getProperty("user.home")))), opened);

		// rename acts on the selection, which is still the bookmark added above.
		answered("J16 renamed", "OK", bar::rename);
		assertTrue(kept().contains("J16 new folder folder\n  J16 renamed [" + dir + "]\n"));

		select(jt, folder);
		// With the folder selected, answering Yes deletes it along with the bookmark inside it, so
		// the renamed name leaves the file.
		answered(null, "Yes", bar::delete);
		assertFalse(kept().contains("J16 renamed"));
	}

	@Test
	void bookmarksFileReadsBackAsTheSameTree(@TempDir File dir) throws Exception {
		BookmarksBar bar = onEdt(() -> new BookmarksBar(opener, new CommanderFocus()));
		JTree jt = tree(bar);
		// A view bookmark's element: one DirectoryPanel view whose state is the temp directory's
		// path.
		Element viewState = new Element("viewstate").addContent(new Element("view").setAttribute("type", "DirectoryPanel")
				.setAttribute("state", dir.getPath()));
		onEdt(() -> {
			bar.addBookmark(viewState, "J16 view", null, -1);
			// The second file's name has a space, so the test checks that such a path is written
			// and read back unchanged.
			bar.addBookmark("J16 pair", null, -1, dir, new File(dir, "with space"));
		});
		DefaultMutableTreeNode pair = selected(jt);
		// The pair was added last and is selected; the view was added just before it, so it is the
		// previous sibling.
		DefaultMutableTreeNode view = (DefaultMutableTreeNode) pair.getPreviousSibling();
		try {
			// Comparing the whole tree, not a substring, checks every entry, including ones from
			// before this test, reads back identically.
			assertEquals(describe(jt.getModel().getRoot()), kept());
		} finally {
			remove(jt, view, pair);
		}
	}

	@Test
	void folderExpansionIsKeptWhenABookmarkIsInsertedBeforeIt(@TempDir File dir) throws Exception {
		BookmarksBar bar = onEdt(() -> new BookmarksBar(opener, new CommanderFocus()));
		JTree jt = tree(bar);
		onEdt(() -> bar.addBookmark("J16 leaf", null, -1, dir));
		DefaultMutableTreeNode leaf = selected(jt);
		answered("J16 folder", "OK", bar::mkdir);
		DefaultMutableTreeNode folder = selected(jt);
		onEdt(() -> bar.addBookmark("J16 inner", folder, -1, dir));
		assertTrue(onEdt(() -> jt.isExpanded(new TreePath(folder.getPath()))));

		// the copy goes in before the leaf, so the folder moves one place down
		select(jt, leaf);
		answered("J16 copy", "OK", bar::duplicate);
		DefaultMutableTreeNode copy = selected(jt);
		try {
			// The duplicate moves the folder down one row, so the check uses the folder's path,
			// not a row number.
			assertTrue(newBarTree().isExpanded(new TreePath(folder.getPath())));
		} finally {
			// The nodes a test adds must be removed, or they stay in the shared file for later
			// tests and runs.
			remove(jt, copy, leaf, folder);
		}
	}

	@Test
	void directoryDraggedFromAViewOntoAFolderBecomesABookmarkInIt(@TempDir File dir) throws Exception {
		// dragged is the only entry in dir, so the listing waited for below has exactly one row,
		// row 0.
		File dragged = new File(dir, "dragged");
		dragged.mkdir();
		CommanderFrame frame = shownFrame();
		DirectoryPanel view = onEdt(() -> find(frame.getContentPane(), DirectoryPanel.class).get(0));
		JTree jt = tree(bar(frame));
		onEdt(() -> {
			view.openFile(dir);
			jt.clearSelection();
		});
		waitFor("the listing", () -> find(view, CommanderTable.class).get(0).getRowCount() == 1);
		answered("J15 folder", "OK", bar(frame)::mkdir);
		DefaultMutableTreeNode folder = selected(jt);

		// The drag starts at row 0 of the view's row header and ends on the folder's row in the
		// bar.
		Point start = onScreen(find(view, RowHeaderTable.class).get(0), 0);
		Point end = onScreen(jt, onEdt(() -> jt.getRowForPath(new TreePath(folder.getPath()))));
		// The drop asks for a name; answering OK with no input keeps the offered name, which the
		// kept text shows as "dragged".
		CompletableFuture<Void> named = answerNextDialog(null, "OK");
		drag(start, end);
		named.get();

		try {
			waitFor("the bookmark kept", () -> kept().contains("J15 folder folder\n  dragged [" + dragged + "]\n"));
		} finally {
			remove(jt, folder);
		}
	}

	@Test
	void f2InTheBarRunsAUserCommandAsInTheViews() throws Exception {
		JTree jt = tree(bar(shownFrame()));
		// A real click on row 0 gives the tree true keyboard focus, which the F2 key press needs.
		Point row = onScreen(jt, 0);
		Robot robot = new Robot();
		// Waits 30 ms after each Robot event so the window can process it.
		robot.setAutoDelay(30);
		robot.mouseMove(row.x, row.y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		waitFor("the bookmarks focused", jt::isFocusOwner);

		// F2 must open a dialog; cancelling it ends the test with nothing run.
		CompletableFuture<Void> selector = answerNextDialog(null, "Cancel");
		robot.keyPress(KeyEvent.VK_F2);
		robot.keyRelease(KeyEvent.VK_F2);
		selector.get();
	}

	static CommanderFrame shownFrame() throws Exception {
		CommanderFrame frame = onEdt(() -> new CommanderFrame(new StatusManager()));
		onEdt(() -> frame.setVisible(true));
		// Asks for focus again on each poll until the window reports it is focused, since one
		// request may be ignored.
		waitFor("the window focused", () -> {
			if (!frame.isFocused())
				frame.requestFocusInWindow();
			return frame.isFocused();
		});
		return frame;
	}

	static BookmarksBar bar(CommanderFrame frame) throws Exception {
		return onEdt(() -> find(frame.getContentPane(), BookmarksBar.class).get(0));
	}

	/** the middle of the row of a table or tree, on the screen */
	static Point onScreen(JComponent c, int row) throws Exception {
		return onEdt(() -> {
			// A tree gives its row bounds; any other component is cast to RowHeaderTable, and the
			// cell is row, column 0.
			Rectangle r = c instanceof JTree ? ((JTree) c).getRowBounds(row) : ((RowHeaderTable) c).getCellRect(row, 0, true);
			// The middle of the rectangle, e.g. bounds at (0, 20) sized 100 by 18 give (50, 29),
			// before conversion to screen coordinates.
			Point p = new Point(r.x + r.width / 2, r.y + r.height / 2);
			SwingUtilities.convertPointToScreen(p, c);
			return p;
		});
	}
}
