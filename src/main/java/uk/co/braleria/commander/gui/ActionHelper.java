/*
 * Static helper that stores a keystroke and a name on an action, so callers can read them back to
 * fill input and action maps.
 */
package uk.co.braleria.commander.gui;

import javax.swing.Action;
import javax.swing.KeyStroke;

public class ActionHelper {

	public static Action setupAction( Action copyAction, KeyStroke keystroke, String name ) {
		copyAction.putValue( Action.ACCELERATOR_KEY, keystroke );
		copyAction.putValue( Action.ACTION_COMMAND_KEY, name );
		copyAction.putValue( Action.NAME, name );
		return copyAction;
	}

}
