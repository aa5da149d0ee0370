/*
 * Holds application-wide settings in one eagerly created instance. The class also exposes shared
 * fonts and default colours as constants. The preferences directory is resolved lazily under the
 * user's home. The shortcut modifier mask for the platform is computed on first use and then
 * cached. A static helper turns text that may be a file: URL into a File.
 */
package uk.co.braleria.commander;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.InputEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.logging.Logger;

import ns.MacApp;

/**
 * application level properties and settings
 */
public class AppProperties {
	private static final Logger log = Logger.getLogger(AppProperties.class.getName());
	private static AppProperties ourInstance = new AppProperties();

	public static final Font plainFont = new Font("lucida sans", Font.PLAIN, 12);
	public static final Font italicPlainFont = new Font("lucida sans", Font.ITALIC, 12);
	public static final Font boldFont = new Font("lucida sans", Font.BOLD, 12);
	public static final Font italicBoldFont = new Font("lucida sans", Font.ITALIC | Font.BOLD,
	12);
	/**
	 * The default colours are kept as packed ARGB ints from getRGB rather than as Color objects.
	 */
	public static final int DEFAULT_FORE = Color.black.getRGB();
	public static final int DEFAULT_BACK = new Color(230, 230, 230).getRGB();
	public static final int DEFAULT_SEL = new Color(121, 118, 227).getRGB();

	public static AppProperties getInstance() {
		return ourInstance;
	}

	File prefsDir;

	/**
	 * @return directory storing preferences
	 */
	public synchronized File getPrefsDirectory() {
		// Resolved on first call only; synchronized so that concurrent first calls create a single
		// File.
		if (prefsDir == null) {
			File homeDir = new File(System.getProperty("user.home"));
			prefsDir = new File(homeDir, ".commanderbond");
		}
		return prefsDir;
	}

	private boolean gotCtrlMask;
	private int ctrl_mask;

	private AppProperties() {
	}

	/**
	 * used for non-alt shortcuts
	 */
	public synchronized int getCtrlMask() {
		// The flag, not the mask value, records that the mask was already worked out: Meta (the
		// Command key) when MacApp.isMac is true, Control otherwise.
		if (!gotCtrlMask) {
			if (MacApp.isMac()) {
				log.fine("mac!");
				ctrl_mask = InputEvent.META_MASK;
			} else {
				ctrl_mask = InputEvent.CTRL_MASK;
			}
			log.fine("ctrl_mask=" + ctrl_mask);
			gotCtrlMask = true;
		}
		return ctrl_mask;
	}

	public static File getFile(String text) {
		// Only text starting with file: is parsed as a URL; toURI().getPath() decodes escapes, so
		// file:/tmp/a%20b gives /tmp/a b.
		if (text.startsWith("file:")) {
			try {
				URL u = new URL(text);
				try {
					return new File(u.toURI().getPath());
				} catch (URISyntaxException e) {
					// not escaped as a URI, e.g. a space typed as it is: the path stands as written
					return new File(u.getFile());
				}
			} catch (MalformedURLException e) {
				// A malformed URL is only logged; control falls through and the whole text, file:
				// prefix included, becomes the path.
				Main.log.warning("couldn't convert converted urltext=" + text + " to file");
			}
		}

		// Plain text becomes a File as written, relative to the working directory unless absolute.
		return new File(text);

	}

}
