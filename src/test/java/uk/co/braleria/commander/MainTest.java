/*
 * Starts the whole program with two directories and checks that it opens one view per directory,
 * in the given order, with the bookmarks bar showing. It then checks that a second window
 * restoring the saved layout shows the same views. Each result is polled with waitFor on the event
 * thread.
 */
package uk.co.braleria.commander;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static uk.co.braleria.commander.GuiTestUtil.find;
import static uk.co.braleria.commander.GuiTestUtil.onEdt;
import static uk.co.braleria.commander.GuiTestUtil.showingFrames;
import static uk.co.braleria.commander.GuiTestUtil.waitFor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uk.co.braleria.commander.bookmarks.BookmarksBar;
import uk.co.braleria.commander.gui.CommanderFrame;
import uk.co.braleria.commander.gui.StatusManager;
import uk.co.braleria.commander.gui.file.DirectoryPanel;
import uk.co.braleria.commander.prefs.UpdatesPanel;

class MainTest {

	/**
	 * Collects the current directory of each DirectoryPanel in component-tree order, so the result
	 * can be compared with an ordered expected list.
	 */
	static List<File> directories(CommanderFrame frame) {
		List<File> l = new ArrayList<File>();
		for (DirectoryPanel dp : find(frame.getContentPane(), DirectoryPanel.class))
			l.add(dp.getCurrentDirectory());
		return l;
	}

	@Test
	void startOpensTheGivenDirectoriesAndTheSavedLayoutComesBack(@TempDir File tmp) throws Exception {
		// Switches off the update-check preference before startup.
		Preferences.userNodeForPackage(UpdatesPanel.class).putBoolean("checkForUpates", false);
		File one = new File(tmp, "one");
		// The space in this name is percent-encoded by toURI, so the second argument only matches
		// if the URL is decoded.
		File two = new File(tmp, "t wo");
		one.mkdir();
		two.mkdir();

		// a directory may also be given as a file URL
		Main.main(new String[] { one.getPath(), two.toURI().toString() });
		waitFor("the main window", () -> showingFrames().size() == 1);
		CommanderFrame frame = showingFrames().get(0);
		// The views fill in after the window shows, so their directories are polled rather than
		// read once.
		waitFor("both views loaded", () -> directories(frame).equals(Arrays.asList(one, two)));
		assertTrue(onEdt(() -> find(frame.getContentPane(), BookmarksBar.class).get(0).isShowing()));

		// closing a window saves its layout; a window that restores the saved layout shows the same views
		CommanderFrame other = onEdt(() -> new CommanderFrame(new StatusManager()));
		onEdt(() -> frame.dispose());
		onEdt(() -> other.loadDefaultView(true));
		waitFor("restored views", () -> directories(other).equals(Arrays.asList(one, two)));
	}
}
