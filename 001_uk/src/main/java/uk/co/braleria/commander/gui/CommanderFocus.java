package uk.co.braleria.commander.gui;

import java.awt.Component;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.logging.Logger;

public class CommanderFocus {

	public static interface CommanderFocusListener {

		public void focusChanged( Component lostFocus, Component gainedFocus );

	}

	public final static Logger log=Logger.getLogger( CommanderFocus.class.getName() );

	private Component focusOwner;

	public void giveFocus( Component c ) {
		Component oldOwner=focusOwner;
		focusOwner=c;
		previousFocusHolders.add( focusOwner );
		if ( previousFocusHolders.size() >= 5 ) {
			previousFocusHolders.removeFirst();
		}
		fireFocusGained( oldOwner, c );
	}

	private LinkedList<Object> previousFocusHolders=new LinkedList<Object>();

	public boolean hasFocus( Component f ) {
		if ( focusOwner == null ) {
			return false;
		}
		return focusOwner.equals( f );

	}

	private void fireFocusGained( Component lostFocus, Component gainedFocus ) {
		for ( CommanderFocusListener cfl : new ArrayList<CommanderFocusListener>( listeners ) ) {
			cfl.focusChanged( lostFocus, gainedFocus );
		}
	}

	/**
	 * finds the most recent object that has had focus
	 */
	public Object getMostRecentFocusHolder( Object... candidates ) {
		for ( ListIterator li=previousFocusHolders.listIterator( previousFocusHolders.size() ); li.hasPrevious(); ) {
			Object o=li.previous();
			for ( Object c : candidates ) {
				if ( o.equals( c ) ) {
					return o;
				}
			}
		}
		return null;
	}

	private List<CommanderFocusListener> listeners=new ArrayList<CommanderFocusListener>();

	public void addListener( CommanderFocusListener cfl ) {
		listeners.add( cfl );
	}

}
