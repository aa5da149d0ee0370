/*
 * A preferences tab for automatic update checks and HTTP proxy settings, kept in the user
 * Preferences node for this package under the keys checkForUpates, useProxy, proxyHost, proxyPort,
 * proxyUser and proxyPass. The constructor builds the widgets, loads the stored values, enables or
 * disables the proxy fields, then clears the changed flag. Listeners on the radio buttons, text
 * fields and checkbox set changed again, and apply() writes the fields back only while changed is
 * true. "reset" reloads the stored values, and "Check now" runs an UpdateChecker against the
 * enclosing CommanderFrame.
 */
package uk.co.braleria.commander.prefs;

import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import uk.co.braleria.commander.gui.CommanderFrame;
import uk.co.braleria.commander.io.UpdateChecker;

public class UpdatesPanel extends JPanel implements PrefsTab {
    private final static Logger log = Logger.getLogger(UpdatesPanel.class.getName());
    private final static Preferences prefs = Preferences.userNodeForPackage(UpdatesPanel.class);

    public UpdatesPanel() {
        initComponents();
        resetData();
        able();
        // able() always sets changed to true, so the flag is cleared only after it; without this
        // line a freshly opened panel would save on apply even when untouched.
        changed = false;

        // Switching between direct connection and proxy enables or disables the proxy fields, and
        // through able() also marks the panel changed.
        ActionListener ableListener = new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                able();
            }
        };
        directConnection.addActionListener(ableListener);
        useProxy.addActionListener(ableListener);

        ActionListener changeListener = new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                changed = true;
            }
        };

        // typing in a field is a change too, not only pressing enter in it
        DocumentListener typingListener = new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { changed = true; }
            public void removeUpdate(DocumentEvent e) { changed = true; }
            public void changedUpdate(DocumentEvent e) { changed = true; }
        };

        // The listeners are attached after the first resetData, so loading the stored text does
        // not mark the panel changed. Later resets do fire them. JPasswordField is a JTextField,
        // so the password takes part too.
        for (JTextField jc : new JTextField[]{proxyHost, port, userName, password}) {
            jc.addActionListener(changeListener);
            jc.getDocument().addDocumentListener(typingListener);
        }
        checkForUpates.addActionListener(changeListener);

        reset.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // able() follows resetData so the proxy fields' enabled state matches the reloaded
                // radio selection.
                resetData();
                able();
            }
        });

        checkNow.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                // This is null when the panel is not inside a CommanderFrame, and it is passed on
                // as it is.
                CommanderFrame commanderframe = getCommanderframe();
                log.fine("cf=" + commanderframe);
                new UpdateChecker().checkNow(commanderframe, true);
            }
        });
    }

    /**
     * The proxy fields and their four labels are enabled only while "Use proxy" is selected.
     */
    private void able() {
        able(useProxy.isSelected(), proxyHost, port, userName, password, jLabel1, jLabel2, jLabel3, jLabel4);

    }

    /**
     * Walks up the parent chain to find the enclosing CommanderFrame, or null if there is none.
     */
    private CommanderFrame getCommanderframe() {
        // The check starts at this panel's parent, so the panel itself is never tested. The loop
        // ends at the first CommanderFrame ancestor, or with null once getParent returns null at
        // the top of the hierarchy.
        for (Component c = this; ; ) {
            Component parent = c.getParent();
            if (parent == null) {
                return null;
            }
            if (parent instanceof CommanderFrame) {
                return (CommanderFrame) parent;
            }
            c = parent;
        }

    }

    /**
     * Both radio buttons read the same useProxy key, so exactly one is selected. With nothing
     * stored, the default false selects direct connection. An empty stored or default port also
     * replaces the 8080 placed in the field by initComponents.
     */
    private void resetData() {
        checkForUpates.setSelected(prefs.getBoolean("checkForUpates", true));
        directConnection.setSelected(!prefs.getBoolean("useProxy", false));
        useProxy.setSelected(prefs.getBoolean("useProxy", false));
        proxyHost.setText(prefs.get("proxyHost", ""));
        port.setText(prefs.get("proxyPort", ""));
        userName.setText(prefs.get("proxyUser", ""));
        password.setText(prefs.get("proxyPass", ""));
    }

    /**
     * Each call marks the panel changed, whatever the enable value, so toggling the connection
     * type counts as an edit.
     */
    private void able(boolean enable, JComponent... comps) {
        changed = true;
        for (JComponent jc : comps) {
            jc.setEnabled(enable);
        }
    }

    /**
     * This must run before anything else touches the widget fields, since they are only assigned
     * here. The 8080 port text and the direct-connection selection are just initial values that
     * resetData overwrites.
     */
    private void initComponents() {
        connectionGroup = new ButtonGroup();
        checkForUpates = new JCheckBox();
        directConnection = new JRadioButton();
        useProxy = new JRadioButton();
        jLabel1 = new JLabel();
        proxyHost = new JTextField();
        jLabel2 = new JLabel();
        port = new JTextField();
        jLabel3 = new JLabel();
        jLabel4 = new JLabel();
        userName = new JTextField();
        password = new JPasswordField();
        checkNow = new JButton();
        reset = new JButton();

        checkForUpates.setText("Automatically check for updates");
        checkForUpates.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        checkForUpates.setMargin(new Insets(0, 0, 0, 0));

        connectionGroup.add(directConnection);
        directConnection.setSelected(true);
        directConnection.setText("Direct connection to the Internet");
        directConnection.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        directConnection.setMargin(new Insets(0, 0, 0, 0));

        connectionGroup.add(useProxy);
        useProxy.setText("Use proxy:");
        useProxy.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        useProxy.setMargin(new Insets(0, 0, 0, 0));

        jLabel1.setText("HTTP Proxy:");

        jLabel2.setText("Port:");

        port.setText("8080");

        jLabel3.setText("Username:");

        jLabel4.setText("Password:");

        checkNow.setText("Check now..");

        reset.setText("reset");

        // Horizontally, the radio buttons are indented 20 pixels and the label column 33. The port
        // field is fixed at 39 pixels, and the reset and "Check now" buttons sit at the bottom
        // edge. Vertically, rows are separated by fixed gaps, and the container gap below
        // stretches.
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.LEADING).add(layout.createSequentialGroup().add(layout.createParallelGroup(GroupLayout.LEADING).add(layout.createSequentialGroup().addContainerGap().add(checkForUpates)).add(GroupLayout.TRAILING, layout.createSequentialGroup().add(20, 20, 20).add(layout.createParallelGroup(GroupLayout.LEADING).add(directConnection).add(useProxy)).addPreferredGap(LayoutStyle.RELATED, 119, Short.MAX_VALUE)).add(GroupLayout.TRAILING, layout.createSequentialGroup().add(33, 33, 33).add(layout.createParallelGroup(GroupLayout.LEADING).add(GroupLayout.TRAILING, layout.createSequentialGroup().add(layout.createParallelGroup(GroupLayout.LEADING).add(jLabel2).add(jLabel1)).addPreferredGap(LayoutStyle.RELATED)).add(jLabel3).add(jLabel4)).addPreferredGap(LayoutStyle.RELATED, 16, Short.MAX_VALUE).add(layout.createParallelGroup(GroupLayout.TRAILING, false).add(password).add(userName).add(GroupLayout.LEADING, layout.createSequentialGroup().add(port, GroupLayout.PREFERRED_SIZE, 39, GroupLayout.PREFERRED_SIZE).add(166, 166, 166)).add(GroupLayout.LEADING, proxyHost))).add(GroupLayout.TRAILING, layout.createSequentialGroup().addContainerGap().add(reset).addPreferredGap(LayoutStyle.RELATED).add(checkNow))).addContainerGap()));
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.LEADING).add(layout.createSequentialGroup().add(25, 25, 25).add(checkForUpates).add(18, 18, 18).add(directConnection).add(16, 16, 16).add(useProxy).addPreferredGap(LayoutStyle.RELATED).add(layout.createParallelGroup(GroupLayout.BASELINE).add(jLabel1).add(proxyHost, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.RELATED).add(layout.createParallelGroup(GroupLayout.BASELINE).add(jLabel2).add(port, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).add(14, 14, 14).add(layout.createParallelGroup(GroupLayout.BASELINE).add(jLabel3).add(userName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.RELATED).add(layout.createParallelGroup(GroupLayout.BASELINE).add(jLabel4).add(password, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).add(15, 15, 15).add(layout.createParallelGroup(GroupLayout.BASELINE).add(checkNow).add(reset)).addContainerGap(205, Short.MAX_VALUE)));
    }

    @Override
    public String getName() {
        return "Updates";
    }

    public Component getComponent() {
        return this;
    }

    /**
     * This starts true, but the constructor sets it to false once loading is done. After that,
     * only the listeners and able() set it again, and apply() never clears it.
     */
    boolean changed = true;

    public void apply() {
        // When changed is true, every key is written from the current widgets, not only the edited
        // ones. The password characters are stored as an ordinary String value.
        if (changed) {
            prefs.putBoolean("checkForUpates", checkForUpates.isSelected());
            prefs.putBoolean("useProxy", useProxy.isSelected());
            prefs.put("proxyHost", proxyHost.getText());
            prefs.put("proxyPort", port.getText());
            prefs.put("proxyHost", proxyHost.getText());
            prefs.put("proxyUser", userName.getText());
            prefs.put("proxyPass", new String(password.getPassword()));
        } else {
            log.fine("not saving as nothign changed");
        }
    }
    /**
     * These widget fields are assigned in initComponents, which the constructor calls first.
     */
    private JCheckBox checkForUpates;
    private JButton checkNow;
    private ButtonGroup connectionGroup;
    private JRadioButton directConnection;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JPasswordField password;
    private JTextField port;
    private JTextField proxyHost;
    private JButton reset;
    private JRadioButton useProxy;
    private JTextField userName;
}
