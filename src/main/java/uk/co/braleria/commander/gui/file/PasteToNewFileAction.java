/*
 * Writes the system clipboard's text into a new file in the directory panel's current directory,
 * with a paste keystroke built from the app's control mask. actionPerformed takes the first
 * supported clipboard flavor, reads the data, and asks for a file name prefilled with that
 * flavor's suffix. It then refuses a blank or existing name, creates the file and writes the text.
 * Finally it fires an added event and selects the new file. setEnabledState lets the owner enable
 * the action only while a supported flavor is on the clipboard.
 */
package uk.co.braleria.commander.gui.file;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

import uk.co.braleria.commander.AppProperties;
import uk.co.braleria.commander.gui.util.ActionBuilder;
import uk.co.braleria.commander.io.ImageProvider;

public class PasteToNewFileAction extends AbstractAction {
	private static final Logger log = Logger.getLogger(PasteToNewFileAction.class.getName());

	private static final String title = "Paste to new file";

	private DirectoryPanel directoryPanel;

	public PasteToNewFileAction(DirectoryPanel directoryPanel) {
		super(title, ImageProvider.getInstance()
				.getIcon("icons/16/editpaste.png"));

		this.directoryPanel = directoryPanel;

		// The tooltip, command name and the V keystroke with the platform's control mask are set
		// through the shared action builder.
		ActionBuilder.getInstance().init(this).tooltip(
				"Paste the current contents of the clipboard into a new file")
				.command("paste").keyStroke(
						KeyStroke.getKeyStroke(KeyEvent.VK_V,
								AppProperties.getInstance().getCtrlMask()));
	}

	public void actionPerformed(ActionEvent e) {
		Vfile vf = directoryPanel.getDirectory();
		if (vf != null) {
			// The flavor is checked again here because the clipboard may have changed since
			// setEnabledState last ran.
			Flavors flavor = getPreferredAvailableFlavor();
			if (flavor == null) {
				log.info("nothing pasteable on clipboard!");
				return;
			}
			Clipboard clipboard = Toolkit.getDefaultToolkit()
					.getSystemClipboard();
			try {
				// The data is read before the name dialog opens, so a flavor that has vanished
				// fails into the UnsupportedFlavorException handler before any file is created.
				Object data = clipboard.getData(flavor.getFlavor());
				File parentDir = vf.getFile();
				// With no selection values the dialog returns the typed text or null; the initial
				// text is the flavor's suffix, which is empty for plain text.
				String dest = (String) JOptionPane.showInputDialog(
						directoryPanel, "Enter Name for file:", title,
						JOptionPane.QUESTION_MESSAGE, null, null, flavor
								.getSuffix());
				// Cancelling the dialog (null) or entering only whitespace abandons the paste
				// without a message.
				if (dest == null || dest.trim().length() <= 0) {
					log.fine("ignoring " + title
							+ " as null name entered");
					return;
				}
				File newFile = new File(parentDir, dest);
				if (newFile.exists()) {
					JOptionPane.showMessageDialog(directoryPanel,
							"That name is already in use!", title,
							JOptionPane.ERROR_MESSAGE);
					return;
				}
				// createNewFile returns false if something appeared at that name after the exists
				// check above; the user is told and nothing is written.
				if (!newFile.createNewFile()) {
					JOptionPane.showMessageDialog(directoryPanel,
							"Couldn't create new file", title,
							JOptionPane.ERROR_MESSAGE);
					return;
				}
				// The added event and the selection run even if writing throws, so the new,
				// possibly empty, file still appears in the panel before the outer catch reports
				// the error.
				try {
					if (flavor == Flavors.String) {
						String s = (String) data;

						// FileWriter encodes the text with the platform's default charset.
						BufferedWriter bw = new BufferedWriter(new FileWriter(
								newFile));
						try {
							bw.write(s);
						} finally {
							bw.close();
						}
					}
				} finally {
					directoryPanel.fem.fireAdded(newFile);
					directoryPanel.selectFiles(Collections
							.singletonList(newFile));
				}
			} catch (IOException e1) {
				log.log(Level.WARNING, "exception", e1);
				JOptionPane.showMessageDialog(directoryPanel,
						"Couldn't create new file\n[" + e1.getMessage() + "]",
						title, JOptionPane.ERROR_MESSAGE);
			} catch (UnsupportedFlavorException e1) {
				log.log(Level.WARNING, "exception", e1);
				JOptionPane.showMessageDialog(directoryPanel,
						"Couldn't get data from clipboard\n["
								+ e1.getMessage() + "]", title,
						JOptionPane.ERROR_MESSAGE);
			}
		} else {
			log.fine("ignoring " + title
					+ " as parentdir is null");
		}
	}

	public void setEnabledState() {
		setEnabled(getPreferredAvailableFlavor() != null);
	}

	/**
	 * Each constant pairs a clipboard DataFlavor with a default file-name suffix. Declaration
	 * order is preference order, because getPreferredAvailableFlavor returns the first constant
	 * that is available.
	 */
	enum Flavors {
		String("", DataFlavor.stringFlavor);

		String suffix;

		DataFlavor flavor;

		Flavors(String suffix, DataFlavor flavor) {
			this.suffix = suffix;
			this.flavor = flavor;
		}

		public String getSuffix() {
			return suffix;
		}

		public DataFlavor getFlavor() {
			return flavor;
		}
	}

	/**
	 * Returns null when the clipboard offers none of the supported flavors; both callers treat
	 * null as nothing to paste.
	 */
	private Flavors getPreferredAvailableFlavor() {
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();

		log.fine("dfs=" + Arrays.asList(clipboard.getAvailableDataFlavors()));

		for (Flavors df : Flavors.values()) {
			if (clipboard.isDataFlavorAvailable(df.getFlavor())) {
				return df;
			}
		}

		return null;
	}

	private BufferedImage getBufferedImage(Image image) {
		if (image instanceof BufferedImage) {
			return (BufferedImage) image;
		}
		log.fine("creating buffered image");

		BufferedImage bufferedImage = new BufferedImage(image.getWidth(null),
				image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
		Graphics g = bufferedImage.getGraphics();
		MediaTracker mt = new MediaTracker(directoryPanel);
		mt.addImage(image, 0);
		mt.addImage(bufferedImage, 1);
		g.drawImage(image, 0, 0, null);
		try {
			mt.waitForID(0);
			mt.waitForID(1);
		} catch (InterruptedException e) {
			log.log(Level.WARNING, "exception", e);
		}
		return bufferedImage;
	}
}
