/*
 * Lists the contents of one selected tar archive without freezing the UI, then shows the listing
 * in a non-modal HTML dialog. actionPerformed checks that exactly one file is selected and that
 * the recognizer accepts it as a tar file before calling listTar. listTar blocks the directory
 * panel's input with a cancel option and starts a background worker. The worker's construct builds
 * the listing from the archive's progress messages, and finished unblocks input and then shows the
 * listing, an error dialog, or nothing if the user cancelled.
 */
package uk.co.braleria.commander.gui.file;

import com.ice.tar.TarArchive;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import ns.gui.SwingWorker3;

import uk.co.braleria.commander.gui.HtmlDialog;
import uk.co.braleria.commander.gui.InputBlocker;
import uk.co.braleria.commander.gui.ProgressDisplay;
import uk.co.braleria.commander.io.FileRecognizer;
import uk.co.braleria.commander.io.FileUtils;
import uk.co.braleria.commander.io.ImageProvider;

public class ListTarAction extends AbstractAction {
	private static final Logger log = Logger.getLogger(ListTarAction.class
			.getName());

	private final Component host;

	private InputBlocker directoryPanel;

	private final FileSelector fs;

	private static final String title = "List tar file";

	public ListTarAction(Component host, InputBlocker directoryPanel,
			FileSelector fs) {
		super(title, ImageProvider.getInstance().getIcon("icons/16/tar.png"));
		this.host = host;
		this.directoryPanel = directoryPanel;
		this.fs = fs;
	}

	public void actionPerformed(ActionEvent e) {
		List<File> l = fs.getSelectedFiles(true, true, false);
		// Exactly one selected file is required; an empty or multiple selection goes to the error
		// dialog at the bottom.
		if (l.size() == 1) {
			File tarFile = l.get(0);
			// A file the recognizer rejects stops here, before input is blocked or any worker is
			// started.
			if (!FileRecognizer.getInstance().isTarFile(tarFile, true)) {
				JOptionPane
						.showMessageDialog(
								host,
								"That doesn't look like a tar file to me.. (I like things that end .tar)",
								title, JOptionPane.ERROR_MESSAGE);
				return;
			}
			listTar(tarFile);
		} else {
			JOptionPane.showMessageDialog(host,
					"Please select a single tar file", title,
					JOptionPane.ERROR_MESSAGE);
		}
	}

	public void listTar(final File tarFile) {
		// The same panel is passed to listContents below and asked about cancellation in finished,
		// so blocking has to happen before the worker starts.
		directoryPanel.blockInputWithCancel("Listing\n" + tarFile + "..");

		new SwingWorker3() {
			// Count of progress messages received so far; it is only shown in the block message.
			int files = 0;

			public Object construct() {
				try {
					final StringBuffer sb = new StringBuffer();
					sb.append("<html>");
					sb.append("<pre>");

					InputStream is = FileUtils.getInstance().getTarInputStream(
							tarFile);
					try {
						TarArchive ta = new TarArchive(is);
						ta.setTarProgressDisplay(new ProgressDisplay() {
							public void progressMade(String mess) {
								log.fine("mess=" + mess);
								// The ampersand must be escaped before the less-than sign, or the
								// "&lt;" produced would turn into "&amp;lt;"; for example "a<b&c"
								// becomes "a&lt;b&amp;c".
								sb.append(mess.replace("&", "&amp;").replace("<", "&lt;"));
								sb.append("\n");
								directoryPanel.updateBlockMessage("Listing\n"
										+ tarFile + "\n" + "found " + ++files);
							}
						});

						ta.listContents(directoryPanel);
					} finally {
						// The stream is closed even if listing throws; the exception still reaches
						// the catch below.
						is.close();
					}
					sb.append("</pre></html>");
					return sb.toString();
				} catch (Exception e1) {
					log.log(Level.WARNING, "e1", e1);
					// Returning the exception rather than a string lets finished tell failure from
					// success with instanceof.
					return e1;
				}
			}

			public void finished() {
				// Input is unblocked before any branch, so the panel becomes usable again after an
				// error, a cancel or a success.
				directoryPanel.unblockInput();

				if (directoryPanel.wasCancelled()) {
					return;
				}

				if (get() instanceof Exception) {
					JOptionPane
							.showMessageDialog(host,
									"couldn't gather data:\n"
											+ ((Exception) get()).getMessage(),
									title, JOptionPane.ERROR_MESSAGE);
					return;
				}

				Window f = SwingUtilities.getWindowAncestor(host);
				// The host's window ancestor, cast to Frame, becomes the owner of the listing
				// dialog.
				HtmlDialog td = new HtmlDialog((Frame) f, title, false);
				td.loadHtml((String) get());
				td.setSize(500, 300);
				td.setLocationRelativeTo(host);
				td.setVisible(true);
			}
		}.start();
	}
}
