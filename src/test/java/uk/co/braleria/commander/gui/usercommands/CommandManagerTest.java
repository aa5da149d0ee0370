/*
 * Drives user commands end to end: saving a command and running it from a DirectoryPanel selection
 * through the chooser dialog, reading its output window, setting the shell command in PrefsDialog,
 * round-tripping a command through CommandEditorPanel, and building the FILES environment
 * variable. Each test starts with commands.xml deleted from the prefs directory, so commands saved
 * earlier do not leak in. The helpers give a window with real files selected, find the showing
 * OutputDialog, and compute FILES through a minimal CommanduleContext.
 */
package uk.co.braleria.commander.gui.usercommands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uk.co.braleria.commander.GuiTestUtil.answerNextDialog;
import static uk.co.braleria.commander.GuiTestUtil.find;
import static uk.co.braleria.commander.GuiTestUtil.onEdt;
import static uk.co.braleria.commander.GuiTestUtil.waitFor;

import java.awt.Window;
import java.io.File;
import java.lang.ref.Reference;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uk.co.braleria.commander.AppProperties;
import uk.co.braleria.commander.Main;
import uk.co.braleria.commander.gui.CommanderFrame;
import uk.co.braleria.commander.gui.CommanduleContext;
import uk.co.braleria.commander.gui.StatusManager;
import uk.co.braleria.commander.gui.file.DirectoryPanel;
import uk.co.braleria.commander.gui.file.FilesChangedEvent;
import uk.co.braleria.commander.io.FileEventManager;
import uk.co.braleria.commander.prefs.PrefsDialog;

class CommandManagerTest {

	@BeforeEach
	void noCommandsYet() {
		// The delete result is ignored, so a missing file is fine.
		new File(AppProperties.getInstance().getPrefsDirectory(), "commands.xml").delete();
	}

	/** a window whose first view shows the directory with these files selected */
	static DirectoryPanel viewWithSelection(File dir, String... names) throws Exception {
		// Creates each named file in dir and ignores whether it already existed. The directory is
		// then opened in the frame's first view.
		List<File> files = new ArrayList<File>();
		for (String n : names) {
			files.add(new File(dir, n));
			new File(dir, n).createNewFile();
		}
		CommanderFrame frame = onEdt(() -> new CommanderFrame(new StatusManager()));
		DirectoryPanel view = onEdt(() -> find(frame.getContentPane(), DirectoryPanel.class).get(0));
		onEdt(() -> view.openFile(dir));
		// The selection is applied again on every poll until it reads back equal to the list, in
		// the same order, with the flags given.
		waitFor("the selection", () -> {
			view.selectFiles(files);
			return view.getSelectedFiles(true, true, false).equals(files);
		});
		return view;
	}

	/**
	 * Checks every AWT window and returns the first showing OutputDialog, or null when none is
	 * showing.
	 */
	static CommandManager.OutputDialog showingOutput() {
		for (Window w : Window.getWindows())
			if (w instanceof CommandManager.OutputDialog && w.isShowing())
				return (CommandManager.OutputDialog) w;
		return null;
	}

	static String filesVariable(UserCommand uc, String... names) {
		List<File> files = new ArrayList<File>();
		for (String n : names)
			files.add(new File(n));
		// The process builder is only built to read its environment and is never started. The
		// directory is null, so FILES depends on the selected files alone.
		return uc.createProcessBuilder(new CommanduleContext() {
			public File getDirectory() {
				return null;
			}
			public List<File> getSelectedFiles() {
				return files;
			}
		}).environment().get("FILES");
	}

	@Test
	void chosenCommandRunsInTheViewsDirectoryWithItsSelectionAndShowsTheOutput(@TempDir File dir) throws Exception {
		// sh -c prints FILES and then the working directory, so the output proves both the
		// selection and that the command ran in dir. Refresh-after should yield one
		// directoryChanged event for dir.
		UserCommand uc = new UserCommand("list");
		uc.setCommand("sh");
		uc.setArgs(Arrays.asList("-c", "echo \"FILES=$FILES\"; pwd"));
		uc.setRefreshDirectoryAfter(true);
		CommandManager.getInstance().saveCommand(uc);
		List<File> reloaded = Collections.synchronizedList(new ArrayList<File>());
		// Records every directory reported as changed. The list is synchronized so the test thread
		// can read it while events are added from elsewhere.
		FileEventManager.getInstance().addListener(new FileEventManager.FileEventListener() {
			public void filesChanged(FilesChangedEvent fe) {
			}
			public void directoryChanged(File d) {
				reloaded.add(d);
			}
		});
		DirectoryPanel view = viewWithSelection(dir, "a b.txt", "c.txt");

		// The chooser is opened later on the EDT, and answerNextDialog is set to answer the next
		// dialog with OK. Its future is joined at the end, so a failure there still fails the
		// test.
		SwingUtilities.invokeLater(view::usercommand); // F2
		CompletableFuture<Void> chosen = answerNextDialog(null, "OK");
		waitFor("the output window", () -> showingOutput() != null);
		JTextPane output = onEdt(() -> find(showingOutput().getContentPane(), JTextPane.class).get(0));
		// pwd prints the canonical path, so the test waits for that text. It then checks the
		// default FILES form: the space in "a b.txt" is escaped with a backslash and names are
		// separated by a space.
		waitFor("the output", () -> output.getText().contains(dir.getCanonicalPath()));
		assertTrue(output.getText().contains("FILES=a\\ b.txt c.txt"), output.getText());
		waitFor("the directory reloaded", () -> reloaded.contains(dir));
		// Pressing Clear in the output window must not refresh again, so dir must appear in the
		// list exactly once.
		onEdt(() -> {
			for (AbstractButton b : find(showingOutput().getContentPane(), AbstractButton.class))
				if ("Clear".equals(b.getText()))
					b.doClick();
		});
		assertEquals(1, Collections.frequency(reloaded, dir), "reloaded once, not again on Clear");
		onEdt(() -> showingOutput().dispose());
		chosen.get();
	}

