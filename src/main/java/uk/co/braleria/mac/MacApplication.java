/*
 * Registers handlers with the AWT Desktop so that the system's About, Preferences, open-file and
 * quit requests reach the MacImplementation given to register. Each handler is set only when the
 * Desktop reports its action as supported. Preferences is also skipped when the implementation has
 * no dialog.
 */
package uk.co.braleria.mac;

import java.awt.Desktop;
import java.awt.desktop.AboutEvent;
import java.awt.desktop.AboutHandler;
import java.awt.desktop.OpenFilesEvent;
import java.awt.desktop.OpenFilesHandler;
import java.awt.desktop.PreferencesEvent;
import java.awt.desktop.PreferencesHandler;
import java.awt.desktop.QuitEvent;
import java.awt.desktop.QuitHandler;
import java.awt.desktop.QuitResponse;
import java.io.File;
import java.util.logging.Logger;

import ns.MacApp.MacImplementation;

/**
 * macOS hooks, loaded by name from ns.MacApp: hands the application menu's
 * About, Preferences, Quit and the files opened with the program on to the MacImplementation.
 */
public class MacApplication {
	private static final Logger log = Logger.getLogger(MacApplication.class.getName());

	public void register(final MacImplementation mi) {
		Desktop desktop = Desktop.getDesktop();
		if (desktop.isSupported(Desktop.Action.APP_ABOUT)) {
			desktop.setAboutHandler(new AboutHandler() {
				public void handleAbout(AboutEvent e) {
					mi.about();
				}
			});
		}
		if (mi.hasPrefsDialog() && desktop.isSupported(Desktop.Action.APP_PREFERENCES)) {
			desktop.setPreferencesHandler(new PreferencesHandler() {
				public void handlePreferences(PreferencesEvent e) {
					mi.preferences();
				}
			});
		}
		if (desktop.isSupported(Desktop.Action.APP_OPEN_FILE)) {
			desktop.setOpenFileHandler(new OpenFilesHandler() {
				public void openFiles(OpenFilesEvent e) {
					// One open event can carry several files, and each one is passed on
					// separately, in the event's order.
					for (File f : e.getFiles()) {
						mi.openFile(f);
					}
				}
			});
		}
		if (desktop.isSupported(Desktop.Action.APP_QUIT_HANDLER)) {
			desktop.setQuitHandler(new QuitHandler() {
				public void handleQuitRequestWith(QuitEvent e, QuitResponse response) {
					// The quit goes ahead only when quit() returns true. Otherwise the request is
					// answered with cancelQuit, because the system expects every quit request to
					// end in either performQuit or cancelQuit.
					if (mi.quit()) {
						response.performQuit();
					} else {
						log.fine("quit cancelled");
						response.cancelQuit();
					}
				}
			});
		}
	}
}
