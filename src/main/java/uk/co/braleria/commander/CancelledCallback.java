/*
 * Holds one cancellation flag behind the instance lock, so one thread can cancel work that another
 * thread polls.
 */
package uk.co.braleria.commander;

public final class CancelledCallback {
  private boolean cancelled;

  public synchronized boolean wasCancelled() {
    return cancelled;
  }

  private void setCancelled(boolean cancelled) {
    this.cancelled = cancelled;
  }

  public synchronized void reset() {
    setCancelled(false);
  }

  public synchronized void cancel() {
    setCancelled(true);
  }
}
