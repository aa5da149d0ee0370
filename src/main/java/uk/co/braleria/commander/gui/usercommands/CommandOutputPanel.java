/*
 * Shows the command line of a process, lets the user start it, streams its standard error in red
 * and standard output in blue into a read-only text pane, and reports its state in a status label.
 * The public constructor takes a ProcessBuilder and leaves the panel in the not-started state. The
 * Start action calls start, which launches the process and hands it to monitorProcess(Process).
 * That method starts two reader threads and one waiting thread; the readers post each line, and
 * the waiter posts a status refresh, to the Swing event thread through invokeLater. updateStatus
 * maps the started and finished flags to the label text, swaps the button between Start and Kill,
 * and runs the registered finish callbacks once the process has ended.
 */
package uk.co.braleria.commander.gui.usercommands;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import uk.co.braleria.commander.gui.util.ActionBuilder;

public class CommandOutputPanel extends JPanel {
    private static final Logger log = Logger.getLogger(CommandOutputPanel.class.getName());

    /**
     * Character attributes for inserted text: red foreground for lines from the error stream, blue
     * for lines from the output stream, both set once in the private constructor.
     */
    final MutableAttributeSet errorAttributes;
    final MutableAttributeSet normalAttributes;

    /**
     * Process currently monitored; null until start or monitorProcess(Process) runs, and the Kill
     * action destroys this one.
     */
    private Process p;

    private ProcessBuilder pb;

    /**
     * Written by the waiting thread from waitFor and shown only when normalFinish is true.
     */
    private int exitCode;
    /**
     * Lifecycle flags read by updateStatus: processStarted false means "Not started", started but
     * not processFinished means "Running..", and both true means finished; normalFinish is true
     * only when waitFor returned rather than being interrupted.
     */
    private boolean processStarted;

    private boolean processFinished;
    private boolean normalFinish;

    /**
     * Empties the whole output document; the document listener then disables this action again
     * because the length drops to zero.
     */
    private Action clearAction = ActionBuilder.getInstance()
                    .init(new AbstractAction() {
                        public void actionPerformed(ActionEvent e) {
                            try {
                                Document d = outputTextpane.getDocument();
                                d.remove(0, d.getLength());
                            } catch (BadLocationException ex) {
                                log.log(Level.WARNING, "exception", ex);
                            }
                        }
                    })
                    .name("Clear")
                    .tooltip("Clear the output text")
                    .get();

    /** Creates new form CommandOutputPanel */
    private CommandOutputPanel() {
        // Components must exist before the listener below is attached to outputTextpane's document
        // and clearButton is given its action.
        initComponents();

        // setup attributes
        errorAttributes = new SimpleAttributeSet();
        StyleConstants.setForeground(errorAttributes, Color.red);

        normalAttributes = new SimpleAttributeSet();
        StyleConstants.setForeground(normalAttributes, Color.blue);

        // Keeps Clear enabled exactly while the output pane holds text, reacting both to lines
        // added by appendLine and to removals by Clear.
        outputTextpane.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                enableClearAction();
            }

            public void removeUpdate(DocumentEvent e) {
                enableClearAction();
            }

            public void changedUpdate(DocumentEvent e) {
                enableClearAction();
            }

