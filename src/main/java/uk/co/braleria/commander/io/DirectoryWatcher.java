/*
 * Keeps a sorted snapshot of a directory's entry names and, on request, relists the directory on a
 * thread pool shared by all watchers. Each run diffs the new listing against the snapshot, updates
 * the snapshot and passes the added and removed names to the subclass's changed method. The
 * constructor fills the snapshot, checkForChanges queues a run, and run does the diff. Each
 * watcher keeps only one queued check: a new request cancels the pending one if it has not started
 * yet.
 */
package uk.co.braleria.commander.io;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import ns.PushbackIterator;
import ns.TaskTimer;

public abstract class DirectoryWatcher implements Runnable {
    public static final Logger log = Logger.getLogger(DirectoryWatcher.class.getName());
    private final File dir;

    /**
     * Names seen at the last check. The TreeSet keeps them sorted, which the merge in removeAll
     * relies on.
     */
    SortedSet<String> cached;
    private Future future;

    /**
     * Timing text built during run only when FINE logging is on; tt at the bottom of the class is
     * its timer.
     */
    String result;

    public DirectoryWatcher(File dir) {
        this.dir = dir;
        cached = new TreeSet<String>();
        if (dir.exists()) {
            String[] names = dir.list();
            for (String name : names) {
                cached.add(name);
            }
        }
    }

    private static final ExecutorService es = Executors.newFixedThreadPool(2);

    public void checkForChanges() {
        // The lock is the static pool, so it is shared by every watcher. cancel(false) does not
        // interrupt a check that is already running.
        synchronized (es) {
            // if a check is already pending or running, cancel it before
            // submitting a new one
            if (future != null) {
                future.cancel(false);
            }
            future = es.submit(this);
        }
    }

    /**
     * Synchronized so two queued runs of the same watcher never diff and update the cache at the
     * same time.
     */
    public synchronized void run() {
        if (log.isLoggable(Level.FINE)) {
            tt = new TaskTimer();
            result = "";
        }

        // A null listing, such as for a directory that is gone or unreadable, is treated as empty,
        // so every cached name is reported deleted.
        String[] names = dir.list();
        List<String> current = Arrays.asList(names == null ? new String[0] : names);
        if (log.isLoggable(Level.FINE)) {
            result += tt.timeTakenSoFar() + " to list " + dir;
        }

        // Sorted so removeAll can merge it against the sorted cache.
        Collections.sort(current);
        List<String> added = removeAll(current, cached);
        List<String> deleted = removeAll(cached, current);

        // update cache
        cached.addAll(added);
        cached.removeAll(deleted);
        if (log.isLoggable(Level.FINE)) {
            log.fine(result + " " + tt.stopString() + " total");
        }
        // changed is only called when something was added or removed.
        if (added.isEmpty() && deleted.isEmpty()) {
            log.fine("dir=" + dir + "not firing changes, as nothing changed");
        } else {
            log.fine("dir=" + dir + " added=" + added.size() + " del="
                    + deleted.size());
            changed(added, deleted);
        }
    }

    public abstract void changed(List<String> added, List<String> deleted);

    /**
     * Returns the elements of c1 that are not in c2 by walking both sorted collections in step.
     * For example, with c1=[a,b,d] and c2=[b,c]: a<b is kept, b matches and is dropped, and d>c is
     * pushed back. The tail d is greater than the last c2 element c, so it is kept, giving [a,d].
     */
    private List<String> removeAll(Collection<String> c1, Collection<String> c2) {
        List<String> al = new ArrayList<String>();
        PushbackIterator<String> i = new PushbackIterator<String>(c1.iterator());
        Iterator<String> j = c2.iterator();
        if (!i.hasNext()) {
            return Collections.emptyList();
        }
        // both collections are sorted and hold unique elements
        if (!j.hasNext()) {
            return new ArrayList<String>(c1);
        }
        String o1 = null;
        while (j.hasNext()) {
            o1 = j.next();
            while (i.hasNext()) {
                String c = i.next();
                // if c is smaller than o1 it is not in c2, so keep it.
                // if c is greater than o1 then move onto the next o, otherwise
                // move onto the next c
                final int cv = c.compareTo(o1);
                if (cv < 0) {
                    al.add(c);
                } else if (cv > 0) {
                    i.push(c);
                    break;
                } else {
                    break;
                }
            }
        }
        while (i.hasNext()) {
            String c = i.next();
            int cv = c.compareTo(o1);
            if (cv > 0) {
                al.add(c);
            }
        }
        return al;
    }

    TaskTimer tt;
}
