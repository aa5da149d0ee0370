/*
 * Modeless dialog that shows keyboard shortcuts as a read-only HTML table in a scroll pane.
 * getText writes a fixed set of navigation-key rows first, then one row per ShortcutDescriptor in
 * list order, each pairing bold key text with a description. ShortcutDescriptor reads its
 * accelerator and short description from an Action and gets its key text from
 * CommanderFrame.getAcceleratorText.
 */
package uk.co.braleria.commander.gui;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.border.BevelBorder;

public class ShortcutsDialog extends JDialog {
	private final static Logger log = Logger.getLogger(ShortcutsDialog.class.getName());
	public ShortcutsDialog(Frame owner, List<ShortcutDescriptor> l) throws HeadlessException {
		super(owner, "Keyboard shortcuts", false);
		// Closing the window disposes the dialog rather than hiding it.
		super.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		JPanel mainPan = new JPanel(new BorderLayout());
		getContentPane().add(mainPan);
		mainPan.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
		// The HTML is built once here, so later changes to the list do not appear in an open
		// dialog.
		JEditorPane jep = new JEditorPane("text/html",getText(l));
		jep.setEditable(false);
		mainPan.add(new JScrollPane(jep));
	}

	/**
	 * Key names come from KeyEvent.getKeyText and getKeyModifiersText, which follow the platform
	 * locale; modified keys are written as modifier+key. Descriptor texts go into their cells
	 * unchanged.
	 */
	private String getText(List<ShortcutDescriptor> l) {
		StringBuffer sb = new StringBuffer();
		sb.append("<html>");
		sb.append("<table>");
		sb.append("<tr>"+getCmdHtml(KeyEvent.getKeyText(KeyEvent.VK_ESCAPE))+getDescHtml("Clear selection and marked files")+"</tr>");
		sb.append("<tr>"+getCmdHtml(KeyEvent.getKeyText(KeyEvent.VK_TAB))+getDescHtml("Cycle forwards through views")+"</tr>");
		sb.append("<tr>"+getCmdHtml(KeyEvent.getKeyModifiersText(KeyEvent.SHIFT_MASK)+"+"+KeyEvent.getKeyText(KeyEvent.VK_TAB))+getDescHtml("Cycle backwards through views")+"</tr>");
		sb.append("<tr>"+getCmdHtml(KeyEvent.getKeyText(KeyEvent.VK_SPACE))+getDescHtml("Mark/Unmark file")+"</tr>");
		sb.append("<tr>"+getCmdHtml(KeyEvent.getKeyText(KeyEvent.VK_ENTER))+getDescHtml("Open selected directory")+"</tr>");
		sb.append("<tr>"+getCmdHtml(KeyEvent.getKeyModifiersText(KeyEvent.CTRL_MASK)+"+"+KeyEvent.getKeyText(KeyEvent.VK_ENTER))+getDescHtml("Open selected directory in a new (split) view")+"</tr>");
		sb.append("<tr>"+getCmdHtml(KeyEvent.getKeyText(KeyEvent.VK_HOME))+getDescHtml("Select first file in list")+"</tr>");
		sb.append("<tr>"+getCmdHtml(KeyEvent.getKeyText(KeyEvent.VK_END))+getDescHtml("Select last file in list")+"</tr>");
		sb.append("<tr>"+getCmdHtml(KeyEvent.getKeyText(KeyEvent.VK_LEFT))+getDescHtml("Open parent directory")+"</tr>");
		sb.append("<tr>"+getCmdHtml(KeyEvent.getKeyText(KeyEvent.VK_RIGHT))+getDescHtml("Open selected directory")+"</tr>");
		sb.append("<tr>");
		for (ShortcutDescriptor sd : l) {
			sb.append("<tr>"+getCmdHtml(sd.getAcceleratorText()) + getDescHtml(sd.getDescription()) + "</tr>");
		}
		sb.append("</table>");
		sb.append("</html>");
		return sb.toString();
	}

	private String getCmdHtml(String cmd) {
		return "<td><b>"+cmd+"</b></td>";
	}

	private String getDescHtml(String desc) {
		return "<td>"+desc+"</td>";
	}
	
	public static class ShortcutDescriptor {
		private KeyStroke accelerator;
		private String description;

		public ShortcutDescriptor(Action a) {
			// Action.getValue returns null for a key the action never set, so either part can be
			// null; a value of another type throws ClassCastException here.
			this((KeyStroke)a.getValue(Action.ACCELERATOR_KEY),(String)a.getValue(Action.SHORT_DESCRIPTION));
		}
		public ShortcutDescriptor(KeyStroke accelerator, String description) {
			this.accelerator = accelerator;
			this.description = description;
		}
		/**
		 * The key text is produced by CommanderFrame.getAcceleratorText from the stored stroke,
		 * which may be null.
		 */
		public String getAcceleratorText() {
			return CommanderFrame.getAcceleratorText(accelerator);
		}
		public String getDescription() {
			return description;
		}
	}
}
