/*
 * Table model for the contents of one directory, held as Vfile rows with mark, name, size, date
 * and extension columns. setDirAsync lists the directory on a SwingWorker3 thread, then on
 * completion installs the rows and a DirectoryWatcher whose add and delete reports are fed back
 * into filesChanged; checkForChanges asks that watcher to poll. filesChanged, which is also
 * reached through FileEventManager via a WeakListener proxy, merges changes for the current
 * directory by file name and applies them on the event dispatch thread. directoryChanged reloads
 * the whole listing when the named directory is the current one.
 */
package uk.co.braleria.commander.gui.file;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import ns.gui.SwingWorker3;

import uk.co.braleria.commander.gui.ExceptionHandler;
import uk.co.braleria.commander.gui.ctable.MarkableTableModel;
import uk.co.braleria.commander.gui.util.WeakListener;
import uk.co.braleria.commander.io.DirectoryWatcher;
import uk.co.braleria.commander.io.FileEventManager;

/**
 * holds Vfiles
 */
public class FileTableModel extends MarkableTableModel<Vfile>
    implements FileEventManager.FileEventListener {

    private static final Logger log  = Logger.getLogger(FileTableModel.class.getName());

    public static final int MARK = 0;
    public static final int NAME = 1;
    public static final int SIZE = 2;
    public static final int DATE = 3;
    public static final int EXT = 4;

    /**
     * Replaced each time a listing of an existing directory completes; it stays null until then,
     * which checkForChanges treats as nothing to poll.
     */
    private DirectoryWatcher directoryWatcher;

    public FileTableModel() {
        WeakListener wl = new WeakListener(this,FileEventManager.FileEventListener.class) {
            public Object onNullObserver() {
                FileEventManager.getInstance().removeListener((FileEventManager.FileEventListener)getProxy());
                return null;
            }
        };

        FileEventManager.getInstance().addListener((FileEventManager.FileEventListener)wl.getProxy());
    }
    
    /**
     * Raised when listing a directory returns null; it carries the directory so the
     * ExceptionHandler can name it.
     */
    public static final class CannotAccessDirectoryException extends Exception {
        private File dir;
        public CannotAccessDirectoryException(File dir) {
            this.dir = dir;
        }
        public File getDir() {
            return dir;
        }
    }

    /**
     * Both callbacks run from finished: eh receives any exception, and r is then skipped;
     * otherwise r runs after the rows and the watcher are in place. A null dir gives an empty
     * table and no watcher.
     */
    public void setDirAsync(final Vfile dir, final Runnable r, final ExceptionHandler eh) {

        log.finer("set setDirAsync="+dir);

        new SwingWorker3() {
            public Object construct() {
                try {

                    if (dir != null) {
                        Vfile[] vfiles = dir.listFiles();
                        if (vfiles == null) {
                            throw new CannotAccessDirectoryException(dir.getFile());
                        }
                        log.finer("pre-caching dir attributes");
                        // i walks every entry while j counts only directories, so properties are
                        // cached for at most the first 20 subdirectories; in a listing with
                        // directories at even positions, the loop stops after examining index 38.
                        for (int j,i=j=0;j<20 && i<vfiles.length;i++) {
                            if (vfiles[i].isDirectory()) {
                                vfiles[i].cacheProperties();
                                log.finer("cached dir="+vfiles[i].getName());
                                ++j;
                            }
                        }
                        log.finer("done caching");

                        return Arrays.asList(vfiles);
                    } else {
                        return Collections.emptyList();
                    }
                } catch(Exception e) {
                    log.log(Level.WARNING,"error",e);
                    // Returned rather than thrown so that finished can tell a failure from a file
                    // list.
                    return e;
                }
            }

            public void finished() {
                Object o = get();
                if (o instanceof Exception) {
                    eh.handleException((Exception)o);
                } else {
                    setDir(dir,(List<Vfile>)o);

                    if (dir != null && dir.exists()) {
                        final File fileDir = dir.getFile();
                        // The watcher reports bare names, which getFileList resolves against the
                        // directory being watched.
                        directoryWatcher = new DirectoryWatcher(fileDir) {
                            private List<File> getFileList(List<String> names) {
                                List<File> l = new ArrayList<File>();
                                for (String n: names) {
                                    l.add(new File(fileDir,n));
                                }
                                return l;
                            }

                            // The watcher reports only additions and deletions, so every event it
                            // produces has an empty changed list.
                            private final List<File> changed = Collections.emptyList();

                            public void changed(final List<String> added, final List<String> deleted) {
                                log.fine("firing fileschanged del.size()="+deleted.size()+" ad.size()="+added.size());
                                // The watcher may call from another thread; filesChanged is then
                                // run later on the event dispatch thread.
                                if (!SwingUtilities.isEventDispatchThread()) {
                                    SwingUtilities.invokeLater(new Runnable() {
                                        public void run() {
                                            changedEdt(added, deleted);
                                        }
                                    });
                                } else {
                                    changedEdt(added, deleted);
                                }
                            }

                            private void changedEdt(List<String> added, List<String> deleted) {
                                // Goes straight to this model rather than through
                                // FileEventManager, so other listeners do not see these changes.
                                FileTableModel.this.filesChanged(new FilesChangedEvent(getFileList(deleted),getFileList(added),changed));
                            }
                        };                    
                    } 
                    log.finer("finished setting dir on jxtable");
                    if (r != null) {
                        r.run();
                    }
                }
            }
        }.start();
    }
    
    /**
     * Keyed by file name, which is unique within one directory, so events can be merged by name;
     * rows rebuilt from it follow the map's iteration order, not the previous row order.
     */
    private class NodeSet {
        private final HashMap<String,Node> nodes;
        
        public NodeSet(List<Node> nodes) {
            this.nodes = new HashMap<String,Node>(nodes.size());
            for (Node n: nodes) {
                this.nodes.put(n.getElement().getName(),n);
            }
        }

        public Collection<Node> getNodes() {
            return nodes.values();
        }

        public int size() {
            return nodes.size();
        }

        /**
         * Counts only names that were present, so deleting an unlisted file adds nothing to the
         * count.
         */
        public int removeAll(List<File> deleted) {
            int removed=0;
            for (File f: deleted) {
                if (nodes.remove(f.getName())!=null) {
                    ++removed;
                }
            }
            return removed;
        }

        /**
         * Each listed name gets a fresh node, replacing any existing one; only names that were new
         * are counted.
         */
        public int addAll(List<File> added) {
            int addedI = 0;
            for (File f: added) {
                if (nodes.put(f.getName(),new Node(Vfile.getVfile(f)))==null) {
                    ++addedI;
                }
            }
            return addedI;
        }

        /**
         * Names already present count as replaced: with 3 changed files of which 1 is new, addAll
         * returns 1 and this returns 2.
         */
        public int replaceAll(List<File> changed) {
            int added = addAll(changed);
            return changed.size() - added;
        }

    }

    public void checkForChanges() {
        boolean nl = directoryWatcher==null;
        log.fine("checkForChanges directoryWatcher=null="+nl);
        if (!nl) {
            directoryWatcher.checkForChanges();
        }
    }

    public void filesChanged(FilesChangedEvent fe) {
        log.finer("filesChanged fe="+fe);
        // With no directory held, no event can apply.
        if (dir == null) {
            log.fine("ignoring event as directory==null");
            return;
        }
        final File directoire = dir.getFile();
        // Each list is cut down to entries directly inside the current directory.
        final List<File> del = fe.getDeleted(directoire);
        final List<File> added = fe.getAdded(directoire);
        final List<File> changed = fe.getChanged(directoire);

        int changeCount = del.size()+added.size()+changed.size();
        log.fine("dir="+directoire+" changeCount="+changeCount);

        // The merge is worked out on the calling thread against a snapshot map; children itself is
        // only replaced inside the runnable.
        if (changeCount > 0 && children != null) {

            NodeSet nodeSet = new NodeSet(children);
            final int nodesRemoved = nodeSet.removeAll(del);
            final int nodesAdded = nodeSet.addAll(added);
            // ordering is important here: change after add
            final int nodesChanged = nodeSet.replaceAll(changed);
            log.fine("children prevlen="+children.size()+" afterlen="+nodeSet.size());

            Runnable runnable = new Runnable() {
                public void run() {

                    // if no nodes were added/changed/deleted, then the table model is already
                    // up-to-date
                    if (nodesRemoved+nodesAdded+nodesChanged == 0) {
                        log.fine("not modifying children, as tablemodel was already up-to-date: contained all the nodes that were added/deleted/changed");
                        int i=0;
                        int min=-1,max=-1;
                        for (Node child: children) {
                            Vfile el = child.getElement();
                            if (added.contains(el.getFile()) || changed.contains(el.getFile())) {
                                // as we've no longer resetting children, we've got to reset stats otherwise
                                // all this info is useless
                                el.resetCachedProperties();
                                // One update covers the span from min to max, so if rows 2 and 7
                                // match, rows 3 to 6 are refreshed as well.
                                if (min==-1 || i<min) {
                                    min=i;
                                }
                                if (max==-1 || i>max) {
                                    max=i;
                                }
                            }
                            ++i;
                        }

                        if (min != -1 && max != -1) {
                            log.fine("children min="+min+" max="+max+" were changed: firing update");
                            fireTableRowsUpdated(min, max);
                        }
                    } else {
                        // replace children if necessary
                        children = new ArrayList<Node>(nodeSet.getNodes());
                        log.finer("set children len="+children.size());
                        fireTableDataChanged();
                        log.finer("completed fireTableDataChanged");
                    }
                }
            };

            // Runs at once when already on the event dispatch thread; otherwise it is queued
            // there.
            if (SwingUtilities.isEventDispatchThread()) {
                runnable.run();
            } else {
                SwingUtilities.invokeLater(runnable);
            }
        }
    }

    public void directoryChanged(final File directory) {
        log.finer("received dirchanged dir="+directory);
        // sameFile compares the held Vfile with the event directory, and other directories are
        // ignored. Reload errors are only logged, and no follow-up runnable is given.
        if (dir != null && dir.sameFile(directory)) {
            log.fine("refreshing view as directory has changed");
            setDirAsync(Vfile.getVfile(directory),null,new ExceptionHandler() {
                public void handleException(Exception e) {
                    log.log(Level.WARNING,"exception setting dir async after dirchanged event",e);
                }
            });
        }
    }

    public int getColumnCount() {
        return 5;
    }

    @Override
    public String getColumnName(int index) {
        switch(index) {
            case MARK:
                return "";
            case NAME:
                return "Name";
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
        Vfile vfile = n.getElement();
        switch(attribute) {
            case MARK:
                return n.isMarked();
            case NAME:
                return vfile.getName();
            case SIZE:
                // Directories report -1 as a Long, so the size column holds one type for every
                // row.
                return (vfile.isDirectory()?Long.valueOf(-1):vfile.length());
            case DATE:
                return vfile.lastModified();
            default:
                return vfile.getExtension();
        }
    }

}
