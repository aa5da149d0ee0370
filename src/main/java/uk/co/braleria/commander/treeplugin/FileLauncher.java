package uk.co.braleria.commander.treeplugin;

import com.Ostermiller.util.Browser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class FileLauncher {
    public static final Logger log = Logger.getLogger(FileLauncher.class.getName());

    private static boolean browserInited=false;
    // use windows command line, or mac command line, or make gnome request etc.
    public void launchFiles(List<File> l) throws IOException {

        // Browser.init runs at most once per process, and locking on Browser.class keeps two
        // concurrent launches from both initialising it.
        synchronized (Browser.class) {
            if (! browserInited) {
                Browser.init();
                browserInited=true;
            }
        }

        // get list of urls
        List<String> urls = new ArrayList<String>(l.size());
        // All URLs are built before any is shown, so a file that cannot be turned into a URL stops
        // the launch before anything opens.
        for (File f: l) {
            urls.add(f.toURL().toString());
        }

        log.fine("display urls=" +urls);

        // FIXME - if first command doesn't launch subsequent ones wont
        for (String s : urls) {
            Browser.displayURL(s);
        }
    }
}
