package uk.co.braleria.commander.gui;

import java.awt.Color;

/**
 * Component whose colours follow the colour scheme chosen in the preferences.
 */
public interface Themeable {
	/**
	 * Receives the colours of the current scheme: background, foreground and selection.
	 */
	void setColors(Color backColor, Color foreColor, Color selColor);
}
