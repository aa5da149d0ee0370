/*
 * Opens PrefsDialog over a fresh CommanderFrame and checks three areas. A colour scheme, once
 * applied, reaches both tables and the bookmarks tree and is not undone by Cancel. The General
 * options hide the toolbars and split buttons and set the trash folder. A proxy host is saved on
 * OK. Colour keys are removed before each test and the General and proxy keys after, so every test
 * starts from defaults. Buttons and fields are found by their text and driven on the EDT.
 */
package uk.co.braleria.commander.prefs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static uk.co.braleria.commander.GuiTestUtil.find;
import static uk.co.braleria.commander.GuiTestUtil.onEdt;
import static uk.co.braleria.commander.GuiTestUtil.waitFor;

import java.awt.Color;
import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uk.co.braleria.commander.Main;
import uk.co.braleria.commander.bookmarks.BookmarksBar;
import uk.co.braleria.commander.gui.CommanderFrame;
import uk.co.braleria.commander.gui.StatusManager;
import uk.co.braleria.commander.gui.ctable.CommanderTable;
import uk.co.braleria.commander.io.FileUtils;

class PrefsDialogTest {

	/**
	 * Both nodes are the real user preferences for their packages, so values written here persist
	 * unless a test removes them.
	 */
	static final Preferences mainPrefs = Preferences.userNodeForPackage(Main.class);
	static final Preferences updatesPrefs = Preferences.userNodeForPackage(UpdatesPanel.class);

	CommanderFrame frame;

	@BeforeEach
	void window() throws Exception {
		for (String key : new String[] { "forecolor", "backcolor", "selcolor" })
			mainPrefs.remove(key);
		frame = onEdt(() -> new CommanderFrame(new StatusManager()));
	}

	@AfterEach
	void defaults() {
		GeneralConfigPanel.showCommanderButtonsPref.getPrefs().remove("show_commander_buttons");
		GeneralConfigPanel.showViewControlsPref.getPrefs().remove("show_view_controls");
		updatesPrefs.remove("proxyHost");
	}

	/**
	 * setVisible is posted with invokeLater so the test thread does not wait on it; the test then
	 * polls until the dialog shows.
	 */
	PrefsDialog open() throws Exception {
		PrefsDialog pd = onEdt(() -> new PrefsDialog(frame));
		SwingUtilities.invokeLater(() -> pd.setVisible(true));
		waitFor("the preferences", pd::isShowing);
		return pd;
	}

	static void press(PrefsDialog pd, String text) throws Exception {
		onEdt(() -> {
			for (AbstractButton b : find(pd.getContentPane(), AbstractButton.class))
				if (text.equals(b.getText())) {
					b.doClick();
					return;
				}
			throw new AssertionError("no button " + text);
		});
	}

	/**
	 * Finds a field by the exact text it shows now, so the caller must know that value. Fails if
	 * no field shows it.
	 */
	static void setField(PrefsDialog pd, String oldText, String newText) throws Exception {
		onEdt(() -> {
			for (JTextField f : find(pd.getContentPane(), JTextField.class))
				if (oldText.equals(f.getText())) {
					f.setText(newText);
					return;
				}
			throw new AssertionError("no field showing " + oldText);
		});
	}

	@Test
	void colourSchemeAppliedReachesEveryViewAndTheBookmarksBarAndCancelLeavesIt() throws Exception {
		// The first two CommanderTables are taken as the two views. The JTree inside the
		// BookmarksBar carries the bookmarks background.
		CommanderTable left = onEdt(() -> find(frame.getContentPane(), CommanderTable.class).get(0));
		CommanderTable right = onEdt(() -> find(frame.getContentPane(), CommanderTable.class).get(1));
		JTree bookmarks = onEdt(() -> find(find(frame.getContentPane(), BookmarksBar.class).get(0), JTree.class).get(0));
		Color papyrus = new Color(255, 255, 204);

		PrefsDialog pd = open();
		press(pd, "Papyrus");
		press(pd, "Apply");
		// Apply pushes Papyrus to both table backgrounds, the bookmarks tree and the selection
		// colour. waitFor lets the change arrive later.
		waitFor("Papyrus everywhere", () -> papyrus.equals(left.getBackground()) && papyrus.equals(right.getBackground())
				&& papyrus.equals(bookmarks.getBackground()) && new Color(191, 44, 44).equals(left.getSelectionBackground()));

		// Choosing Snow and then Cancel must leave the applied Papyrus stored as backcolor and
		// close the dialog.
		press(pd, "Snow");
		press(pd, "Cancel");
		assertEquals(papyrus.getRGB(), mainPrefs.getInt("backcolor", 0));
		assertFalse(pd.isShowing());
	}

	@Test
	void generalTabHidesTheButtonsAndViewControlsAndTheTrashGoesBackToTheDefault(@TempDir File trash) throws Exception {
		PrefsDialog pd = open();
		// Each of the first two presses toggles an option away from its default. The trash field
		// is then found by the default trash path it shows and set to the temp directory.
		press(pd, "Show commander buttons");
		press(pd, "Show view controls");
		press(pd, "use default");
		setField(pd, FileUtils.defaultTrashDir().getAbsolutePath(), trash.getPath());
		press(pd, "OK");
		// Hidden commander buttons leave no JToolBar, and hidden view controls leave no button
		// with the tooltip "Split vertically".
		waitFor("no buttons or view controls", () -> find(frame.getContentPane(), JToolBar.class).isEmpty()
				&& find(frame.getContentPane(), JButton.class).stream().noneMatch(b -> "Split vertically".equals(b.getToolTipText())));
		assertEquals(trash.getPath(), mainPrefs.get("softDeleteDir", null));

		pd = open();
		// Pressing "use default" again and OK must leave softDeleteDir either removed or equal to
		// the default path. A get that falls back to the default accepts both.
		press(pd, "use default");
		press(pd, "OK");
		// as DeleteAction reads the trash folder
		assertEquals(FileUtils.defaultTrashDir().getAbsolutePath(), mainPrefs.get("softDeleteDir", FileUtils.defaultTrashDir().getAbsolutePath()));
	}

	@Test
	void proxyTypedIntoTheUpdatesTabIsSavedOnOk() throws Exception {
		// The field is found by this stored value, so the Updates tab must show it when the dialog
		// opens.
		updatesPrefs.put("proxyHost", "old.example");
		PrefsDialog pd = open();
		setField(pd, "old.example", "new.example");
		press(pd, "OK");
		assertEquals("new.example", updatesPrefs.get("proxyHost", null));
	}
}
