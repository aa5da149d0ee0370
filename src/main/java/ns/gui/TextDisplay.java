package ns.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;

import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.OverlayLayout;
import javax.swing.text.DefaultCaret;

/**creates a text display panel without scroll bars, the text area is available through <code>getMessageArea()</code><br>
provides:-
<br> can't be edited
<br> no tab focus
<br> no click response (a transparent panel on top absorbs key and mouse events)
<br> the panel itself is not opaque<br>
*/
public class TextDisplay extends JPanel {
private JTextArea messageArea;
/** @see #TextDisplay(JTextArea)<br>
creates a new text area with the given font and colors, which will wrap words and wrap lines.
<br> <b>it is <i>NOT</i> designed for displaying in textfields</b>
*/
public TextDisplay(Font messageFont, Color messageBackground, Color messageForeground) {
	this(new JTextArea());
	messageArea.setFont(messageFont);
	messageArea.setForeground(messageForeground);
	messageArea.setBackground(messageBackground);
	// Wraps at word boundaries within the panel width, since there are no scroll bars.
	messageArea.setWrapStyleWord(true);
	messageArea.setLineWrap(true);
	}

/*** attach a jta and the jta will not have scrollbars, but still behave as above constructor*/
public TextDisplay(JTextArea messageArea) {
	this.messageArea=messageArea;
	setOpaque(false);
	OverlayLayout ol = new OverlayLayout(this);
	setLayout(ol);

	JPanel glassPanel = new JPanel();
	glassPanel.setOpaque(false);
	glassPanel.addKeyListener(new KeyAdapter() {
	});
	glassPanel.addMouseListener(new MouseAdapter() {
	});
	glassPanel.setFocusable(false);
	// Added before the text area so it sits on top in the overlay; its empty mouse listener makes
	// it take mouse events instead of the text.
	add(glassPanel);
	add(messageArea);
	messageArea.setEditable(false);
	// Caret reporting zero width and height, so it occupies no visible area.
	DefaultCaret dc = new DefaultCaret() {
		public Dimension getSize() {
			return new Dimension((int) getWidth(), (int) getHeight());
		}

		public double getWidth() {
			return 0;
		}

		public double getHeight() {
			return 0;
		}
	};

	messageArea.setCaret(dc);
	// No highlighter, so selections are never drawn.
	messageArea.setHighlighter(null);
	messageArea.setFocusable(false);
	messageArea.setEditable(false);
	}

public JTextArea getMessageArea(){
	return messageArea;
	}
}