            private void enableClearAction() {
                clearAction.setEnabled(outputTextpane.getDocument().getLength() > 0);
            }
        });
        clearButton.setAction(clearAction);
    }

    /**
     * Fills the read-only command area with the list's toString form, e.g. "[ls, -l]" for command
     * ls and argument -l, then records the builder and shows "Not started" without launching
     * anything.
     */
    public CommandOutputPanel(ProcessBuilder pb) {
        this();
        this.pb = pb;
        List<String> cmd = pb.command();
        cmdTextArea.setText(cmd.toString());
        monitorProcess(pb);
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        jScrollPane1 = new javax.swing.JScrollPane();
        outputTextpane = new javax.swing.JTextPane();
        clearButton = new javax.swing.JButton();
        startButton = new javax.swing.JButton();
        statusLabel = new javax.swing.JLabel();
        jScrollPane2 = new javax.swing.JScrollPane();
        cmdTextArea = new javax.swing.JTextArea();

        outputTextpane.setEditable(false);
        jScrollPane1.setViewportView(outputTextpane);

        clearButton.setText("Clear");

        startButton.setText("Start");

        statusLabel.setText("Ready..");

        cmdTextArea.setColumns(20);
        cmdTextArea.setEditable(false);
        cmdTextArea.setLineWrap(true);
        cmdTextArea.setRows(5);
        cmdTextArea.setWrapStyleWord(true);
        jScrollPane2.setViewportView(cmdTextArea);

        // Vertical order is command area (47 high), a 12-pixel gap, output pane (195 high), then
        // one baseline-aligned row of status label, Clear and Start; only the output pane and
        // status label stretch horizontally, while the command area stays 380 wide.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(layout.createSequentialGroup()
                        .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
                        .addContainerGap())
                    .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(statusLabel, GroupLayout.DEFAULT_SIZE, 252, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(clearButton)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(startButton)
                        .addContainerGap())
                    .add(layout.createSequentialGroup()
                        .add(jScrollPane2, GroupLayout.PREFERRED_SIZE, 380, GroupLayout.PREFERRED_SIZE)
                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jScrollPane2, GroupLayout.PREFERRED_SIZE, 47, GroupLayout.PREFERRED_SIZE)
                .add(12, 12, 12)
                .add(jScrollPane1, GroupLayout.PREFERRED_SIZE, 195, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(startButton)
                    .add(clearButton)
                    .add(statusLabel))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }

    /**
     * Inserts at the current end so lines keep arrival order, adding back the line break that
     * readLine stripped; its only caller is the task posted by monitorStream, which runs on the
     * event thread.
     */
    private void appendLine(String text, AttributeSet as) {
        try {
            Document document = outputTextpane.getDocument();
            document.insertString(document.getLength(), text + "\n", as);
        } catch (BadLocationException e) {
            log.log(Level.WARNING, "exception", e);
        }
    }

    /**
     * Launches the process through start; an IOException from ProcessBuilder.start is shown in an
     * error dialog instead of propagating.
     */
    Action startAction = ActionBuilder.getInstance()
                    .init(new AbstractAction("Start") {
                        public void actionPerformed(ActionEvent e) {
                            try {
                                start();
                            } catch (IOException ex) {
                                JOptionPane.showMessageDialog(CommandOutputPanel.this, "Couln't start process:\n  " + ex.getMessage(),
                                                              "Start process", JOptionPane.ERROR_MESSAGE);
                            }
                        }
                    })
                    .get();
    /**
     * Placed on the start button while the process runs; it destroys the process that
     * monitorProcess(Process) recorded in p.
     */
    Action killAction = ActionBuilder.getInstance()
                    .init(new AbstractAction("Kill") {
                        public void actionPerformed(ActionEvent e) {
                            p.destroy();
                        }
                    })
                    .get();

    /**
     * Only stores the builder and refreshes the status, which shows "Not started" while no process
     * has been started.
     */
    public void monitorProcess(ProcessBuilder pb) {
        this.pb = pb;
        updateStatus();
    }

    /**
     * The reader threads start before the flags change; updateStatus then shows "Running.." and
     * swaps in the Kill action, and the waiting thread below later moves the panel to its finished
     * state.
     */
    public void monitorProcess(Process p) {
        monitorStream(p.getErrorStream(), errorAttributes);
        monitorStream(p.getInputStream(), normalAttributes);

        this.p = p;
        processStarted = true;
        processFinished = false;
        normalFinish = false;
        updateStatus();

        // start thread to wait for process
        log.fine("starting thread to monitor process finish");
        Thread t = new Thread() {
            public void run() {
                try {
                    // Blocks this background thread until the process exits; exitCode and
                    // normalFinish written here are read by updateStatus on the event thread.
                    exitCode = CommandOutputPanel.this.p.waitFor();
                    normalFinish = true;
                } catch (InterruptedException e) {
                    log.log(Level.WARNING, "exception", e);
                } finally {
                    // Runs whether waitFor returned or was interrupted, so the status always
                    // leaves "Running..", showing "Finished abnormally" when normalFinish stayed
                    // false.
                    processFinished = true;
                    // update the status on the event dispatch thread
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            updateStatus();
                        }
                    });
                }
            }
        };
        // Names the thread from the panel number and a per-panel counter: the first start on panel
        // 2 creates "ProcessMonitor2 thread=1" and "thread=2" for the error and output readers,
        // then "thread=3" for this waiter.
        t.setName("ProcessMonitor" + processMonitorNumber + " thread=" + threadNumber++);
        t.start();
    }

    /**
     * Also refreshes Clear's enabled state, which is otherwise set only by the document listener.
     */
    private void updateStatus() {
        clearAction.setEnabled(outputTextpane.getDocument().getLength() > 0);
        if (!processStarted) {
            statusLabel.setText("Not started");
            startAction.setEnabled(true);
            startButton.setAction(startAction);
        } else if (!processFinished) {
            statusLabel.setText("Running..");
            startButton.setAction(killAction);
        } else {
            // An exit status of 1, for example, gives "Finished, exit code: 1"; both actions are
            // disabled so the button, still holding Kill, stays inert.
            String text = normalFinish ? "Finished, exit code: " + exitCode : "Finished abnormally";
            killAction.setEnabled(false);
            startAction.setEnabled(false);

            statusLabel.setText(text);

            // run onfinish actions
            log.fine("running onfinish actions");
            // Callbacks run on the event thread, in registration order, each time this finished
            // branch is reached.
            for (Runnable r : onFinishActions) {
                r.run();
            }
        }

    }


    /**
     * Each stream gets its own thread so a process writing heavily to one pipe is not held up
     * while the other is read; the thread reads lines until end of stream and closes the reader
     * whether reading ends normally or with an error.
     */
    private void monitorStream(final InputStream is, final AttributeSet atts) {
        log.fine("starting trhead to monitor output");
        Thread t = new Thread() {
            public void run() {
                LineNumberReader lnr = new LineNumberReader(new InputStreamReader(is));
                try {
                    String line;
                    while ((line = lnr.readLine()) != null) {
                        final String currentLine = line;
                        // The line is copied to a final local so each posted task appends its own
                        // line; posting keeps the document change on the event thread rather than
                        // this reader thread.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                appendLine(currentLine, atts);
                            }
                        });
                    }
                } catch (IOException e) {
                    log.log(Level.WARNING, "exception", e);
                } finally {
                    try {
                        lnr.close();
                    } catch (IOException e) {
                        log.log(Level.WARNING, "exception", e);
                    }
                }
            }
        };
        t.setName("ProcessMonitor" + processMonitorNumber + " thread=" + threadNumber++);
        t.start();
    }

    /**
     * An IOException from ProcessBuilder.start leaves the panel untouched, because monitoring
     * begins only after the process exists.
     */
    public void start() throws IOException {
        Process p = pb.start();
        monitorProcess(p);
    }

    /**
     * Registered callbacks are not run now; updateStatus runs them when it reaches the finished
     * state.
     */
    public void addOnFinishAction(Runnable runnable) {
        onFinishActions.add(runnable);
    }

    List<Runnable> onFinishActions = new ArrayList<Runnable>();

    /**
     * Shared by all panels: each new panel takes the next value, starting at 1, as its
     * processMonitorNumber, which is used only in thread names.
     */
    private static int processMonitorCount = 1;
    private int processMonitorNumber = processMonitorCount++;

    /**
     * Counts threads across every start on this panel, so numbers keep rising instead of
     * restarting for each process.
     */
    private int threadNumber = 1;

    private JButton clearButton;
    private JTextArea cmdTextArea;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JTextPane outputTextpane;
    private JButton startButton;
    private JLabel statusLabel;

}
