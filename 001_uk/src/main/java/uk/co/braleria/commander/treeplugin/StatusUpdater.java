package uk.co.braleria.commander.treeplugin;

import java.awt.Cursor;
import java.util.logging.Logger;

import uk.co.braleria.commander.gui.HostFrame;
import uk.co.braleria.commander.tree.CommanderTree;

public class StatusUpdater {
	public static final Logger log = Logger.getLogger(StatusUpdater.class.getName());
	private CommanderTree ct;
	private HostFrame hf;
	private SelectionMarkHandler sml;

	public StatusUpdater(CommanderTree ct, HostFrame hf, SelectionMarkHandler smh) {
		this.ct = ct;
		this.hf = hf;
		this.sml = smh;

		sml.addSelectionMarkListener(new SelectionMarkHandler.SelectionMarkListener() {
			public void selectionMarkChanged(int[] selectedFiles) {
				updateStatus(getStatusText(selectedFiles.length));
			}
		});

		ct.addOpenNodeListener(new CommanderTree.OpenNodeListener() {
			String status;
			String s;

			public void openingNode(Object node) {
				s = hf.getStatus();
				status = "Reading...";
				ct.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				updateStatus(status);
				ignoreStatusUpdates = true;
				log.fine("opening url=" + node + "..");
			}

			public void finishedOpeningNode(Object node) {
				ct.setCursor(Cursor.getDefaultCursor());
				ignoreStatusUpdates = false;
				updateStatus(getStatusText(-1));
			}
		});
	}

	private void updateStatus(String statusText) {
		if (ignoreStatusUpdates)
			return;

		hf.setStatus(statusText);
	}

	private boolean ignoreStatusUpdates = false;

	/**
	 * build the status bar text with the number of files and of selected/marked files
	 */
	public String getStatusText(int selectedcount) {
		StringBuffer sb = new StringBuffer();

		// number of rows
		sb.append(ct.getRowCount() == 1 ? "1 file" : ct.getRowCount() + " files");

		// number of selected rows
		int len;

		if (selectedcount < 0) {
			int[] selectedFiles = sml.getSelectedOrMarked(true, true, false);
			len = selectedFiles.length;
		} else {
			len = selectedcount;
		}

		if (len > 0)
			sb.append(", " + len + " selected/marked");

		return sb.toString();
	}


}
