package uk.co.braleria.commander.gui;

/**
 * Contract for blocking input behind an optionally cancellable message, updating it, then
 * unblocking.
 */
public interface InputBlocker  {
    public boolean wasCancelled();

    public void blockInputWithCancel(String text);

    public void blockInput(String text, long inputBlockDelay);
    
    public void updateBlockMessage(String message);

    public void unblockInput();
}
