/*
 * Opens files and URLs with the system's external handler through the Ostermiller Browser utility.
 * Files become file: URL strings in launchFiles, and every path ends in launchUrls. launchUrls
 * initialises Browser once per JVM, then displays each URL in order. launchWithPrompt asks the
 * user first. The tryLaunch methods turn an IOException into a logged warning, an error dialog and
 * a false result instead of throwing it.
 */
package uk.co.braleria.commander.gui;

import com.Ostermiller.util.Browser;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

public class FileLauncher {
    public final static Logger log = Logger.getLogger(FileLauncher.class.getName());

    /**
     * Shared by every instance, and read and set only while holding the lock on Browser.class, so
     * concurrent first calls run Browser.init just once.
     */
    private static boolean browserInited = false;

    public void launch(File... files) throws IOException {
        launchFiles(Arrays.asList(files));
    }

    public void launchFiles(List<File> files) throws IOException {
        List<String> strings = new ArrayList<>(files.size());
        for (File f : files) {
            // toURI escapes characters such as spaces, so a file named "a b.txt" gives a URL
            // ending in a%20b.txt.
            strings.add(f.toURI().toURL().toString());
        }
        log.fine("display urls=" + strings);
        launchUrls(strings);
    }

    public void launchUrls(String... urls) throws IOException {
        launchUrls(Arrays.asList(urls));
    }

    public void launchUrls(List<String> strings) throws IOException {
        synchronized (Browser.class) {
            if (!browserInited) {
                Browser.init();
                browserInited = true;
            }
        }
        for (String url : strings) {
            Browser.displayURL(url);
        }
    }

    public void launchWithPrompt(Component host, List<File> files) {
        if (!files.isEmpty()) {
            // One file is described by its name, as in "launch notes.txt?"; three files give
            // "launch 3 files?".
            String description = files.size() == 1 ? files.get(0).getName() : files.size() + " files";
            String[] options = {"launch", "cancel"};
            // Only choosing launch returns 0. Cancel returns 1 and closing the dialog returns a
            // negative value, so neither starts a launch.
            if (0 == JOptionPane.showOptionDialog(host,
                    "launch " + description + "?",
                    "Launch",
                    JOptionPane.YES_NO_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE,
                    null,
                    options,
                    options[0])) {

                try {
                    launchFiles(files);
                } catch (IOException e) {
                    log.log(Level.WARNING, "ioe", e);
                    JOptionPane.showMessageDialog(host,
                            "Error executing external process\n[" + e.getMessage() + "]",
                            "Launch",
                            JOptionPane.ERROR_MESSAGE);
                }

            }
        }
    }

    public boolean tryLaunch(File... files) {
        try {
            launch(files);
            return true;
        } catch (IOException e) {
            log.log(Level.WARNING, "exception", e);
            // With a null parent the error dialog is not tied to any window of the caller.
            JOptionPane.showMessageDialog(null, "Error executing external process\n[" + e.getMessage() + "]", "Launch", JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    public boolean tryLaunch(List<File> files) {
        try {
            launchFiles(files);
            return true;
        } catch (IOException e) {
            log.log(Level.WARNING, "exception", e);
            JOptionPane.showMessageDialog(null, "Error executing external process\n[" + e.getMessage() + "]", "Launch", JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }
}
