/*
 * Checked exception for a failed save, carrying a message and, optionally, the underlying cause.
 */
package uk.co.braleria.commander.gui;

public class CannotSaveException extends Exception {

	public CannotSaveException(String message) {
		super(message);
	}

	public CannotSaveException(String message, Throwable cause) {
		super(message, cause);
	}
}
