/*
 * Keeps user-defined external commands in a commands.xml file under the preferences directory, and
 * lets the user pick one to run or edit the whole set. The selector dialog reloads the file, picks
 * a command and hands it to execute. The editor dialog uses the same panel type plus an editor
 * panel, and guards each view switch with an unsaved-changes prompt. Saving or deleting rewrites
 * the whole file, then tells every registered CommandsListener, which is how open selector panels
 * refresh. execute turns a command into a ProcessBuilder, runs it either inside an output dialog
 * or with its output logged by a background thread, and can fire a directory-changed event when it
 * ends. A separate shell command is stored as an XML string in Preferences, with per-OS defaults.
 */
package uk.co.braleria.commander.gui.usercommands;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionListener;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import uk.co.braleria.commander.AppProperties;
import uk.co.braleria.commander.Main;
import uk.co.braleria.commander.gui.AutocompleteJumper;
import uk.co.braleria.commander.gui.AutocompleteJumperJlist;
import uk.co.braleria.commander.gui.CommanderFrame;
import uk.co.braleria.commander.gui.CommanduleContext;
import uk.co.braleria.commander.gui.util.ActionBuilder;
import uk.co.braleria.commander.gui.util.WeakListener;
import uk.co.braleria.commander.io.FileEventManager;

public class CommandManager {
	private static final Logger log = Logger.getLogger(CommandManager.class.getName());
	/**
	 * Eagerly created singleton; the constructor does no work, so it does not depend on the static
	 * fields declared below it.
	 */
	private static CommandManager commandManager = new CommandManager();
	public static CommandManager getInstance() {return commandManager;}

    /**
     * Cached between showSelector calls and rebuilt only when the requested parent window differs
     * by reference.
     */
    private SelectorDialog selectorDialog;

    /**
     * Resolved once at class load, so a later change to the preferences directory is not picked
     * up.
     */
    private static final File commandsFile = new File(AppProperties.getInstance().getPrefsDirectory(), "commands.xml");

    /**
     * Results of okToLoadNewView; they must be compile-time constants because the dialogs use them
     * as switch case labels.
     */
    private static final int changesSaved = 0;
    private static final int cancelled = 1;
    private static final int saveAndClose = 2;
    private static final int discardAndClose = 3;

    /**
     * The dialog is modal, so setVisible blocks until it is disposed or hidden. Scripts are
     * reloaded from disk and the context is replaced on every call, so a reused dialog never runs
     * a command against a stale context or list.
     */
    public void showSelector(Frame parent, CommanduleContext sc) {
        if (selectorDialog == null || selectorDialog.getParent() != parent) //one selector dialog per parent window
            selectorDialog = new SelectorDialog(parent);
        selectorDialog.getSelectorPanel().loadScripts();
        selectorDialog.setContext(sc);
        selectorDialog.getSelectorPanel().selectFirst();
        selectorDialog.setLocationRelativeTo(parent);
        selectorDialog.setVisible(true);        
    }

