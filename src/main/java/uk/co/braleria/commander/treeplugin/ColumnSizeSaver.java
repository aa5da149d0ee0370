/*
 * Persists a tree's column widths in user preferences as one integer per key, where key i holds
 * the width of column i. Every column-size change saves all widths, and getColWidth reads them
 * back with a fallback default.
 */
package uk.co.braleria.commander.treeplugin;

import java.util.logging.Logger;
import java.util.prefs.Preferences;

import uk.co.braleria.commander.Main;
import uk.co.braleria.commander.tree.CommanderTree;
import uk.co.braleria.commander.tree.CtreeModel;

public class ColumnSizeSaver {
    public static final Logger log = Logger.getLogger(ColumnSizeSaver.class.getName());
    private final CommanderTree ct;
    private String keyNames[];

    private ColumnSizeSaver(CommanderTree ct) {
        this.ct = ct;
        ct.addColumnSizeListener(new CommanderTree.ColumnSizeListener() {
            public void columnSizesChanged() {
                saveColumnSizes();
            }
        });
    }

    public ColumnSizeSaver(CommanderTree ct, String ...prefKeys) {
        this(ct);
        this.keyNames=prefKeys;
    }

    /**
     * Builds one key per model attribute; for example, prefix "local" and attribute "size" give
     * "local.size".
     */
    public ColumnSizeSaver(CommanderTree ct, String uniquePrefix) {
        this(ct);
        CtreeModel model = ct.getModel();
        keyNames = new String[model.getAttributeCount()];
        for (int i=0; i<model.getAttributeCount(); i++) {
            keyNames[i] = uniquePrefix + "." + model.getAttributeName(i);
        }
    }

    public void saveColumnSizes() {
        log.fine("saving columnwidths");
        int i=0;
        // Keys and columns are matched by position, so a column past the last key is not saved.
        for (String keyName : keyNames) {
            columnSizePrefs.putInt(keyName, ct.getColumnWidth(i++));
        }
    }

    /**
     * One preferences node is shared by all instances, so key names must differ between trees.
     */
    private final static Preferences columnSizePrefs = Preferences.userNodeForPackage(Main.class);

    public int getColWidth(int attributeIndex, int defaultWidth) {
        String propertyName = keyNames[attributeIndex];
        int width = columnSizePrefs.getInt(propertyName, defaultWidth);
        // A missing key yields the default, and a stored 0 or 1 is also replaced by the default.
        if (width<2) {
            log.warning("prefval for col="+propertyName + " was unsensbile="+width+" using default="+defaultWidth);
            return defaultWidth;
        }
        return width;
    }

}
