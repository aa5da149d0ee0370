/*
 * Builds a dialog whose status line gives the Java version and OS, and whose body is the
 * about.html resource; a read failure is only logged, and the dialog is still sized and centred on
 * its owner.
 */
package uk.co.braleria.commander.gui;

import java.awt.Frame;
import java.awt.HeadlessException;
import java.io.IOException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AboutDialog extends HtmlDialog {
	private static final Logger	log	= Logger.getLogger(AboutDialog.class.getName());

	public AboutDialog(Frame owner, String title) throws HeadlessException {
		super(owner, title, false);

		String text = "Java version: " + System.getProperty("java.version") + " OS: " + System.getProperty("os.name");
		log.fine("text="+text);
		setStatusText(text);
		try {
			// The class-loader lookup resolves the name from the class-path root, not from this
			// package.
			URL url = AboutDialog.class.getClassLoader().getResource("about.html");
			log.fine("url="+url);
			super.loadHtml(url);
		}
		catch (IOException e) {
			log.log(Level.WARNING, "couldn't load about.html", e);
		}
		setSize(450,400);
		setLocationRelativeTo(owner);
	}


}
