package uk.co.braleria.commander.gui;

/**
 * Callback that receives a text message each time progress is made.
 */
public interface ProgressDisplay {
    void progressMade(String progressMessage);
}
