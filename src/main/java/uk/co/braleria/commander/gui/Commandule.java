package uk.co.braleria.commander.gui;

import uk.co.braleria.commander.CannotSaveStateException;
import uk.co.braleria.commander.io.SaveTarget;

/**
 * Component which can be shown in a tab of the GUI. 
 * 
 * "Commandule" indicates an association with the GUI of the program
 * but should be designed in a reasonably GUI-toolkit independent way so that the user interface
 * can later be expanded.
 */
public interface Commandule extends SaveTarget, Cloneable {

	//----- Focus 
	/** Attempt to give the required GUI elements with focus.
	 * 
	 * @return true if requesting focus was successful.
	 */
	boolean getFocus();
	/**
	 * Failure to restore is reported by throwing, and the exception can carry the state that
	 * failed.
	 */
	public void restorePreviousState() throws CannotRestoreSavedStateException;
	public void restoreNextState() throws CannotRestoreSavedStateException;
	
	// ----- Cloning
	/** Save the state of this component and return it for possible retrieval 
	 */
	String saveState() throws CannotSaveStateException;
	/** Clear the state of the component and restore state from the saved state given as the argument.
 	 * 
	 * @param xml the saved state
	 */
	void restoreState(String xml) throws CannotRestoreSavedStateException;
	/**
	 * Return a clone of this object. 
	 */
	Commandule createClone();

	// ----- Command support 
	/** Processes a request to delete in the appropriate fashion. */
	void delete();
	/** Processes a request to launch executable. */
	void launch();
	/**
	 * These commands take no arguments, so each implementation must act on its own current state.
	 */
	void mkdir();
	void move();
	void rename();
	void copy();
	void duplicate();
	void shell();
	void usercommand();
}
