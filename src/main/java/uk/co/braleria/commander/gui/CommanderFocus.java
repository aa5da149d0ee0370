package uk.co.braleria.commander.gui;

import java.awt.Component;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps track of which component currently holds the commander focus.
 * 
 * This class simply needs to know where the focus is and be able to compare that with
 * components it comes across to determine which file window to highlight and perform other drawing operations.
 * 
 * important: comparisons between components are done with .equals().
 */
public class CommanderFocus {
	public static final Logger log = Logger.getLogger(CommanderFocus.class.getName());
	/** 
	 * The component which is currently focused.
	 */
	private Component focusOwner;

	public void giveFocus(Component o) {
		if (log.isLoggable(Level.FINEST)) {
			// At FINEST a new Throwable is logged so the stack trace shows who moved the focus.
			log.log(Level.FINEST, "giveFocus comp="+o, new Throwable());
		}
		else if (log.isLoggable(Level.FINER)) {
			log.finer("giveFocus comp="+o);
		}

		Component prevOwner = focusOwner;
		focusOwner = o;

		// Repeats are recorded too; the size check keeps at most 4 entries, since the fifth add
		// removes the oldest.
		previousFocusHolders.add(focusOwner);
		if (previousFocusHolders.size() >= 5)
			previousFocusHolders.removeFirst();

		// lostFocus is null on the first call.
		fireFocusGained(prevOwner,o);
	}

	/**
	 * Keeps track of the most recent objects that have been focused upon, including the current one.
	 */
	private LinkedList<Object> previousFocusHolders = new LinkedList<Object>();

	/**
	 * 
	 * @param o a component which will have its equals() method called to figure out if it is the same as some other component for which the focus is being queried.
	 */
	public boolean hasFocus(Component o) {
		// With no owner yet, nothing has focus, not even a null argument.
		if (focusOwner == null)
			return false;
		else {
			return focusOwner.equals(o);
		}
	}

	private void fireFocusGained(Component lostFocus, Component gainedFocus) {
		log.finer("fireFocusGained comp="+gainedFocus + " to " + listeners.size() + " listeners");
		// A copy is iterated so listeners can add listeners during notification without a
		// ConcurrentModificationException.
		for (CommanderFocusListener cfl : new ArrayList<CommanderFocusListener>(listeners))
			cfl.focusChanged(lostFocus, gainedFocus);
	}


	/** Returns the most recent object from the candidates, out of the set of previous focus holders. */
	public Object getMostRecentFocusHolder(Object...candidates) {
		// Walks from newest to oldest and returns the first holder equal to any candidate, or null
		// if none matches.
		ListIterator li = previousFocusHolders.listIterator(previousFocusHolders.size());
		while (li.hasPrevious()) {
			Object o = li.previous();
			for (Object c : candidates)
				if (o.equals(c))
					return o;
		}
		return null;
	}


	private List<CommanderFocusListener> listeners = new ArrayList<CommanderFocusListener>();

	public void addListener(CommanderFocusListener cfl) {
		listeners.add(cfl);
	}

	public interface CommanderFocusListener {
		void focusChanged(Component lostFocus, Component gainedFocus);
	}

}
