/*
 * Checks the status bar of a CommanderFrame: file and selection counts for the focused view, and a
 * copy's result until the view is left. Also checks that a DirectoryPanel blocked for a background
 * job unblocks when the job's work throws. statusShows matches a suffix on any JLabel in the
 * content pane.
 */
package uk.co.braleria.commander.gui;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static uk.co.braleria.commander.GuiTestUtil.answerNextDialog;
import static uk.co.braleria.commander.GuiTestUtil.find;
import static uk.co.braleria.commander.GuiTestUtil.focus;
import static uk.co.braleria.commander.GuiTestUtil.onEdt;
import static uk.co.braleria.commander.GuiTestUtil.waitFor;

import java.io.File;

import javax.swing.JLabel;

import ns.gui.SwingWorker3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uk.co.braleria.commander.gui.ctable.CommanderTable;
import uk.co.braleria.commander.gui.file.DirectoryPanel;

class CommanderViewPanelTest {

	/**
	 * Matches a suffix on any label in the frame, and skips labels whose text is null.
	 */
	static boolean statusShows(CommanderFrame frame, String text) {
		for (JLabel l : find(frame.getContentPane(), JLabel.class))
			if (l.getText() != null && l.getText().endsWith(text))
				return true;
		return false;
	}

	@Test
	void statusBarCountsFilesAndSelectionOfTheFocusedView(@TempDir File dir) throws Exception {
		for (String name : new String[] { "a", "b", "c" })
			new File(dir, name).createNewFile();
		CommanderFrame frame = onEdt(() -> new CommanderFrame(new StatusManager()));
		DirectoryPanel panel = onEdt(() -> find(frame.getContentPane(), DirectoryPanel.class).get(0));
		CommanderTable table = onEdt(() -> find(panel, CommanderTable.class).get(0));
		onEdt(() -> frame.getCommanderFocus().giveFocus(panel));
		onEdt(() -> panel.openFile(dir));
		// Opening a directory of three files shows one of them selected.
		waitFor("the listing", () -> statusShows(frame, "3 files, 1 selected/marked"));

		// Adding rows 1 and 2 to the selection already on row 0 makes three selected.
		onEdt(() -> table.addRowSelectionInterval(1, 2));
		waitFor("the selection count", () -> statusShows(frame, "3 files, 3 selected/marked"));
	}

	@Test
	void statusBarShowsTheResultOfACopyUntilTheViewIsLeft(@TempDir File tmp) throws Exception {
		File from = new File(tmp, "from");
		File to = new File(tmp, "to");
		from.mkdir();
		to.mkdir();
		new File(from, "x.txt").createNewFile();
		CommanderFrame frame = onEdt(() -> new CommanderFrame(new StatusManager()));
		onEdt(() -> {
			frame.setVisible(true);
			frame.openFiles(from, to);
		});
		DirectoryPanel source = onEdt(() -> find(frame.getContentPane(), DirectoryPanel.class).get(0));
		waitFor("the listing", () -> "x.txt".equals(source.getRowName(0)));
		focus(frame, source);

		// The copy opens a dialog; it is answered with the "Copy (skip)" button.
		answerNextDialog(null, "Copy (skip)");
		onEdt(() -> source.copy());
		waitFor("the save result", () -> statusShows(frame, "to save 1 file"));
		assertTrue(new File(to, "x.txt").exists());
		// After half a second the copy's result must still be shown, not replaced by the counts.
		Thread.sleep(500);
		assertTrue(onEdt(() -> statusShows(frame, "to save 1 file")));

		// Focusing the view again brings the counts back, in the singular for one file.
		focus(frame, source);
		waitFor("the counts again", () -> statusShows(frame, "1 file, 1 selected/marked"));
	}

	@Test
	void aJobWhoseWorkThrowsStillUnblocksTheView() throws Exception {
		CommanderFrame frame = onEdt(() -> new CommanderFrame(new StatusManager()));
		DirectoryPanel panel = onEdt(() -> find(frame.getContentPane(), DirectoryPanel.class).get(0));
		onEdt(() -> {
			// construct throws, yet finished still runs unblockInput, so the wait panel must hide.
			panel.blockInput("Move 1 file(s)", 0);
			new SwingWorker3() {
				public Object construct() {
					throw new IllegalStateException("move failed");
				}
				public void finished() {
					panel.unblockInput();
				}
			}.start();
		});
		waitFor("the view unblocked", () -> !panel.waitPanel.isVisible());
	}
}
