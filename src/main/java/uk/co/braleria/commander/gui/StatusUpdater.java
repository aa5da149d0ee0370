package uk.co.braleria.commander.gui;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.InputEvent;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import uk.co.braleria.commander.gui.ctable.CommanderSelectionUtilities;
import uk.co.braleria.commander.gui.ctable.CommanderTable;
import uk.co.braleria.commander.gui.ctable.MarkableTableModel;

/**
 * Keeps the frame status bar showing the file and selection counts of one table view.
 */
public class StatusUpdater {
	public static final Logger log = Logger.getLogger(StatusUpdater.class.getName());
	private CommanderTable ct;
	private CommanderFocus cf;
	private Component panel;
	private CommanderFrame hf;

	public StatusUpdater(CommanderTable ct, CommanderFocus cf, Component panel, CommanderFrame hf) {
		this.ct = ct;
		this.cf = cf;
		this.panel = panel;
		this.hf = hf;

		ct.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Skips the intermediate events of a drag and counts once the selection settles.
				if (!e.getValueIsAdjusting()) {
					// the user moving the selection ends a kept status text
					if (EventQueue.getCurrentEvent() instanceof InputEvent)
						ignoreStatusUpdates = false;
					updateStatus();
				}
			}
		});

		// marking and reloading change the model
		ct.addTableModelListener(new TableModelListener() {
			public void tableChanged(TableModelEvent e) {
				updateStatus();
			}
		});

		cf.addListener(new CommanderFocus.CommanderFocusListener() {
			public void focusChanged(Component lostFocus, Component gainedFocus) {
				// a view taking the focus back (e.g. from a dialog it opened) has not been left
				if (lostFocus == gainedFocus)
					return;
				// Leaving the view ends a kept status text, so the counts are shown again when it
				// comes back.
				if (lostFocus == StatusUpdater.this.panel)
					ignoreStatusUpdates = false;
				if (gainedFocus == StatusUpdater.this.panel)
					updateStatus();
			}
		});
	}

	/**
	 * only the view holding the commander focus writes the status bar; the counts are taken once
	 * the table has caught up with its model
	 */
	private void updateStatus() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (cf.hasFocus(panel) && !ignoreStatusUpdates)
					hf.setFrameStatusText(getStatusText(-1));
			}
		});
	}

	private boolean ignoreStatusUpdates = false;

	/**
	 * keep the current status text (e.g. a save result) until the user moves the selection or the view loses the focus
	 */
	public void setDisableFocusStatusUpdate(boolean disable) {
		ignoreStatusUpdates = disable;
	}

	/**
	 * build the status bar text with the number of files and of selected/marked files
	 */
	public String getStatusText(int selectedcount) {
		StringBuffer sb = new StringBuffer();

		// number of rows
		sb.append(ct.getRowCount() == 1 ? "1 file" : ct.getRowCount() + " files");

		// number of selected rows
		int len;

		// A negative count means count the selected and marked rows from the table; callers may
		// pass their own count instead.
		if (selectedcount < 0) {
			len = CommanderSelectionUtilities.getSelectedRowCount(ct, (MarkableTableModel) ct.getModel(), true, true);
		} else {
			len = selectedcount;
		}

		if (len > 0)
			sb.append(", " + len + " selected/marked");

		return sb.toString();
	}


}
