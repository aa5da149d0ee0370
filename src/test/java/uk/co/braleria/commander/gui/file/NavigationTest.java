/*
 * Checks moving between directories in the left view: Enter, double click, parent, the location
 * bar, jumps past single-child directories, type-ahead, marking, and a directory deleted from
 * disk. views builds a tree in which sub holds only "only", which holds only deep with two files,
 * so the jump commands have a chain to skip. Actions are started through TwoViews or the table's
 * action map, and waitFor polls until the current directory or the row names match.
 */
package uk.co.braleria.commander.gui.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uk.co.braleria.commander.GuiTestUtil.answerNextDialog;
import static uk.co.braleria.commander.GuiTestUtil.find;
import static uk.co.braleria.commander.GuiTestUtil.onEdt;
import static uk.co.braleria.commander.GuiTestUtil.waitFor;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uk.co.braleria.commander.gui.AutocompleteJumper;
import uk.co.braleria.commander.gui.ctable.CommanderTable;

/** J5: moving around the directories of a view. */
class NavigationTest {

	@TempDir
	File dir;
	File sub, deep;
	TwoViews v;

	@BeforeEach
	void views(@TempDir File other) throws Exception {
		new File(dir, "alpha").mkdir();
		sub = new File(dir, "sub");
		deep = new File(sub, "only/deep");
		deep.mkdirs();
		for (String name : new String[] { "apple.txt", "mango.md", "zebra.txt", "sub/only/deep/f1", "sub/only/deep/f2" })
			Files.writeString(new File(dir, name).toPath(), name);
		v = new TwoViews(dir, other);
	}

	/** the names the view lists, top to bottom */
	static List<String> rows(DirectoryPanel dp) throws Exception {
		// Reads the rows on the event thread, because the table model is changed there.
		return onEdt(() -> {
			List<String> l = new ArrayList<String>();
			for (int i = 0; i < find(dp, CommanderTable.class).get(0).getRowCount(); i++)
				l.add(dp.getRowName(i));
			return l;
		});
	}

	List<File> selected() throws Exception {
		return onEdt(() -> v.left.getSelectedFiles(true, false, false));
	}

	@Test
	void enterDoubleClickParentAndRefresh() throws Exception {
		v.select(v.left, "sub");
		v.key(v.left, "enter");
		waitFor("sub opened by Enter", () -> sub.equals(v.left.getCurrentDirectory()));

		v.key(v.left, "openparent");
		waitFor("the parent, with sub selected", () -> dir.equals(v.left.getCurrentDirectory()) && selected().equals(Collections.singletonList(sub)));

		onEdt(() -> {
			CommanderTable t = find(v.left, CommanderTable.class).get(0);
			Rectangle r = t.getCellRect(t.getSelectedRow(), 1, true);
			// A double click, with a click count of 2, in column 1 of the selected row, which is
			// expected to open sub.
			t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, r.x + 5, r.y + 5, 2, false, MouseEvent.BUTTON1));
		});
		waitFor("sub opened by a double click", () -> sub.equals(v.left.getCurrentDirectory()));

		new File(sub, "new.txt").createNewFile();
		v.key(v.left, "refresh");
		// Directories are listed before files, so "only" comes ahead of new.txt.
		waitFor("the new file after refresh", () -> rows(v.left).equals(Arrays.asList("only", "new.txt")));
	}

	@Test
	void locationBarOpensTheTypedDirectory() throws Exception {
		v.key(v.left, "lbar");
		onEdt(() -> {
			v.left.locationField.setText(deep.getPath());
			v.left.locationField.postActionEvent();
		});
		waitFor("the typed directory", () -> deep.equals(v.left.getCurrentDirectory()) && rows(v.left).equals(Arrays.asList("f1", "f2")));
	}

	@Test
	void jumpsOverDirectoriesWithASingleChild() throws Exception {
		v.select(v.left, "sub");
		v.key(v.left, "jumpdown");
		// From sub, the jump passes through sub and "only", which each have one child, and stops
		// at deep, which has f1 and f2.
		waitFor("the first directory with more than one child", () -> deep.equals(v.left.getCurrentDirectory()));

		v.key(v.left, "selectancestor");
		// Going up from deep, "only" and sub each have a single child, so the first ancestor with
		// more is dir, which holds alpha, sub and three files.
		waitFor("the first ancestor with more than one child", () -> dir.equals(v.left.getCurrentDirectory()));

		// jumping down from a directory removed from disk stays put
		v.select(v.left, "alpha");
		v.key(v.left, "enter");
		waitFor("alpha opened", () -> new File(dir, "alpha").equals(v.left.getCurrentDirectory()));
		assertTrue(new File(dir, "alpha").delete());
		// Called directly on the event thread rather than through invokeLater, so the assertion
		// below sees the view after the action has run.
		onEdt(() -> find(v.left, CommanderTable.class).get(0).getActionMap().get("jumpdown").actionPerformed(new ActionEvent(v.left, ActionEvent.ACTION_PERFORMED, "jumpdown")));
		assertEquals(new File(dir, "alpha"), v.left.getCurrentDirectory());
	}

	@Test
	void typeAheadHomeEndMarkAndClear() throws Exception {
		// Directories first (alpha, sub), then the files by name.
		waitFor("the listing", () -> rows(v.left).equals(Arrays.asList("alpha", "sub", "apple.txt", "mango.md", "zebra.txt")));
		onEdt(() -> {
			CommanderTable t = find(v.left, CommanderTable.class).get(0);
			for (KeyListener kl : t.getKeyListeners())
				if (kl instanceof AutocompleteJumper)
					for (char c : "ma".toCharArray())
						kl.keyTyped(new KeyEvent(t, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, c));
		});
		assertEquals(Collections.singletonList(new File(dir, "mango.md")), selected());

		v.key(v.left, "fr");
		v.key(v.left, "mark");
		v.key(v.left, "lr");
		v.key(v.left, "mark");
		// The two row keys before each mark are expected to reach the first row (alpha) and the
		// last (zebra.txt), so these two end up marked.
		waitFor("Home and End marked", () -> v.left.getSelectedFiles(false, true, false).equals(Arrays.asList(new File(dir, "alpha"), new File(dir, "zebra.txt"))));

		v.key(v.left, "clear");
		waitFor("marks and selection cleared", () -> v.left.getSelectedFiles(true, true, false).isEmpty());
	}

	@Test
	void enterOpenAndMarkWithNothingSelectedStayPut() throws Exception {
		v.selectNothing(v.left);
		onEdt(() -> {
			CommanderTable t = find(v.left, CommanderTable.class).get(0);
			// The three actions run one after another on the event thread; with no row selected,
			// none may change directory or mark anything.
			for (String command : new String[] { "enter", "openchild", "mark" })
				t.getActionMap().get(command).actionPerformed(new ActionEvent(t, ActionEvent.ACTION_PERFORMED, command));
		});
		assertEquals(dir, v.left.getCurrentDirectory());
		assertTrue(v.left.getSelectedFiles(true, true, false).isEmpty());
	}

	@Test
	void aDirectoryGoneFromDiskOpensItsFirstExtantAncestor() throws Exception {
		v.select(v.left, "alpha");
		assertTrue(new File(dir, "alpha").delete());
		v.key(v.left, "openchild");
		// alpha is gone when it is opened, so the dialog offers its nearest existing ancestor,
		// dir, which is then listed without alpha.
		answerNextDialog(null, "open first extant ancestor").get();
		waitFor("the parent listed again without alpha", () -> rows(v.left).equals(Arrays.asList("sub", "apple.txt", "mango.md", "zebra.txt")));
	}
}
