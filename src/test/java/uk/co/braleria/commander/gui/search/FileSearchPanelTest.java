/*
 * Exercises FileSearchPanel three ways: a full search inside a CommanderFrame whose results
 * survive saveState, createClone and restoreState; results restored from a hand-built state string
 * that shrink when FileEventManager reports deletions; and the FileFinder filters run alone on
 * files in the JUnit temp directory. Files are made by write under root and searches start from
 * params. Results are read back as sets, so row order does not matter. Swing work goes through
 * onEdt, and background outcomes are polled with waitFor.
 */
package uk.co.braleria.commander.gui.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static uk.co.braleria.commander.GuiTestUtil.find;
import static uk.co.braleria.commander.GuiTestUtil.onEdt;
import static uk.co.braleria.commander.GuiTestUtil.waitFor;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uk.co.braleria.commander.gui.CommanderFrame;
import uk.co.braleria.commander.gui.InputBlock;
import uk.co.braleria.commander.gui.SearchForm;
import uk.co.braleria.commander.gui.StatusManager;
import uk.co.braleria.commander.gui.WaitPanel;
import uk.co.braleria.commander.gui.ctable.CommanderTable;
import uk.co.braleria.commander.gui.file.DirectoryPanel;
import uk.co.braleria.commander.gui.file.FileListTableModel;
import uk.co.braleria.commander.io.FileEventManager;

class FileSearchPanelTest {

	@TempDir
	File root;

	/**
	 * Makes any missing parent directories first, so paths such as "sub/b.txt" work. The
	 * FileWriter uses the platform default charset, which is enough for the plain ASCII text
	 * written here.
	 */
	private File write(String path, String text) throws IOException {
		File f = new File(root, path);
		f.getParentFile().mkdirs();
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
		return f;
	}

	/**
	 * Every search is rooted at the temp directory alone. All fields other than the name pattern
	 * keep whatever defaults SearchParameters gives them.
	 */
	private SearchForm.SearchParameters params(String pattern) {
		SearchForm.SearchParameters sp = new SearchForm.SearchParameters(Collections.singletonList(root));
		sp.searchPattern = pattern;
		return sp;
	}

	/**
	 * Copies the rows of the panel's first CommanderTable into a set. It relies on that table's
	 * model being a FileListTableModel.
	 */
	private static Set<File> files(FileSearchPanel panel) {
		FileListTableModel model = (FileListTableModel) find(panel, CommanderTable.class).get(0).getModel();
		Set<File> s = new HashSet<File>();
		for (int i = 0; i < model.getRowCount(); i++)
			s.add(model.getElement(i));
		return s;
	}

	/** the files the finder keeps, walking with the panel's real input blocker */
	private static Set<File> found(SearchForm.SearchParameters sp) {
		// The finder runs synchronously on the calling thread. Its blocker is built from a fresh
		// WaitPanel and JPanel that are not placed in any frame.
		return new HashSet<File>(new FileSearchPanel.FileFinder(sp).find(new InputBlock(new WaitPanel(), new JPanel())));
	}

	private static Set<File> set(File... files) {
		return new HashSet<File>(Arrays.asList(files));
	}

	@Test
	void findShowsTheMatchingFilesInANewViewAndSplitKeepsThem() throws Throwable {
		// Only a.txt and sub/b.txt both end in .txt and contain "hello" when case is ignored; b
		// has "Hello". c.log fails the name pattern and d.txt fails the contents, so two results
		// are expected.
		File a = write("a.txt", "hello world\n");
		File b = write("sub/b.txt", "Hello there\n");
		write("sub/c.log", "hello\n");
		write("d.txt", "nothing\n");
		SearchForm.SearchParameters sp = params("*.txt");
		sp.containsPattern = "hello";
		CommanderFrame frame = onEdt(() -> new CommanderFrame(new StatusManager()));
		FileSearchPanel panel = onEdt(() -> {
			FileSearchPanel p = new FileSearchPanel(frame, frame.getCommanderFocus());
			p.setParameters(sp);
			// The panel is added as a tab beside the frame's first DirectoryPanel before find
			// starts. The end of the search is then detected from a label anywhere in the frame's
			// content pane.
			frame.addTabule(find(frame.getContentPane(), DirectoryPanel.class).get(0), p, 0);
			p.find();
			return p;
		});
		// Polls until some label in the frame reads "Found 2 files". Only after that are the table
		// rows compared.
		waitFor("the search", () -> !find(frame.getContentPane(), JLabel.class).stream()
				.filter(l -> "Found 2 files".equals(l.getText())).toList().isEmpty());

		assertEquals(set(a, b), onEdt(() -> files(panel)));
		// The clone starts without results, so it must get the same two files purely from the
		// saved state string.
		String state = panel.saveState();
		assertEquals(set(a, b), onEdt(() -> {
			FileSearchPanel clone = (FileSearchPanel) panel.createClone();
			clone.restoreState(state);
			return files(clone);
		}));
	}

