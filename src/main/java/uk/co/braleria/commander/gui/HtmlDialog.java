/*
 * Non-modal dialog that shows HTML in a scrolling, read-only editor pane with a status label below
 * it. Both constructors run init, which builds the layout and binds Escape to dispose. In
 * transient mode init also removes decorations and disposes the dialog as soon as it loses focus.
 * Content comes from loadHtml, either a URL or a string, and clicked links are opened through a
 * FileLauncher only after setLaunchUrls(true).
 */
package uk.co.braleria.commander.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.io.IOException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;
import javax.swing.border.BevelBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class HtmlDialog extends JDialog {
    public final static Logger log = Logger.getLogger(HtmlDialog.class.getName());

    protected JEditorPane jep;
    protected JLabel jl;
    private JScrollPane jsp;

    public HtmlDialog(Dialog owner,
                      String title, boolean isTransient)
            throws HeadlessException {
        // The false argument makes the dialog non-modal, so the caller keeps running after it is
        // shown.
        super(owner, title, false);
        init(isTransient, owner);
    }

    public HtmlDialog(Frame owner,
                      String title, boolean isTransient)
            throws HeadlessException {
        super(owner, title, false);
        init(isTransient, owner);
    }

    private void init(boolean isTransient, Component owner) {
        jep = new JEditorPane("text/html", "");
        jl = new JLabel();
        // The close button only hides the dialog, keeping its content, while Escape and focus loss
        // dispose it instead.
        super.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
        if (isTransient) {
            // setUndecorated is only allowed before the dialog becomes displayable, which holds
            // here because init runs inside the constructor.
            super.setUndecorated(true);
            addWindowFocusListener(new WindowFocusListener() {
                public void windowGainedFocus(WindowEvent e) {
                }

                public void windowLostFocus(WindowEvent e) {
                    log.info("windowLostFocus2");
                    dispose();
                }
            });
        }
        JPanel mainPan = new JPanel(new BorderLayout());
        // Bound on the panel for any focused descendant, so Escape works while the editor pane has
        // focus.
        mainPan.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "dispose");
        mainPan.getActionMap().put("dispose", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        mainPan.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        getContentPane().add(mainPan);
        mainPan.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
        jl.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        mainPan.add(jl, BorderLayout.SOUTH);

        jep.setEditable(false);
        jsp = new JScrollPane(jep);
        mainPan.add(jsp);

        // Size is set before setLocationRelativeTo because that call centres the dialog using its
        // current size.
        setSize(450, 300);
        setLocationRelativeTo(owner);
        jep.addHyperlinkListener(new HyperlinkListener() {
            public void hyperlinkUpdate(HyperlinkEvent e) {
                // Only ACTIVATED events, that is clicks, act; hover enter and exit events are
                // ignored, and an IOException from launching is only logged.
                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && launchUrls) {
                    try {
                        URL url = e.getURL();
                        log.fine("hyperlinked=" + url);
                        fl.launchUrls(url.toString());
                    } catch (IOException ex) {
                        log.log(Level.WARNING, "exception", ex);
                    }
                }
            }
        });
    }

    /**
     * Field initialisers run right after the super constructor call and before init, so fl and
     * launchUrls are ready when the listener is registered.
     */
    FileLauncher fl = new FileLauncher();
    private boolean launchUrls = false;

    public void setLaunchUrls(boolean launchUrls) {
        this.launchUrls = launchUrls;
    }

    public void setStatusText(String text) {
        jl.setText(text);
    }

    public void loadHtml(URL url) throws IOException {
        jep.setPage(url);
    }

    public void loadHtml(String html) {
        jep.setText(html);
        // new Point() is (0, 0), so each new string scrolls the view back to the top-left.
        jsp.getViewport().setViewPosition(new Point());
    }
}
