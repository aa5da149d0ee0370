package uk.co.braleria.commander.prefs;

import java.awt.Component;

/**
 *	a tab in the preferences dialog
 *
 */
public interface PrefsTab {

	/**	name of tab to display */
	public String getName();

	/** the component for the tab contents */
	public Component getComponent();

	/** do whatever it is we're supposed to do when
	* apply is clicked */
	public void apply();
}
