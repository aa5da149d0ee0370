/*
 * Opens a search form, bound to Find.. and to F with the platform control mask, seeded with the
 * selected files or, if none remain, the current directory. Pressing Find in that form creates a
 * FileSearchPanel with the chosen parameters, adds it as a tab in the commander frame and starts
 * the search.
 */
package uk.co.braleria.commander.gui.file;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

import uk.co.braleria.commander.AppProperties;
import uk.co.braleria.commander.gui.SearchForm;
import uk.co.braleria.commander.gui.search.FileSearchPanel;
import uk.co.braleria.commander.gui.util.ActionBuilder;
import uk.co.braleria.commander.io.FileUtils;
import uk.co.braleria.commander.io.ImageProvider;

public class FindAction extends AbstractAction {

    private static final Logger log = Logger.getLogger(FindAction.class.getName());

    private DirectoryPanel directoryPanel;

    public FindAction(DirectoryPanel directoryPanel) {
        super("Find..");

        this.directoryPanel = directoryPanel;

        ActionBuilder.getInstance().init(this)
            .keyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_F,AppProperties.getInstance().getCtrlMask()))
            .command("find")
            .icon(ImageProvider.getInstance().getIcon("icons/16/find.png"));
    }

    public void actionPerformed(ActionEvent e) {
        // Flags as in DeleteAction: files included, everything if nothing is selected, directories
        // excluded; the resulting file list is then weeded by FileUtils before use.
        List<Vfile> sel = directoryPanel.getSelectedVfiles(true,true, false);
        List<File> selectedFiles = Vfile.getFiles(sel);
        FileUtils.getInstance().weed(selectedFiles,true,false);
        SearchForm sf = getSearchForm();
        File cwd = directoryPanel.getCurrentDirectory();
        // With no current directory there is no fallback root, so the action does nothing.
        if (cwd == null) {
            log.info("ignoring find action as CWD is null");
            return;
        }
        sf.setParameters(new SearchForm.SearchParameters(
                selectedFiles.isEmpty()?Collections.singletonList(cwd):selectedFiles));
        sf.setVisible(true);
    }

    /**
     * A new form is built on each use; its Find handler adds the results panel as a tab before
     * starting the search, so results appear in a visible tab.
     */
    private SearchForm getSearchForm() {
        return new SearchForm(directoryPanel.getCommanderFrame(),directoryPanel) {
            public void onFindPressed(SearchParameters sp) {
                FileSearchPanel srp = new FileSearchPanel(FindAction.this.directoryPanel.getCommanderFrame(),FindAction.this.directoryPanel.getCommanderFocus());
                srp.setParameters(sp);
                FindAction.this.directoryPanel.getCommanderFrame().addTabule(FindAction.this.directoryPanel,srp,0);
                srp.find();
            }
        };
    }

}
