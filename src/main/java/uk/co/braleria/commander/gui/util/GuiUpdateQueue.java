/*
 * Collects Runnables posted from any thread and runs them in batches on the Swing event thread.
 * Each post carries a size, and a poster blocks while adding its event would push the total past
 * the limit, unless the limit is zero or less. The first post of a batch schedules a timer task
 * guiUpdateInterval milliseconds later. That task copies the queued Runnables into one invokeLater
 * call, empties the queue and wakes blocked posters. The queue collection's monitor guards all of
 * this state.
 */
package uk.co.braleria.commander.gui.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

public class GuiUpdateQueue {
    public static final Logger log = Logger.getLogger(GuiUpdateQueue.class.getName());

    /**
     * Also the lock and wait object, so a caller-supplied collection should not be synchronized on
     * elsewhere.
     */
    private Collection<Runnable> q;
    private final long guiUpdateInterval;
    private final long maxBuffer;
    private long bufferSize = 0;
    private Timer t;
    private boolean taskScheduled = false;

    public GuiUpdateQueue(long guiUpdateInterval, long bufferSize) {
        this(guiUpdateInterval, bufferSize, new LinkedList<Runnable>());
    }

    public GuiUpdateQueue(long guiUpdateInterval, long bufferSize, Collection<Runnable> q) {
        this.guiUpdateInterval = guiUpdateInterval;
        this.maxBuffer = bufferSize;
        // A daemon timer thread, so pending updates do not keep the JVM running.
        this.t = new Timer(true);
        this.q = q;
    }

    public void postEvent(Runnable r, long eventSize) {
        synchronized (q) {
            // An event at least as large as the whole limit waits only until the queue is empty,
            // then is added alone. For example, with maxBuffer 100, an event of size 150 waits for
            // bufferSize 0, and bufferSize then becomes 150.
            if ((maxBuffer > 0) && (eventSize >= maxBuffer)) {
                while (bufferSize > 0) {
                    try {
                        if (log.isLoggable(Level.FINER)) {
                            log.finer("got event>maxbuffer, q is not empty: bufferSize=" + bufferSize
                                    + " eventSize=" + eventSize + " maxBuffer=" + maxBuffer + " waiting..");
                        }
                        q.wait();
                    } catch (InterruptedException e) {
                        log.info("InterruptedException");
                    }
                }
            } else {
                // Otherwise wait until the event fits: with maxBuffer 100 and bufferSize 70, an
                // event of size 40 gives 110 and waits, while one of size 30 gives exactly 100 and
                // goes in. An interrupt is only logged and the loop waits again.
                while ((maxBuffer > 0) && ((bufferSize + eventSize) > maxBuffer)) {
                    try {
                        if (log.isLoggable(Level.FINER)) {
                            log.finer("q is full! bufferSize=" + bufferSize + " eventSize=" + eventSize
                                    + " maxBuffer=" + maxBuffer + " waiting..");
                        }
                        q.wait();
                    } catch (InterruptedException e) {
                        log.info("InterruptedException");
                    }
                }
            }
            
            if (log.isLoggable(Level.FINER)) {
                log.finer("add event to Q");
            }
            q.add(r);
            bufferSize += eventSize;

            // At most one timer task is pending, so posts made within one interval share a single
            // dispatch.
            if (!taskScheduled) {
                if (log.isLoggable(Level.FINER)) {
                    log.finer("scheduling update in " + guiUpdateInterval + "ms");
                }
                t.schedule(new TimerTask() {
                    public void run() {
                        synchronized (q) {
                            dispatchEvents();
                            // Clearing the flag lets the next post schedule a fresh task, and
                            // notifyAll wakes posters blocked on the size limit.
                            taskScheduled = false;
                            q.notifyAll();
                        }
                    }
                }, guiUpdateInterval);
                taskScheduled = true;
            }
        }
    }

    private void dispatchEvents() {
        synchronized (q) {
            if (log.isLoggable(Level.FINER)) {
                log.finer("dispatchEvents");
            }
            if (q.isEmpty()) {
                if (log.isLoggable(Level.FINER)) {
                    log.finer("dispatchEvents: nothing to dispatch!");
                }
            } else {
                // The copy is needed because the event thread runs these later, while the queue is
                // cleared straight after.
                final List<Runnable> runnables = new ArrayList<Runnable>(q);

                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        if (log.isLoggable(Level.FINER)) {
                            log.finer("executing " + runnables.size() + " runnables in EDT");
                        }
                        for (Runnable r : runnables) {
                            r.run();
                        }
                    }
                });
                
                // The size count drops to zero once the batch is handed to invokeLater, not once
                // it has run, so posters can refill the queue while an earlier batch still waits
                // on the event thread.
                q.clear();
                bufferSize = 0;
            }
        }
    }
}
