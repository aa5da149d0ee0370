/*
 * Broadcasts application-wide status text and a shared list of actions to registered listeners.
 * Each notification loops over a copy of the listener list, so a listener may add or remove
 * listeners during its callback. actionsChanged receives the live actions list, not a copy.
 */
package uk.co.braleria.commander.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.Action;

public class StatusManager {
	public final static Logger log = Logger.getLogger(StatusManager.class.getName());

	public static interface Listener {
		void mainStatusTextChanged(String newText);
		void actionsChanged(List<Action> newActions);
	}
	
	private List<Listener> l = new ArrayList<Listener>();
	List<Action> actions = new ArrayList<Action>();

	/**
	 * Returns the live list, and changing it directly notifies no listener.
	 */
	public List<Action> getActions() {
		return actions;
	}
	public void addListener(Listener l) {
		this.l.add(l);
	}
	public void removeListener(Listener l) {
		this.l.remove(l);
	}
	public void addAllFramesAction(Action a) {
		actions.add(a);
		for (Listener l : new ArrayList<Listener>(this.l)) {
			l.actionsChanged(actions);
		}
	}
	public void setAllFramesStatusText(String newText) {
		for (Listener l : new ArrayList<Listener>(this.l)) {
			l.mainStatusTextChanged(newText);
		}
	}
}
