/*
 * Pushes the foreground, background and selection colour preferences into a Themeable, once when
 * constructed and again after each change to one of those three keys. The Themeable is reached
 * only through a proxy built by WeakListener. When the target has been collected, the proxy's
 * onNullObserver removes this listener from the preference node, so the registration ends along
 * with the component.
 */
package uk.co.braleria.commander.gui;

import java.awt.Color;
import java.util.logging.Logger;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;

import uk.co.braleria.commander.AppProperties;
import uk.co.braleria.commander.Main;
import uk.co.braleria.commander.gui.util.WeakListener;

/**
 * Gives a Themeable the colours of the colour scheme preferences, at once and whenever they change.
 * The Themeable is held weakly, so this listener doesn't keep it alive.
 */
public class ThemeListener implements PreferenceChangeListener {
	private static final Logger log = Logger.getLogger(ThemeListener.class.getName());
	private static final Preferences prefs = Preferences.userNodeForPackage(Main.class);

	private final Themeable themeable;

	public ThemeListener(Themeable t) {
		WeakListener wl = new WeakListener(t, Themeable.class) {
			public Object onNullObserver() {
				log.finer("themeable gone, removing listener");
				prefs.removePreferenceChangeListener(ThemeListener.this);
				return null;
			}
		};
		// The field holds the proxy, never the Themeable itself, so this listener keeps no strong
		// reference to the component.
		themeable = (Themeable) wl.getProxy();
		prefs.addPreferenceChangeListener(this);
		applyColors();
	}

	public void preferenceChange(PreferenceChangeEvent evt) {
		String key = evt.getKey();
		if ("forecolor".equals(key) || "backcolor".equals(key) || "selcolor".equals(key)) {
			log.fine("colour preference changed key=" + key);
			// The colour update is queued on the Swing event thread rather than run on the thread
			// that delivers the preference event.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					applyColors();
				}
			});
		}
	}

	private void applyColors() {
		// Each colour is stored as a packed RGB int; a missing key falls back to the AppProperties
		// default.
		Color fore = new Color(prefs.getInt("forecolor", AppProperties.DEFAULT_FORE));
		Color back = new Color(prefs.getInt("backcolor", AppProperties.DEFAULT_BACK));
		Color sel = new Color(prefs.getInt("selcolor", AppProperties.DEFAULT_SEL));
		themeable.setColors(back, fore, sel);
	}
}
