package uk.co.braleria.commander.bookmarks;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uk.co.braleria.commander.GuiTestUtil.find;
import static uk.co.braleria.commander.GuiTestUtil.onEdt;

import java.io.File;
import java.util.List;

import javax.swing.JTree;

import org.jdom.Element;
import org.junit.jupiter.api.Test;

import uk.co.braleria.commander.gui.CommanderFocus;

class BookmarksBarTest {

	static final BookmarksBar.Opener opener = new BookmarksBar.Opener() {
		public void open(List<File> files) {
		}
		public void restoreFrameViews(String name, Element viewBookmarks, boolean openInNewFrame) {
		}
		public void restoreSingleView(Element el) {
		}
	};

	static JTree newBarTree() throws Exception {
		return onEdt(() -> find(new BookmarksBar(opener, new CommanderFocus()), JTree.class).get(0));
	}

	@Test
	void folderExpansionIsKeptForTheNextBar() throws Exception {
		JTree first = newBarTree();
		onEdt(() -> first.expandRow(0));
		assertTrue(newBarTree().isExpanded(0));

		onEdt(() -> first.collapseRow(0));
		assertFalse(newBarTree().isExpanded(0));
	}
}
