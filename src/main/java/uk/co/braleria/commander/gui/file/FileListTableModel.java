/*
 * Table model for an arbitrary list of files, possibly from different directories, with mark,
 * name, path, size, date and extension columns. It subscribes to FileEventManager through a
 * WeakListener proxy, which unregisters itself once this model has been garbage collected. File
 * events only ever remove rows: filesChanged drops rows named as deleted, and directoryChanged
 * drops rows in that directory that no longer exist. Both build a pruned copy of the rows and hand
 * it to nodesRemoved, which swaps it in on the event dispatch thread.
 */
package uk.co.braleria.commander.gui.file;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import uk.co.braleria.commander.gui.ctable.MarkableTableModel;
import uk.co.braleria.commander.gui.util.WeakListener;
import uk.co.braleria.commander.io.FileEventManager;

/**
 * holds files (with markings of course)
 */
public class FileListTableModel extends MarkableTableModel<File>
    implements FileEventManager.FileEventListener {

    private static final Logger log  = Logger.getLogger(FileListTableModel.class.getName());

    public static final int MARK = 0;
    public static final int NAME = 1;
    public static final int PATH = 2;
    public static final int SIZE = 3;
    public static final int DATE = 4;
    public static final int EXT = 5;

    /**
     * The proxy is registered instead of this model, so the manager holds no strong reference that
     * would keep the model alive.
     */
    public FileListTableModel() {
        WeakListener wl = new WeakListener(this,FileEventManager.FileEventListener.class) {
            public Object onNullObserver() {
                FileEventManager.getInstance().removeListener((FileEventManager.FileEventListener)getProxy());
                return null;
            }
        };
        FileEventManager.getInstance().addListener((FileEventManager.FileEventListener)wl.getProxy());
    }

    public void setFiles(List<File> files) {
        setDir(null, files);
    }

    public void filesChanged(FilesChangedEvent fe) {
        // TODO: handle change files
        List<File> deleted = fe.getDeleted();
        int i=0;
        int min=-1,max=-1;
        // Works on a copy, so the live rows stay untouched until nodesRemoved swaps them in on the
        // event dispatch thread.
        List<Node> nodes = new ArrayList<Node>(children);
        i = nodes.size()-1;
        // Walking backwards from the end with i counting down keeps i equal to each row's original
        // index, and min and max bound the removed rows.
        for (ListIterator<Node> iterator = nodes.listIterator(nodes.size());iterator.hasPrevious();) {
            Node r = iterator.previous();
            File f = r.getElement();
            if (deleted.contains(f)) {
                iterator.remove();
                if (min == -1 || i<min) {
                    min = i;
                }
                if (max == -1 || i>max) {
                    max = i;
                }
            }
            --i;
        }
        nodesRemoved(min, max, nodes);
    }

    public void directoryChanged(File directory) {
        // TODO: handle change directory
        int i;
        int min=-1,max=-1;
        List<Node> nodes = new ArrayList<Node>(children);
        i = nodes.size()-1;
        for (ListIterator<Node> iterator = nodes.listIterator(nodes.size());iterator.hasPrevious();) {
            Node r = iterator.previous();
            File f = r.getElement();
            if (directory.equals(f.getParentFile())) {
                // Only rows directly inside the changed directory are checked, and only the
                // missing ones are removed.
                if (!f.exists()) {
                    iterator.remove();
                    if (min == -1 || i<min) {
                        min = i;
                    }
                    if (max == -1 || i>max) {
                        max = i;
                    }
                }
            }
            --i;
        }
        nodesRemoved(min,max, nodes);
    }

    private void nodesRemoved(int min, int max, final List<Node> nodesNow) {
        // When nothing was removed, the rows and listeners are left alone.
        if (min == -1 || max == -1) {
            return;
        }
        final int min1 = min;
        final int max1 = max;
        Runnable runnable = new Runnable() {
            public void run() {
                // rows removed apart from each other are no single range: the whole table changed
                boolean oneRange = children.size() - nodesNow.size() == max1 - min1 + 1;
                // The new list is assigned only after oneRange has compared the old and new sizes:
                // with 5 rows, removing rows 2 and 3 gives 2 == 3 - 2 + 1 and a single deletion
                // event, while removing rows 1 and 3 gives 2 != 3, so the whole table is
                // refreshed.
                children = nodesNow;
                if (oneRange) {
                    fireTableRowsDeleted(min1,max1);
                } else {
                    fireTableDataChanged();
                }
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            SwingUtilities.invokeLater(runnable);
        }
    }

    public int getColumnCount() {
        return 6;
    }

    @Override
    public String getColumnName(int index) {
        switch(index) {
            case MARK:
                return "";
            case NAME:
                return "Name";
            case PATH:
                return "Path";
            case SIZE:
                return "Size";
            case DATE:
                return "Date";
            default:
                    return "Ext";
        }
    }
    
    public Object getValueAt(int rowIndex, int attribute) {
        Node n = children.get(rowIndex);
        File f = n.getElement();
        switch(attribute) {
            case MARK:
                return n.isMarked();
            case NAME:
                return f.getName();
            case PATH:
                File parentFile = f.getParentFile();
                return (parentFile==null)?"":parentFile.getPath();
            case SIZE:
                // Directories report -1 as a Long, so the column holds one type for every row.
                return (f.isDirectory()?Long.valueOf(-1):f.length());
            case DATE:
                    return f.lastModified();
            default: {
                    if (f.isDirectory()) {
                        return "";
                    } else {
                        String nam = f.getName();
                        int i = nam.lastIndexOf('.');
                        // No dot, or a trailing dot, gives null; otherwise the text after the last
                        // dot is returned, so "a.tar.gz" gives "gz" and ".bashrc" gives "bashrc".
                        if (i == -1 || i == (nam.length()-1)) {
                            return null;
                        } else {
                            return nam.substring(i+1);
                        }
                    }
                }
        }
    }

}
