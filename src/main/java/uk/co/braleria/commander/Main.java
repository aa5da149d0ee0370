/*
 * Starts the application by building the main frame and statusManager. On the Swing event thread
 * it then shows the frame. It either opens the files named on the command line or loads the
 * default view. Meanwhile the launching thread cleans up temporary files. If the update-check
 * preference is on, which is the default, it also asks an update checker for an action to add to
 * all frames.
 */
package uk.co.braleria.commander;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.Action;
import javax.swing.SwingUtilities;

import ns.MacApp;

import uk.co.braleria.commander.gui.CommanderFrame;
import uk.co.braleria.commander.gui.StatusManager;
import uk.co.braleria.commander.io.TempFileManager;
import uk.co.braleria.commander.io.UpdateChecker;
import uk.co.braleria.commander.prefs.UpdatesPanel;

public class Main {
	public static final Logger log = Logger.getLogger(Main.class.getName());

	public static String getCtrlName() {
		// Gives the Command key symbol on macOS and the word CTRL elsewhere, for use in shortcut
		// labels.
		return MacApp.isMac() ? "\u2318" : "CTRL";
	}

	public static void main(String[] args) {
		StatusManager statusManager = new StatusManager();
		final CommanderFrame cf = new CommanderFrame(statusManager);
		Runnable r = new Runnable() {
			public void run() {
				List<File> filesToOpen = new ArrayList<File>();
				for (String arg : args) {
					// "-open" is skipped, while "-print" drops every file collected so far and
					// stops reading, so the default view is loaded instead.
					if ("-open".equals(arg))//skip
					{
						continue;
					} else if ("-print".equals(arg))
					{
						filesToOpen.clear();
						break;
					}
					File f = AppProperties.getFile(arg);
					// Arguments naming files that do not exist are dropped without notice.
					if (f.exists()) {
						filesToOpen.add(f);
					}
				}

				cf.setVisible(true);
				cf.initDividerLocations();
				if (!filesToOpen.isEmpty()) {
					cf.openFiles(filesToOpen.toArray(new File[filesToOpen.size()]));
				} else {
					cf.loadDefaultView(true);
				}
				cf.setDefaultFocus();
			}
		};
		// The frame work above is only queued, so the cleanup and update check below may run
		// before or alongside it.
		SwingUtilities.invokeLater(r);

		TempFileManager.cleanup(true);

		// The key is read as spelled here, and a missing key counts as true.
		if (Preferences.userNodeForPackage(UpdatesPanel.class).getBoolean("checkForUpates", true)) {
			log.fine("checkForUpates");
			UpdateChecker updateChecker = new UpdateChecker();
			Action a = updateChecker.getUpdatesAction(cf);
			// A null action means nothing is added to the frames.
			if (a != null) {
				log.fine("adding checkForUpates action");
				statusManager.addAllFramesAction(a);
			} else {
				log.fine("checkForUpates action was null: assuming no updates");
			}
		}
	}
}
