/*
 * Transparent overlay panel that shows one message in a white-on-black text area centred in it.
 * The panel itself is not opaque, so only the text area covers what lies beneath. Callers can set
 * the message, change the colours and swap a single replaceable key listener.
 */
package uk.co.braleria.commander.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.text.DefaultCaret;

public class GlassPanel extends JPanel {
    private static Logger log = Logger.getLogger(GlassPanel.class.getName());

    private final JTextArea jta;

    public GlassPanel() {
        GridBagLayout gbl = new GridBagLayout();
        setLayout(gbl);
        setOpaque(false);
        // Empty key and mouse listeners enable those event types on the panel, so mouse presses
        // over it are delivered here rather than to components it covers.
        addKeyListener(new KeyAdapter() {
        });
        addMouseListener(new MouseAdapter() {
        });

        jta = createJtextArea();
        // Default constraints put the text area in one cell, centred at its preferred size without
        // stretching.
        GridBagConstraints gbc = new GridBagConstraints();
        gbl.setConstraints(jta, gbc);
        add(jta);

        addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e) {
                log.finer("gp gained focus");
            }

            public void focusLost(FocusEvent e) {
                log.finer("gp lost focus opp=" + e.getOppositeComponent());
            }
        });

    }

    public void setMessage(String message) {
        jta.setText(message);
    }

    private JTextArea createJtextArea() {
        JTextArea jTextArea = new JTextArea();
        jTextArea.setEditable(false);
        jTextArea.setOpaque(true);
        jTextArea.setForeground(Color.white);
        jTextArea.setBackground(Color.black);
        jTextArea.setFont(new Font("Dialog", Font.BOLD, 20));
        // zero-sized caret so no cursor is drawn
        DefaultCaret dc = new DefaultCaret() {
            @Override
            public Dimension getSize() {
                // Built from the overridden width and height so that getSize also reports zero.
                return new Dimension((int) getWidth(), (int) getHeight());
            }

            @Override
            public double getWidth() {
                return 0;
            }

            @Override
            public double getHeight() {
                return 0;
            }
        };
        jTextArea.setCaret(dc);
        jTextArea.setWrapStyleWord(true);
        // With line wrap off, the message breaks only at its own newlines.
        jTextArea.setLineWrap(false);
        // Without a highlighter, a selection in the text area is never painted.
        jTextArea.setHighlighter(null);
        jTextArea.setEditable(false);
        jTextArea.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        return jTextArea;
    }

    /**
     * Holds only listeners added through setKeyListener, so the empty adapter added in the
     * constructor is never removed here.
     */
    private List<KeyListener> kls = new ArrayList<>();

    public void setKeyListener(KeyListener listener) {
        if (!kls.isEmpty()) {
            for (KeyListener k: kls) {
                removeKeyListener(k);
            }
            kls.clear();
        }

        // Passing null just removes the current listener and adds none.
        if (listener != null) {
            addKeyListener(listener);
            kls.add(listener);
        }
    }

    public void setColors(Color foreColor, Color backColor) {
        jta.setForeground(foreColor);
        jta.setBackground(backColor);
        // The panel's colours are kept in step with the text area's, so both report the same pair.
        this.setBackground(backColor);
        this.setForeground(foreColor);
    }
}
