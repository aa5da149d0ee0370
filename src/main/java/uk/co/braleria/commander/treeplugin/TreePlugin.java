package uk.co.braleria.commander.treeplugin;

import java.awt.datatransfer.Transferable;

import uk.co.braleria.commander.CannotOpenUrlException;
import uk.co.braleria.commander.Commandable;
import uk.co.braleria.commander.Url;
import uk.co.braleria.commander.gui.HostFrame;
import uk.co.braleria.commander.tree.CommanderTree;

/**
 * A plugin providing a tree view.
 */
public interface TreePlugin extends Commandable {
    // get a ctree to use
    public CommanderTree createTree();
    public void install(HostFrame hf);
    public void uninstall(HostFrame hf);

    // open a URL
    public void openUrl(Url url) throws CannotOpenUrlException;

    /**
     *
     * @param node node in tree of type supported by plugin
     * @return the url corresponding to the node, or null if it cant be found for some reason
     */
    public Url getUrl(Object node);


    /**
     * Callers must handle both checked exceptions: NotSupportedException when the operation isn't
     * supported, CannotSaveException when saving fails.
     */
    public void save(Transferable contents) throws NotSupportedException, CannotSaveException;
}
