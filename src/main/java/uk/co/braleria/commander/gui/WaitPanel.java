/*
 * Shows a message in a scrollable GlassPanel above a right-aligned cancel button, and blocks input
 * simply by being made visible. blockInput either attaches a single cancel listener and enables
 * the button, or only disables the button; unblockInput just hides the panel. setColors spreads
 * one colour pair over the panel, the button bar and the scroll viewport.
 */
package uk.co.braleria.commander.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

@SuppressWarnings("serial")
public class WaitPanel extends JPanel {
	GlassPanel gp = new GlassPanel();

	private JButton cancelButton;

	private JScrollPane jsp;

	private final JPanel bPanel;

	public WaitPanel() {
		super(new BorderLayout());
		setOpaque(true);
		jsp = new JScrollPane();
		cancelButton = new JButton();


		jsp.setViewportView(gp);
		cancelButton.setText("Cancel");


		add(jsp);
		bPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		bPanel.add(cancelButton);
		add(bPanel, BorderLayout.SOUTH);
		setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
	}

	/**
	 * Show the waitpanel and enable the cancel button
	 * 
	 * @param text
	 *            Message to show
	 * @param onCancel
	 *            ActionListener to handle a press of the cancel button
	 */
	public void blockInput(String text, ActionListener onCancel) {
		updateBlockedMessage(text);
		// Clears every listener already on the button, so only onCancel fires and handlers from
		// earlier blocks don't pile up.
		for (ActionListener al : cancelButton.getActionListeners())
			cancelButton.removeActionListener(al);
		cancelButton.setEnabled(true);
		cancelButton.addActionListener(onCancel);

		setVisible(true);
	}

	/**
	 * Show the waitpanel and disable the cancel button
	 * 
	 * @param text
	 *            Message to show
	 */
	public void blockInput(String text) {
		updateBlockedMessage(text);
		// Listeners from an earlier blockInput(text, onCancel) stay attached here; only disabling
		// the button keeps them from firing.
		cancelButton.setEnabled(false);
		setVisible(true);
	}

	public void unblockInput() {
		setVisible(false);
	}

	/**
	 * Both blockInput forms set the text through this, and it can be called alone to change the
	 * text while the panel is shown.
	 */
	public void updateBlockedMessage(String fullMessage) {
		gp.setMessage(fullMessage);
	}

	public void setColors(Color foreColor, Color backColor) {
		gp.setColors(foreColor, backColor);
		this.setBackground(backColor);
		this.setForeground(foreColor);
		bPanel.setBackground(backColor);
		bPanel.setForeground(foreColor);
		jsp.getViewport().setBackground(backColor);
		jsp.getViewport().setForeground(foreColor);
	}

	public void setCancelText(String s) {
		cancelButton.setText(s);
	}

}