	@Test
	void shellIsTheCommandSetInPreferences(@TempDir File dir) throws Exception {
		File script = new File(dir, "shell.sh");
		// The script writes FILES into shell-ran.txt in its working directory, so that file
		// appearing in dir shows the shell ran there. The script is made executable so its path
		// can serve as the command.
		Files.writeString(script.toPath(), "#!/bin/sh\necho \"$FILES\" > shell-ran.txt\n");
		script.setExecutable(true);
		DirectoryPanel view = viewWithSelection(dir, "a b.txt");

		PrefsDialog pd = onEdt(() -> new PrefsDialog(view.getCommanderFrame()));
		SwingUtilities.invokeLater(() -> pd.setVisible(true));
		waitFor("the preferences", pd::isShowing);
		// The shell field is found by its tooltip. Reset must bring back the value shown before
		// editing; then the script path is typed in and OK stores it.
		onEdt(() -> {
			JTextField command = null;
			for (JTextField f : find(pd.getContentPane(), JTextField.class))
				if ("command e.g. bash".equals(f.getToolTipText()))
					command = f;
			String before = command.getText();
			command.setText("vi");
			press(pd, "Reset");
			assertEquals(before, command.getText());
			command.setText(script.getPath());
			press(pd, "OK");
		});
		try {
			onEdt(view::shell); // Ctrl+F2
			waitFor("the shell's file", () -> new File(dir, "shell-ran.txt").exists());
			// For the shell, FILES holds the name in double quotes with the space kept, followed
			// by the newline that echo adds.
			assertEquals("\"a b.txt\"\n", Files.readString(new File(dir, "shell-ran.txt").toPath()));
		} finally {
			// Removes the stored shell command from the Main preferences node, so later runs fall
			// back to the default.
			Preferences.userNodeForPackage(Main.class).remove("shellspawn.usercommand");
		}
	}

	/**
	 * Clicks the first button whose text matches exactly and fails if there is none. It is called
	 * on the EDT by its caller.
	 */
	static void press(PrefsDialog pd, String text) {
		for (AbstractButton b : find(pd.getContentPane(), AbstractButton.class))
			if (text.equals(b.getText())) {
				b.doClick();
				return;
			}
		throw new AssertionError("no button " + text);
	}

	@Test
	void newlineDelimitedCommandOpensUnchangedInTheEditorAndSavesAsItWas() throws Exception {
		UserCommand uc = new UserCommand("lines");
		uc.setCommand("true");
		// A command that is not space-delimited must load into the editor with no unsaved changes.
		// Saving it must hand back the same command with the flag still false.
		uc.setSpaceDelimited(false);
		List<UserCommand> told = new ArrayList<UserCommand>();
		CommandManager.CommandsListener listener = new CommandManager.CommandsListener() {
			public void commandsChanged(List<UserCommand> currentCommands, UserCommand selectCommand) {
				told.add(selectCommand);
			}
		};
		// The listener collects the command each notification asks to select; one save should give
		// exactly one notification, naming uc.
		CommandManager.getInstance().addCommandsListener(listener);
		CommandEditorPanel editor = onEdt(() -> new CommandEditorPanel());
		onEdt(() -> {
			editor.setUserCommand(uc);
			assertFalse(editor.areUnsavedChanges());
			assertTrue(editor.save());
		});
		assertEquals(Arrays.asList(uc), told);
		assertFalse(told.get(0).isSpaceDelimited());
		Reference.reachabilityFence(listener); // the manager holds it weakly
	}

	@Test
	void filesVariableQuotesEscapesAndDelimitsTheSelectedNames() {
		UserCommand uc = new UserCommand("names");
		uc.setCommand("true");
		// By default spaces are backslash-escaped and names are space-separated, so "a b.txt"
		// becomes a\ b.txt.
		assertEquals("a\\ b.txt c.txt", filesVariable(uc, "a b.txt", "c.txt"));

		uc.setEscapeSpaces(false);
		// With escaping off and quoting on, each name is wrapped in double quotes instead.
		uc.setSurroundWithQuotes(true);
		assertEquals("\"a b.txt\" \"c.txt\"", filesVariable(uc, "a b.txt", "c.txt"));

		// Turning off space delimiting joins the quoted names with a single newline and adds none
		// at the end.
		uc.setSpaceDelimited(false);
		assertEquals("\"a b.txt\"\n\"c.txt\"", filesVariable(uc, "a b.txt", "c.txt"));
	}
}