	@Test
	void deletedFilesLeaveTheResults() throws Throwable {
		File a = write("a.txt", "");
		File b = write("b.txt", "");
		File c = write("c.txt", "");
		CommanderFrame frame = onEdt(() -> new CommanderFrame(new StatusManager()));
		FileSearchPanel panel = onEdt(() -> new FileSearchPanel(frame, frame.getCommanderFocus()));
		// The state is built by hand: the MAGIC prefix, then &-joined key=value pairs, with found
		// giving the count and one file= entry per result. The paths are concatenated as they are.
		String state = FileSearchPanel.MAGIC + "&pattern=*&root=" + root + "&found=3&file=" + a + "&file=" + b + "&file=" + c;
		onEdt(() -> {
			panel.restoreState(state);
			return null;
		});

		// Only the event is fired and the files stay on disk. Dropping a and c must leave exactly
		// b in the table.
		onEdt(() -> FileEventManager.getInstance().fireDeleted(a, c));

		assertEquals(set(b), onEdt(() -> files(panel)));
	}

	@Test
	void keepsFilesByNameContentsAndDate() throws Exception {
		File a = write("a.txt", "say Hello World\n");
		// B.TXT has an upper-case extension, so it matches "*.txt" only while name matching
		// ignores case.
		File upper = write("B.TXT", "bye\n");
		File log = write("c.log", "hello\n");
		File old = write("sub/old.txt", "hello\n");
		// y2010 is the threshold for the date filters. old is set to a time before it, while the
		// other files keep their fresh write times, which come after it.
		long y2010 = 1262304000000L;
		old.setLastModified(y2010 - 100000000L);

		SearchForm.SearchParameters sp = params("*.txt");
		assertEquals(set(a, upper, old), found(sp));
		// With case-sensitive names, B.TXT drops out of the "*.txt" results.
		sp.caseSensitiveSelected = true;
		assertEquals(set(a, old), found(sp));
		sp = params("A.TXT");
		// With wildcards off, the pattern is compared with whole names, still ignoring case, so
		// "A.TXT" finds only a.txt.
		sp.wildcardSelected = false;
		assertEquals(set(a), found(sp));

		sp = params("*");
		sp.containsPattern = "hello";
		// Ignoring case, "hello" matches a.txt ("Hello World"), c.log and old.txt, but not B.TXT
		// ("bye"). Turning on case-sensitive contents then drops a.txt.
		assertEquals(set(a, log, old), found(sp));
		sp.containsCaseSensitive = true;
		assertEquals(set(log, old), found(sp));
		sp.containsCaseSensitive = false;
		// With contents wildcards on, "*" spans text between words, so only "say Hello World" has
		// hello followed by world.
		sp.containsPattern = "hello*world";
		sp.containsWildcardSelected = true;
		assertEquals(set(a), found(sp));

		sp = params("*.txt");
		sp.after = y2010;
		assertEquals(set(a, upper), found(sp));
		// -1 turns the after filter off, so before alone keeps only old.
		sp.after = -1;
		sp.before = y2010;
		assertEquals(set(old), found(sp));

		// An empty name pattern finds nothing, just as a pattern no file matches does.
		assertEquals(set(), found(params("")));
		assertEquals(set(), found(params("*.pdf")));
	}
}
