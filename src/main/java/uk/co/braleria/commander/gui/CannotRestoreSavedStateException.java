/*
 * Checked exception that carries the saved-state string which could not be restored, readable
 * through getState, along with the usual message and optional cause.
 */
package uk.co.braleria.commander.gui;

public class CannotRestoreSavedStateException extends Exception {
	private String state;
	
	public CannotRestoreSavedStateException(String state, String message) {
		super(message);
		this.state = state;
	}
	
	public CannotRestoreSavedStateException(String state, String message, Throwable cause) {
		super(message, cause);
		this.state = state;
	}

	public String getState() {
		return state;
	}
	
	
}
