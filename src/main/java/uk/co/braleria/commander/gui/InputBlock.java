/*
 * Hides a UI panel behind a WaitPanel message while work runs, then restores it. blockInput can
 * delay showing the wait panel. A blockId counter guarded by blockLock lets a later unblock or
 * re-block cancel such a pending block. blockInputWithCancel wires a cancel listener that only
 * sets a flag, which the worker reads through wasCancelled. Message updates pass through a queue
 * that holds only the newest one.
 */
package uk.co.braleria.commander.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import ns.TaskTimer;

import uk.co.braleria.commander.gui.util.GuiUpdateQueue;

public class InputBlock implements InputBlocker {
    WaitPanel waitPanel;
    private final JPanel panel;
    private static final Logger log = Logger.getLogger(InputBlock.class.getName());

    private TaskTimer tt;

    /**
     * Acts on the first cancel only, and only in cancellable mode. It flips cancelled and shows
     * "Cancelling..", which updateBlockMessage then stops overwriting.
     */
    private ActionListener cancelListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            if (cancellable && !cancelled) {
                cancelled = true;
                setBlockedMessage("Cancelling..");
            }
        }
    };

    public InputBlock(WaitPanel waitPanel, JPanel uiPanel) {
        this.waitPanel = waitPanel;
        panel = uiPanel;
    }

    private volatile boolean cancellable = false;
    private volatile boolean inputBlocked = false;
    private volatile boolean cancelled = false;

    public boolean isInputBlocked() {
        return inputBlocked;
    }

    public boolean wasCancelled() {
        return cancelled;
    }

    public void blockInputWithCancel(final String text) {
        if (inputBlocked) {
            // The Throwable only records the caller's stack in the log; blocking still proceeds.
            log.log(Level.WARNING, "Input is already blocked, but blockInput called again!", new Throwable());
        }
        cancelled = false;
        cancellable = true;

        initTimer();

        synchronized (blockLock) {
            panel.setVisible(false);
            doBlock(text, true);
            inputBlocked = true;
            // Bumping blockId makes any delayed block still pending from blockInput stale, so it
            // will not run later.
            blockId++;
        }
        log.fine("blocked input text=" + text);
    }

    private int blockId = 0; //  used to ensure we dont re-block after unblocked (including unblocked/blocked)

    private String blockedAfter;

    public void blockInput(final String text, final long pauseBeforeBlockMillis) {

        if (inputBlocked) {
            log.warning("Input is already blocked, but blockInput called!");
        }

        cancellable = false;

        log.fine("block input called");

        initTimer();

        synchronized (blockLock) {
            blockId++;
            final int id = blockId;
            if (pauseBeforeBlockMillis > 0) {
                // This thread's run executes twice: first here, sleeping, then posted to the event
                // thread with inGui set. Example: blockInput("x", 500) followed by unblockInput at
                // 200 ms leaves inputBlocked false, so at 500 ms the block is skipped.
                new Thread() {
                    private boolean inGui = false;

                    public void run() {
                        if (!inGui) {
                            try {
                                sleep(pauseBeforeBlockMillis);
                            } catch (InterruptedException e) {
                                log.log(Level.WARNING, "exception", e);
                            }
                            inGui = true;
                            SwingUtilities.invokeLater(this);
                        } else {
                            synchronized (blockLock) {
                                if (id == blockId && inputBlocked) {
                                    doBlock(text, false);
                                } else {
                                    log.fine("ignoring block as re-blocked or inputBlock is false");
                                }
                            }
                        }
                    }
                }.start();
            } else {
                doBlock(text, false);
            }

            // Set at once even when the wait panel appears later, so isInputBlocked is true during
            // the pause while the UI panel stays visible until doBlock runs.
            inputBlocked = true;
        }
        log.fine("blocked input text=" + text);
    }

    private void initTimer() {
        // A new timer per block, so the logged times count from this call; blockedAfter stays
        // empty until doBlock records it.
        tt = new TaskTimer();
        blockedAfter = "";
    }

    private void doBlock(String text, boolean cancellable) {
        blockedAfter = tt.timeTakenSoFar();
        if (!cancellable) {
            waitPanel.blockInput(text);
        } else {
            waitPanel.blockInput(text, cancelListener);
        }
        panel.setVisible(false);
    }

    public void unblockInput() {
        String unblockedAfter;

        synchronized (blockLock) {
            unblockedAfter = tt.timeTakenSoFar();
            panel.setVisible(true);
            waitPanel.unblockInput();
            inputBlocked = false;
        }
        // logging is done outside the synchronized block
        log.fine("unblocked input: blockedAfter=" + blockedAfter + " unblockedAfter=" + unblockedAfter);
    }

    /**
     * Guards blockId, the visibility changes of the panel and wait panel, and the check made by a
     * delayed block.
     */
    private final Object blockLock = new Object();


    // keeps only the most recent pending message update
    private GuiUpdateQueue q = new GuiUpdateQueue(200, -1, new LinkedList<Runnable>() {
        public boolean add(Runnable runnable) {
            clear();
            return super.add(runnable);
        }
    });

    public void updateBlockMessage(final String message) {
        // Once a cancellable block is cancelled, progress messages are dropped so "Cancelling.."
        // stays shown.
        if (cancellable && cancelled) {
            return;
        }
        
        q.postEvent(new Runnable() {
            public void run() {
                waitPanel.updateBlockedMessage(message);
            }
        }, 1);
    }

    private void setBlockedMessage(final String fullMessage) {
        // The wait panel is updated directly on the event thread and through invokeLater
        // otherwise, as Swing components must be changed on that thread.
        if (SwingUtilities.isEventDispatchThread()) {
            waitPanel.updateBlockedMessage(fullMessage);
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    waitPanel.updateBlockedMessage(fullMessage);
                }
            });
        }
    }

}
