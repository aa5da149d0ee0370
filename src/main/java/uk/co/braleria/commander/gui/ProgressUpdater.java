package uk.co.braleria.commander.gui;

/**
 * Accepts a new message to show while input is blocked.
 */
public interface ProgressUpdater {
    public void updateBlockMessage(String message);
}