    /**
     * Returns changesSaved at once when the editor has nothing unsaved; otherwise it asks the
     * user. The save option is offered only if the editor can save, so the choice is mapped back
     * by its text rather than by index. Example: with canSave false the options are {discard,
     * "Cancel"}, and choosing index 0 gives discardAndClose.
     */
    private int okToLoadNewView(final CommandEditorPanel editorPan, String actionDescription, String actionTitle, String saveAndCloseOption, String discardAndCloseOption) {
        if (editorPan.areUnsavedChanges()) {
            String cancelOption = "Cancel";
            String[] options;
            if (editorPan.canSave())
                options = new String[] {saveAndCloseOption, discardAndCloseOption, cancelOption};
            else
                options = new String[] {discardAndCloseOption, cancelOption};
            
            // When a custom options array is supplied, the returned value is an index into that
            // array and the option type argument does not limit the buttons.
            final int i = JOptionPane.showOptionDialog(editorPan, actionDescription, actionTitle, JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
            // CLOSED_OPTION is -1, so it must be tested before indexing options, or options[-1]
            // would throw.
            if (i==JOptionPane.CLOSED_OPTION)
            	return cancelled; //dialog closed without choosing
            final String val = options[i];
            log.finer("option chosen="+val);
            
            if (cancelOption.equals(val))
            	return cancelled;
            else if (saveAndCloseOption.equals(val))
            	return saveAndClose;
            else
            	return discardAndClose; //must be a discard option
        }
        else
        	return changesSaved;
    }


    /**
     * A fresh non-modal dialog, editor panel and selector panel are built on each call. The New,
     * Delete and Copy actions and the list listener below all share editorPan and
     * commandSelectorPanel, and each view change goes through okToLoadNewView first.
     */
    public void showEditor(Frame parent) {
        final JDialog editorDialog = new JDialog(parent, "Configure User Commands", false);
        final CommandEditorPanel editorPan = new CommandEditorPanel();
        // Closing is left to the listener below, so the unsaved-changes prompt can veto it; with a
        // default close operation the window would go before the user could answer.
        editorDialog.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        editorDialog.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                log.fine("window closing");
                int i = okToLoadNewView(editorPan, "There are unsaved changes, closing will lose them", "Close window", "Save and close", "Don't save, but close");
                switch (i) {
				case cancelled:
					break;
				case saveAndClose:
	                // If the save fails, the dialog stays open so the edits are not lost.
	                if (editorPan.save())
	                    editorDialog.dispose();
					break;
				default: //must be discard and close
	                editorDialog.dispose();
	                break;
				} 
            }
        });
        JPanel mainPan = new JPanel(new BorderLayout()); 
        mainPan.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        editorDialog.setContentPane(mainPan);
        mainPan.add(editorPan);
        
        JPanel selectorPan = new JPanel(new BorderLayout(3,3));        
        mainPan.add(selectorPan, BorderLayout.WEST);
        // The constructor registers this panel as a CommandsListener, so commands saved or deleted
        // through this manager reload its list.
        final SelectorPanel commandSelectorPanel = new SelectorPanel();
        selectorPan.add(commandSelectorPanel);
        selectorPan.setBorder(BorderFactory.createLineBorder(Color.black, 1));
        // Must run after the panel is added to selectorPan, since the load calls
        // getParent().validate().
        commandSelectorPanel.loadScripts();

        // On cancel, the list selection is put back on the command still in the editor, so the
        // list and the editor show the same entry.
        Action newAction = ActionBuilder.getInstance().init(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                int i = okToLoadNewView(editorPan, "There are unsaved changes, switching view will lose them", "Switch view", "Save changes", "Discard changes");
                switch (i) {
                case cancelled:
                    commandSelectorPanel.setSelectedUserCommand(editorPan.getUserCommand());
                    editorPan.getEditingFocus(false);
                    break;
                case saveAndClose:
                    if (editorPan.save())
                        doNew();
                    break;
                default:
                    doNew();
                    break;
                }
            }
            private void doNew() {
                commandSelectorPanel.unselectAll();
                editorPan.setUserCommand(new UserCommand("<untitled>"));            
                editorPan.getEditingFocus(true);
            }
        }).name("New").get();
        
        // Works on the list selection rather than on the editor contents, and does not go through
        // the unsaved-changes prompt.
        Action delAction = ActionBuilder.getInstance().init(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                UserCommand cmd = commandSelectorPanel.getSelectedCommand();
                if (cmd == null)
                    return;
                // With the default yes/no/cancel confirm dialog, OK_OPTION has the same value as
                // YES_OPTION, so only Yes deletes.
                if (JOptionPane.OK_OPTION == JOptionPane.showConfirmDialog(editorPan, "Are you sure you want to delete "+cmd.getName()+"?")) {
                	try {
						deleteUserCommand(cmd);
					} catch (ReadWriteCommandException e1) {
		                JOptionPane.showMessageDialog(editorPan, "Couldn't delete command:\n  "+e1.getMessage(), "Delete command", JOptionPane.ERROR_MESSAGE);	
					}
                }                
            }
        }).name("Delete").get();

        
        // Does nothing when no command is selected; otherwise it follows the same
        // save/discard/cancel pattern as New before loading the copy.
        Action copyAction = ActionBuilder.getInstance().init(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                final UserCommand cmd = commandSelectorPanel.getSelectedCommand();
                if (cmd != null) {
                    int i = okToLoadNewView(editorPan, "There are unsaved changes, switching view will lose them", "Switch view", "Save changes", "Discard changes");
                    switch (i) {
                    case cancelled:
                        commandSelectorPanel.setSelectedUserCommand(editorPan.getUserCommand());
                        editorPan.getEditingFocus(false);
                        break;
                    case saveAndClose:
                        if (editorPan.save())
                            doCopy(cmd);
                        break;
                    default: 
                        doCopy(cmd);
                        break;
                    }
                }
            }
            private void doCopy(UserCommand cmd) {
	            commandSelectorPanel.unselectAll();
	            // Example: copying "Build" puts "Build (copy)" in the editor, which is not yet in
	            // the list.
	            UserCommand uc = cmd.getCopy(false, cmd.getName() + " (copy)"); //give no id, so it's a new command
	            editorPan.setUserCommand(uc);
	            editorPan.getEditingFocus(true);            	
            }
        }).name("Copy").get();
        
        
        // Runs on every mouse click and on release of the up or down arrow keys, not on each
        // selection change. Picking the command already in the editor is ignored by equals, so
        // clicking it again does not prompt.
        commandSelectorPanel.addListListener(new Runnable() {
            public void run() {
                UserCommand selectedCommand = commandSelectorPanel.getSelectedCommand();
                UserCommand currentlyEditedCommand = editorPan.getUserCommand();
                if (selectedCommand != null && !selectedCommand.equals(currentlyEditedCommand)) {
                    log.finer("selectedCommand=" + selectedCommand);

                    int i = okToLoadNewView(editorPan, "There are unsaved changes, switching view will lose them", "Switch view", "Save changes", "Discard changes");
                    switch (i) {
                    case cancelled:
                        commandSelectorPanel.setSelectedUserCommand(currentlyEditedCommand);
                        editorPan.getEditingFocus(false);
                        break;
                    // The case name comes from the shared result codes; here it means save, then
                    // show the newly picked command, and nothing is closed.
                    case saveAndClose: //'saveAndClose' just save and switch here
                        if (editorPan.save())
                            switchView(selectedCommand);
                        break;
                    default:
                        switchView(selectedCommand);
                        break;
                    }
                }
            }
            // Sets both the editor and the list selection, so they point at the same command after
            // a switch.
            private void switchView(final UserCommand selectedCommand) {
                log.fine("switching to uc=" + selectedCommand);

                editorPan.setUserCommand(selectedCommand);
                commandSelectorPanel.setSelectedUserCommand(selectedCommand);
            }
        });
        
        // Sits above the command list in the west panel and cannot be dragged out.
        JToolBar jtb = new JToolBar(JToolBar.HORIZONTAL);
        jtb.setFloatable(false);
        selectorPan.add(jtb, BorderLayout.NORTH);
        
        jtb.add(newAction);
        jtb.add(delAction);
        jtb.add(copyAction);
        
        // Focus is requested after setVisible, because a non-modal dialog returns at once and
        // focus can only move to a displayed component.
        editorDialog.pack();
        editorDialog.setLocationRelativeTo(parent);
        editorDialog.setVisible(true);
        editorPan.getEditingFocus(true);
    }


    /**
     * Shared node keyed by the Main class's package; the shell command lives under the key
     * "shellspawn.usercommand".
     */
    private static final Preferences prefs = Preferences.userNodeForPackage(Main.class);
    /**
     * Null until getShellCommand builds the defaults or saveShellCommand stores a command.
     */
    private UserCommand shellCommand;
    
    public void launchShellCommand(CommanderFrame commanderFrame, CommanduleContext commanduleContext) {
        // Passes non-modal, but execute still makes the output window modal whenever the command
        // shows one.
        execute(commanderFrame, getShellCommand(), commanduleContext, false);
    }

    /**
     * Returns the user command to spawn command shell, from user prefs or {@link #saveShellCommand(UserCommand)}, or
     * a default command if no preference set.
     * 
     * @return a usercommand object that represents the command shell to spawn
     */
    public UserCommand getShellCommand() {
        // A command parsed from the preference is returned without being cached, so it is parsed
        // again on each call until saveShellCommand fills the cache.
        if (shellCommand == null) {
            String s = prefs.get("shellspawn.usercommand", null);
            if (s != null) {
                try {
                    SAXBuilder sb = new SAXBuilder();
                    Document d = sb.build(new StringReader(s));// reads in a String instead of a file
                    Element el = d.getRootElement();
                    return UserCommand.readFromElement(el);
                } catch (JDOMException e) {
                    log.log(Level.WARNING, "exception", e);
                } catch (IOException e) {
                    log.log(Level.WARNING, "exception", e);
                }
            }
            //no usable pref, do defaults
            UserCommand uc = new UserCommand("shell");
            // Chosen by the os.name prefix: Windows gets cmd.exe with /C start, Mac gets bash
            // running open -a Terminal ., and any other system gets xterm with no arguments.
            if (System.getProperty("os.name").startsWith("Windows")) {
                uc.setCommand("cmd.exe");
                uc.setArgs(list("/C", "start"));
            } else if (System.getProperty("os.name").startsWith("Mac")) {
                uc.setCommand("bash");
                uc.setArgs(list("-c", "open -a Terminal ."));
            } else {
                uc.setCommand("xterm");
            }
            uc.setUseFilesVariable(true);
            uc.setSurroundWithQuotes(true);
            uc.setEscapeSpaces(false);
            uc.setSpaceDelimited(true);
            uc.setShowOutputWindow(false);
            uc.setRefreshDirectoryAfter(false);
            // Only the defaults are cached here, so later calls return this same object.
            shellCommand = uc;
        }
        return shellCommand;
    }

    private List<String> list(String ... values) {
        // Arrays.asList gives a fixed-size list backed by the array, so the arguments passed to
        // setArgs cannot be added to or removed.
        return Arrays.asList(values);
    }

    /**
     * Writes the command as compact XML under the same key that getShellCommand reads, and caches
     * it so later reads skip parsing. Preferences.put throws IllegalArgumentException if the
     * string exceeds Preferences.MAX_VALUE_LENGTH (8192 characters).
     */
    public void saveShellCommand(UserCommand userCommand) {
        Document d = new Document(userCommand.writeToElement());
        XMLOutputter xmlo = new XMLOutputter(Format.getCompactFormat());
        String s = xmlo.outputString(d);
        prefs.put("shellspawn.usercommand", s);
        shellCommand = userCommand;
    }

    
    
    /**
     * Carries a short label ("IO Exception" or "XML Exception") and the cause from reading or
     * writing commands.xml.
     */
    public static class ReadWriteCommandException extends Exception {

		public ReadWriteCommandException(String message, Throwable cause) {
			super(message, cause);
		}
    	
    }
    

    /**
     * Read-modify-write of the whole file. remove uses UserCommand.equals and drops only the first
     * match. On a missing file the empty list has nothing to remove, so an empty file is written.
     * Listeners get the remaining list and the deleted command.
     */
    private void deleteUserCommand(UserCommand cmd) throws ReadWriteCommandException {
		try {
	        List<UserCommand> cmds = readCommands();
	        cmds.remove(cmd);
	        writeCommands(cmds);
	        fireCommandsChanged(cmds, cmd);
		} catch (IOException e1) {
			throw new ReadWriteCommandException("IO Exception", e1);
		} catch (JDOMException e1) {
			throw new ReadWriteCommandException("XML Exception", e1);
		}
    }


    /**
     * Saves the command in the command xml file, replacing one with the same command id, if it exists, otherwise appending.
     * @throws ReadWriteCommandException if the commands file can't be read or written
     */
    public void saveCommand(UserCommand uc) throws ReadWriteCommandException {
		try {
	        // Copied because readCommands returns an immutable empty list when the file is
	        // missing, and add would then throw UnsupportedOperationException.
	        List<UserCommand> cmds = new ArrayList<UserCommand>(readCommands());
	        // Example: the file holds [A, B] and uc equals B, so index 1 is replaced; if nothing
	        // equals uc, it is appended as a third entry.
	        int i = cmds.indexOf(uc);
	        if (i>-1)
	            cmds.set(i, uc);
	        else
	            cmds.add(uc);
	        writeCommands(cmds);
	        fireCommandsChanged(cmds, uc);
		} catch (IOException e1) {
			throw new ReadWriteCommandException("IO Exception", e1);
		} catch (JDOMException e1) {
			throw new ReadWriteCommandException("XML Exception", e1);
		}
    }
    
    private void fireCommandsChanged(List<UserCommand> cmds, UserCommand selectCommand) {
        // Iterates over a snapshot, so a listener removed during notification, for example by the
        // weak-listener cleanup, cannot cause a ConcurrentModificationException.
        for (CommandsListener cl : new ArrayList<CommandsListener>(listeners))
            cl.commandsChanged(cmds, selectCommand);
    }

    public void addCommandsListener(CommandsListener cl) {
        // Only the proxy from WeakListener is stored. Its onNullObserver hook removes that proxy
        // from listeners by identity and returns null.
        WeakListener wl = new WeakListener(cl, CommandsListener.class) {
            public Object onNullObserver() {
                for (Iterator<CommandsListener> iterator = listeners.iterator(); iterator.hasNext();) {
                    CommandsListener commandsListener = iterator.next();
                    if (getProxy()==commandsListener) {
                        iterator.remove();
                    }
                }
                return null;
            }            
        };
        listeners.add((CommandsListener) wl.getProxy());
    }

    /**
     * Holds proxies, not the listeners passed in, so removal has to compare against getProxy().
     */
    private List<CommandsListener> listeners = new ArrayList<CommandsListener>();
    /**
     * Receives the full command list after a save or delete, plus the command that was saved or
     * deleted, for the receiver to select.
     */
    public interface CommandsListener {
        void commandsChanged(List<UserCommand> currentCommands, UserCommand selectCommand);
	}


    /**
     * Shows commands sorted by name in a scrolling list, or a disabled "No user commands" label
     * when there are none. Each instance registers itself with the manager, so saves and deletes
     * reload it.
     */
    public class SelectorPanel extends JPanel implements CommandsListener {
        /**
         * While true, getSelectedCommand returns null even though the JList may still hold an
         * older model.
         */
        private boolean noScriptsMode = false;

        /**
         * Package-private so SelectorDialog can attach its double-click listener directly.
         */
        JList list = new JList();

        public UserCommand getSelectedCommand() {
            return (UserCommand) (noScriptsMode ? null : list.getSelectedValue());
        }

        private List<ListSelectionListener> listListeners = new ArrayList<ListSelectionListener>();
        
        public SelectorPanel() {
            super();
            setLayout(new BorderLayout());

            // Shows each entry by name; every model element must be a UserCommand or the cast
            // fails.
            list.setCellRenderer(new DefaultListCellRenderer() {
                public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                    UserCommand f = (UserCommand) value;
                    value = f.getName();
                    return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                }
            });
            // Row ids are command names, so typing jumps to a matching command.
            new AutocompleteJumperJlist(list, new AutocompleteJumper.RowIdentifier() {
                public String getRowId(int viewRow) {
                    UserCommand f = ((UserCommand) list.getModel().getElementAt(viewRow));
                    return f.getName();
                }
            });


            CommandManager.this.addCommandsListener(this);

            setSize(200, 500);
        }

        /**
         * Loads the list handed in rather than rereading the file, then selects the given command.
         */
        public void commandsChanged(List<UserCommand> currentCommands, UserCommand selectCommand) {
            loadScripts(currentCommands);
            setSelectedUserCommand(selectCommand);
		}


        /**
         * On read or parse errors the failure is only logged, and the empty fallback puts the
         * panel in no-scripts mode.
         */
        public void loadScripts() {
            List<UserCommand> userCommands = Collections.emptyList();
            try {
                userCommands = readCommands();
            } catch (IOException e) {
                log.log(Level.WARNING, "exception", e);
            } catch (JDOMException e) {
                log.log(Level.WARNING, "exception", e);
            }
            loadScripts(userCommands);
        }
        private void loadScripts(List<UserCommand> userCommands) {
            // Sorts in place, so the list given to commandsChanged is reordered for every other
            // listener too. Equal names fall back to comparing ids, so two commands both named
            // "Build" are ordered by id.
            Collections.sort(userCommands, new Comparator<UserCommand>() {
                public int compare(UserCommand userCommand, UserCommand userCommand1) {
                    int i = userCommand.getName().compareTo(userCommand1.getName());
                    if (i==0) //names are identical, sort by id to group them
                    	i = userCommand.getId().compareTo(userCommand1.getId());
                    return i;
                }
            });

            // Swing components are only changed inside this runnable, which runs on the event
            // dispatch thread.
            Runnable runnable = new Runnable() {
                public void run() {
                    if (!userCommands.isEmpty()) {
                        noScriptsMode = false;
                        // The model wraps the sorted list itself, not a copy.
                        list.setModel(new AbstractListModel() {
                            public int getSize() {
                                return userCommands.size();
                            }

                            public Object getElementAt(int i) {
                                return userCommands.get(i);
                            }
                        });

                        // Swaps out whatever was shown before, either the old scroll pane or the
                        // no-scripts label.
                        removeAll();
                        add(new JScrollPane(list));
                    }
                    else {
                        setNoScriptsMode();
                    }
                    // The panel must already be in a container when this runs, or getParent()
                    // returns null and the call throws.
                    getParent().validate();
                }

            };
            // Runs at once on the event dispatch thread; from other threads it is queued, so
            // callers off that thread see the model updated later.
            if (SwingUtilities.isEventDispatchThread()) {
                runnable.run();
            }
            else {
                SwingUtilities.invokeLater(runnable);
            }

        }

        /**
         * Leaves the old list model in place; the flag is what makes selections read as empty.
         */
        private void setNoScriptsMode() {
            noScriptsMode = true;
            removeAll();
            JPanel jp = new JPanel(new BorderLayout());
            jp.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
            JLabel jl = new JLabel("No user commands");
            jl.setEnabled(false);
            jl.setHorizontalAlignment(JLabel.CENTER);
            jl.setVerticalAlignment(JLabel.CENTER);
            jp.add(jl);
            add(jp);
        }

        /**
         * Reads the current model, so it selects nothing when the list is empty.
         */
        public void selectFirst() {
            if (list.getModel().getSize() > 0)
                list.setSelectedIndex(0);
        }

        public boolean isNoScriptsMode() {
            return noScriptsMode;
        }


        public void unselectAll() {
            log.finest("unselecting all");
            list.clearSelection();
        }

        /**
         * Adds listeners directly to the list without tracking them. Any click count triggers r,
         * as does releasing the up or down arrow key; other keys and programmatic selection do
         * not.
         */
        public void addListListener(final Runnable r) {
            list.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    log.finer("user clicked firing list selection may have changed");
                    r.run();
                }
            });
            list.addKeyListener(new KeyAdapter() {
                public void keyReleased(KeyEvent e) {
                    int kc = e.getKeyCode();
                    if (kc == KeyEvent.VK_DOWN || kc == KeyEvent.VK_UP) {
                        //assume an up/down key may have changed the selection
                        log.finer("user moved key up/down firing list selection may have changed");
                        r.run();
                    }
                }
            });
        }

        /**
         * A null command clears the selection; otherwise the matching row is selected without
         * scrolling to it.
         */
        public void setSelectedUserCommand(UserCommand userCommand) {
            if (userCommand == null)
                unselectAll();
            else
                list.setSelectedValue(userCommand, false);
        }

        public boolean isSelection() {
            return list.getSelectedIndex() != -1;
        }
    }
    /**
     * Modal picker that runs the chosen command with the context set by showSelector. Enter, the
     * OK button and a double-click launch it; Escape and Cancel dispose the dialog.
     */
    public class SelectorDialog extends JDialog {
        SelectorPanel selectorPanel = new SelectorPanel();
        private CommanduleContext sc;
        private Action closeAction = new AbstractAction("Cancel") {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        };
        private Action okAction = new AbstractAction("OK") {
            public void actionPerformed(ActionEvent e) {
                launchSelectedCommand();
            }
        };
        
        /**
         * In no-scripts mode the dialog just closes. Otherwise a selection is required, and the
         * owner must be a JFrame for the cast in execute.
         */
        private void launchSelectedCommand() {
        	if (!selectorPanel.isNoScriptsMode()) {
        		final UserCommand cmd = selectorPanel.getSelectedCommand();
        		if (cmd != null) {
        			// If the command shows an output window, execute blocks in that modal dialog,
        			// so this selector is disposed only after the output window closes.
        			execute((JFrame) getParent(), cmd, sc, false);
        			dispose();
        		} else {
        			JOptionPane.showMessageDialog(this, "Please select a command to execute");
        		}
        	} else {
        		dispose(); //doesn't matter what was selected
        	}
        	
        }

        public SelectorDialog(Frame owner) throws HeadlessException {
            super(owner, "Select script to run", true);
            setContext(sc);

            getContentPane().setLayout(new BorderLayout(5, 5));
            getContentPane().add(selectorPanel);
            
            // WHEN_IN_FOCUSED_WINDOW makes Escape and Enter work whichever component in the dialog
            // has focus.
            InputMap inputMap = selectorPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
            ActionMap actionMap = selectorPanel.getActionMap();

            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "esc");
            actionMap.put("esc", closeAction);
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ok");
            actionMap.put("ok", okAction);

            JPanel bPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 5));
		    // Closing from the title bar hides the dialog, while Cancel and Escape dispose it;
		    // showSelector reuses it either way.
		    setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
	
		    final JButton ok = new JButton(okAction);
		    bPanel.add(ok);
		    // Being the default button also lets Enter trigger OK through the root pane.
		    getRootPane().setDefaultButton(ok);
		    bPanel.add(new JButton(closeAction));
		    getContentPane().add(bPanel, BorderLayout.SOUTH);
                
            // Only double-clicks launch a command; single clicks just change the selection.
            selectorPanel.list.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    if (e.getClickCount() == 2) {
                        launchSelectedCommand();
                    }
                }
            });

		    setSize(200, 500);
        }
        public SelectorPanel getSelectorPanel() {
            return selectorPanel;
        }

        private void setContext(CommanduleContext sc) {
            this.sc = sc;
        }
    }

    /**
     * Rewrites the whole file as a pretty-printed usercommands root with one child per command, in
     * list order. Parent directories are created only if the file does not yet exist.
     * writeToElement must produce elements named usercommand, or readCommands will skip them.
     */
    private void writeCommands(List<UserCommand> commands) throws IOException {
        if (!commandsFile.exists())
            commandsFile.getParentFile().mkdirs();

        Document d = new Document();
        Element root = new Element("usercommands");
        d.addContent(root);
        for (UserCommand uc : commands)            
            root.addContent(uc.writeToElement());
        XMLOutputter xmlo = new XMLOutputter(Format.getPrettyFormat());
        // FileOutputStream truncates any existing file before the XML is written.
        OutputStream os = new BufferedOutputStream(new FileOutputStream(commandsFile));
        try {
            xmlo.output(d, os);
        } finally  {
        	// A failure while closing is logged and not thrown, so the caller treats the write as
        	// done.
        	try {
        		os.close();
        	} catch (IOException e) {
        		log.log(Level.WARNING, "exception",e);
        	}
        }
    }

    /**
     * A missing file gives an immutable empty list, which callers that modify the result must copy
     * first. Parse errors propagate as JDOMException, and children of the root with any name other
     * than usercommand are ignored.
     */
    private List<UserCommand> readCommands() throws IOException, JDOMException {
        if (!commandsFile.exists())
            return Collections.emptyList();

        SAXBuilder sb = new SAXBuilder(false); // non-validating
        InputStream is = new BufferedInputStream(new FileInputStream(commandsFile));
        
        Document d;
        try {
            d = sb.build(is);
        } finally {
        	// The stream is closed whether or not parsing succeeded; close errors are only logged.
        	try {
        		is.close();
        	} catch (IOException e) {
        		log.log(Level.WARNING, "exception", e);
        	}
        }
        Element root = d.getRootElement();
        List commandElements = root.getChildren("usercommand");
        List<UserCommand> commands = new ArrayList<UserCommand>(commandElements.size());
        for (Object element : commandElements) {
            Element el = (Element) element;
            UserCommand uc = UserCommand.readFromElement(el);
            commands.add(uc);
        }
        return commands;
    }

    /**
     * Dialog holding a CommandOutputPanel for the process; Escape disposes it. start must be
     * called for the process to run.
     */
    public static class OutputDialog extends JDialog {

        private CommandOutputPanel commandOutputPanel;


        public OutputDialog(Frame owner, ProcessBuilder pb) throws HeadlessException {
            super(owner,  "Run process");

            // A JDialog's default content pane is a JPanel, which the cast relies on; the binding
            // fires while any component inside has focus.
            InputMap inputMap = ((JPanel)getContentPane()).getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
            ActionMap actionMap = ((JPanel)getContentPane()).getActionMap();

            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "esc");
            actionMap.put("esc", canAction);

            commandOutputPanel = new CommandOutputPanel(pb);
            getContentPane().add(commandOutputPanel);
        }

        Action canAction = new AbstractAction("Cancel") {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        };

        public void start() throws IOException {
            commandOutputPanel.start();
        }
        public void addOnFinishAction(Runnable runnable) {
            commandOutputPanel.addOnFinishAction(runnable);
        }
    }
	
	/**
	 * Builds the ProcessBuilder from the command and context, then either runs it inside an output
	 * dialog or starts it directly and logs its output. Any failure, including those from
	 * createProcessBuilder, is reported in a message dialog and not rethrown.
	 */
	public void execute(Frame parent, UserCommand userCommand, CommanduleContext sc, boolean outputDialogIsModal) {
	    log.fine("executing userCommand="+userCommand);
        try {
            final ProcessBuilder pb = userCommand.createProcessBuilder(sc);

            final File directory = sc.getDirectory();

            Runnable onFinishAction = null;
            // A refresh is set up only when the command asks for one and the context has a
            // directory.
            if (userCommand.isRefreshDirectoryAfter() && directory != null) {
                onFinishAction = new Runnable() {
                    public void run() {
                        FileEventManager.getInstance().fireDirectoryChanged(directory);
                    }
                };
            }

            if (userCommand.isShowOutputWindow()) {
                // The caller's value is overridden, so the process starts before setVisible, which
                // blocks until the modal window closes.
                outputDialogIsModal = true; //output window is always modal
                OutputDialog od = new OutputDialog(parent, pb);
                od.setModal(outputDialogIsModal);
                od.pack();
                od.setLocationRelativeTo(parent);
                if (onFinishAction != null)
                    od.addOnFinishAction(onFinishAction);
                
                //a modal dialog blocks in setVisible, so start the process before showing it
                if (outputDialogIsModal)
                	od.start();
                od.setVisible(true);
                if (!outputDialogIsModal)
                	od.start();

            } else {
                // Merges stderr into stdout so one reader drains both; an unread stream could fill
                // its pipe buffer and stall the process.
                pb.redirectErrorStream(true);
                Process p = pb.start();
                monitorStream(p.getInputStream(), Level.INFO, onFinishAction);
            }

        } catch (IOException e) {
            JOptionPane.showMessageDialog(parent, "Couln't start process:\n  " + e.getMessage(), "Start process", JOptionPane.ERROR_MESSAGE);
        } catch (IllegalStateException e) {
            log.log(Level.WARNING, "IllegalStateException starting process", e);
            JOptionPane.showMessageDialog(parent, "Couln't start process:\n  " + e.getMessage(), "Start process", JOptionPane.ERROR_MESSAGE);
        } catch (IllegalArgumentException e) {
        	log.log(Level.WARNING, "illegal arg starting process", e);
            JOptionPane.showMessageDialog(parent, "Couln't start process (illegal arg):\n  " +"(Sometimes this is because args contain quote characters and surround with quotes is checked)", "Start process", JOptionPane.ERROR_MESSAGE);
        } catch (Exception e) {
        	log.log(Level.WARNING, "start process", e);
            JOptionPane.showMessageDialog(parent, "Couln't start process :\n  " + e, "Start process", JOptionPane.ERROR_MESSAGE);
        }
	}
	
    /**
     * Starts one thread per process to read its output line by line until end of stream. Each line
     * is logged at logLevel on the event dispatch thread, and onFinish runs afterwards on this
     * background thread, not on the event dispatch thread.
     */
    private void monitorStream(final InputStream is, final Level logLevel, final Runnable onFinish) {
        log.fine("starting trhead to monitor output");
        Thread t = new Thread() {
            public void run() {
                // InputStreamReader uses the platform default charset to decode the process
                // output.
                LineNumberReader lnr = new LineNumberReader(new InputStreamReader(is));
                try {
                    String line;
                    while ((line = lnr.readLine()) != null) {
                        // A fresh final copy is needed for each line so the queued runnable logs
                        // that line and not a later one.
                        final String currentLine = line;
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                if (log.isLoggable(logLevel))
                                    log.log(logLevel, currentLine);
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
                    log.fine("exiting process monitor thread");
                    // Runs after the reader closes, whether the stream ended normally or with an
                    // IOException.
                    if (onFinish != null) {
                        log.fine("running onfinish action");
                        onFinish.run();
                    }
                }
            }
        };
        t.start();
    }

}
