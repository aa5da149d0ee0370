/*
 * Checks that Enter and the Launch command open the selected file through the browser launcher.
 * views replaces the browser with a small shell script that appends its first argument to a file,
 * and the tests read that file back to see each call. Further tests check the error when no
 * browser command is set, and that nothing happens with no file selected.
 */
package uk.co.braleria.commander.gui.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uk.co.braleria.commander.GuiTestUtil.answerNextDialog;
import static uk.co.braleria.commander.GuiTestUtil.onEdt;
import static uk.co.braleria.commander.GuiTestUtil.waitFor;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import javax.swing.JDialog;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.Ostermiller.util.Browser;

import uk.co.braleria.commander.gui.FileLauncher;

/** J7: launching a file (Enter, F4) through the browser launcher. */
class LaunchTest {

	@TempDir
	File dir;
	File doc, launched;
	TwoViews v;

	@BeforeEach
	void views(@TempDir File other) throws Exception {
		// the launcher sets up Browser's commands on its first use; after that a test can set its own
		new FileLauncher().launchUrls();
		doc = new File(dir, "doc #1.txt");
		Files.writeString(doc.toPath(), "doc");
		launched = new File(other, "launched");
		File browser = new File(other, "browser.sh");
		// Each call adds one line to launched, so the number of lines counts the launches and each
		// line holds one argument.
		Files.writeString(browser.toPath(), "#!/bin/sh\necho \"$1\" >> " + launched + "\n");
		browser.setExecutable(true);
		// The test expects the launcher's URL to reach the script as its first argument, so the
		// URL can be read back from launched.
		Browser.exec = new String[] { browser + " {0}" };
		v = new TwoViews(dir, other);
		v.select(v.left, "doc #1.txt");
	}

	List<String> launched() throws Exception {
		return launched.exists() ? Files.readAllLines(launched.toPath()) : Collections.emptyList();
	}

	@Test
	void enterAndF4LaunchTheFileThroughTheBrowser() throws Exception {
		// File.toURI percent-encodes the space and '#' in "doc #1.txt", so the script must receive
		// the encoded form, not the plain path.
		String url = doc.toURI().toURL().toString();
		v.key(v.left, "enter");
		waitFor("the browser called by Enter", () -> launched().equals(Collections.singletonList(url)));

		v.command(v.left, "Launch");
		// F4 asks first, and only the "launch" answer runs the browser. Its URL is expected as the
		// second line, after the one written by Enter.
		answerNextDialog(null, "launch").get();
		waitFor("the browser called by F4", () -> launched().size() == 2 && url.equals(launched().get(1)));
	}

	@Test
	void withNoBrowserTheErrorShows() throws Exception {
		// With no command left to run, both paths are expected to show the same error dialog
		// instead of calling a script.
		Browser.exec = new String[0];
		v.key(v.left, "enter");
		TwoViews.waitForMessage("Browser execute command not defined");
		answerNextDialog(null, "OK").get();

		v.command(v.left, "Launch");
		answerNextDialog(null, "launch").get();
		TwoViews.waitForMessage("Browser execute command not defined");
		answerNextDialog(null, "OK").get();
	}

	@Test
	void launchWithNothingSelectedAsksNothing() throws Exception {
		v.selectNothing(v.left);
		v.command(v.left, "Launch");
		v.key(v.left, "enter");
		onEdt(() -> {
			// Runs on the event thread after the two posted actions, so a dialog either of them
			// opened would already be showing.
			for (Window w : Window.getWindows())
				assertTrue(!(w instanceof JDialog) || !w.isShowing(), "no dialog");
		});
		assertEquals(Collections.emptyList(), launched());
	}
}
