/*
 * Builds a Swing editor for one UserCommand and keeps it in step with the command it edits.
 * setUserCommand stores a baseline command and copies its fields into the widgets. The actions
 * read the widgets back through createClonedCommand, which returns a fresh copy rather than the
 * stored one. The arguments sit in the single row of ArgsTableModel, one column per argument. Most
 * actions first call saveTableEdit so that a cell still being typed into is committed before the
 * table is read or restructured. refreshEnabledState ties the delimiter, quoting and escaping
 * options to the FILES checkbox.
 */
package uk.co.braleria.commander.gui.usercommands;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import uk.co.braleria.commander.gui.CommanduleContext;
import uk.co.braleria.commander.gui.util.ActionBuilder;
import uk.co.braleria.commander.gui.util.GuiUtilities;
import uk.co.braleria.commander.io.ImageProvider;

/** Panel to view/edit the state of a UserCommand.
 */
public class CommandEditorPanel extends JPanel {
	
	private static final Logger log = Logger.getLogger(CommandEditorPanel.class.getName());

	/**
	 * Baseline command the widgets were loaded from; null means none is set, and areUnsavedChanges
	 * then reports no changes.
	 */
	private UserCommand userCommand;

	/**
	 * Backs argsTable from setup onwards; it always has exactly one row, and its column count is
	 * the argument count.
	 */
	private final ArgsTableModel model = new ArgsTableModel();

	private JButton addArgButton;
	private JTable argsTable;
	private JTextField commandTextfield;
	private JButton copyButton;
	private JButton delArgButton;
	private ButtonGroup delimiterGroup;
	private JCheckBox escapeSpaces;
	private JTextArea helpText;
	private JPanel jPanel1;
	private JScrollPane jScrollPane1;
	private JScrollPane jScrollPane2;
	private JTextField nameField;
	private JLabel nameLabel;
	private JRadioButton newlineDelimited;
	private JButton pasteButton;
    /** Reload the current view dir on finish run of command */
    private JCheckBox refreshDir;
	private JButton runButton;
	private JButton saveButton;
	private JCheckBox setFilesVariable;
	private JCheckBox showOutput;
	private JRadioButton spaceDelimited;
	private JCheckBox surroundWithQuotes;
	
	/**
	 * Number of empty argument columns the table model starts with, before any setData call
	 * replaces them.
	 */
	private static final int COLUMN_COUNT=3; // initial value
	
	/** Creates new form CommandEditorPanel */
	public CommandEditorPanel() {
		// Field initializers, including testAction, saveAction and model, run before this body, so
		// setup can wire those actions once the components exist.
		initComponents();
		// Row height is matched to a one-line text field so the in-cell editor text is not
		// clipped.
		argsTable.setRowHeight(commandTextfield.getPreferredSize().height);
		setup();
	}
	
    /**
     * Sizes each column to the rendered width of its row-0 value plus 6 pixels, never below 40.
     * For example, a renderer 20 wide gives max(40, 26) = 40, and one 100 wide gives 106. It
     * relies on the model always holding one row.
     */
    private void autoSizeTablecolumns() {
    	log.finer("autosize tablecolumns");
    	Enumeration<TableColumn> en = argsTable.getColumnModel().getColumns();
    	int w;
    	while (en.hasMoreElements()) {
			TableColumn tc = en.nextElement();
			int col = tc.getModelIndex();
			int row = 0;
			// The model index is used as the view column here; this holds because column
			// reordering is turned off in setup.
			TableCellRenderer tcr = argsTable.getCellRenderer(row, col);
			Component jc = tcr.getTableCellRendererComponent(argsTable,model.getValueAt(row,col),false,false,row,col);
			w = Math.max(40, jc.getPreferredSize().width+6);
			log.finest("setting col="+col+" prefw="+w);
			tc.setPreferredWidth(w);
		}		
    }
    
    /**
     * Builds the components and the GroupLayout; its action-less buttons and placeholder table
     * model are overwritten in setup.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        delimiterGroup = new ButtonGroup();
        helpText = new JTextArea();
        saveButton = new JButton();
        runButton = new JButton();
        nameLabel = new JLabel();
        nameField = new JTextField();
        showOutput = new JCheckBox();
        surroundWithQuotes = new JCheckBox();
        escapeSpaces = new JCheckBox();
        setFilesVariable = new JCheckBox();
        spaceDelimited = new JRadioButton();
        newlineDelimited = new JRadioButton();
        jPanel1 = new JPanel();
        jScrollPane1 = new JScrollPane();
        commandTextfield = new JTextField();
        jScrollPane2 = new JScrollPane();
        argsTable = new JTable();
        addArgButton = new JButton();
        delArgButton = new JButton();
        copyButton = new JButton();
        pasteButton = new JButton();
        refreshDir = new JCheckBox();

        setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        helpText.setBackground(new Color(255, 255, 204));
        helpText.setColumns(20);
        helpText.setEditable(false);
        helpText.setFont(new Font("Dialog", Font.PLAIN, 10));
        helpText.setLineWrap(true);
        helpText.setRows(5);
        helpText.setText("FILES variable holds the selected file-name(s)\nThe filenames are relative to the current working directory (the view's directory)\n\nExample (windows):\n       cmd /c c:\\Progra~1\\Java\\jdk1.5.0_06\\bin\\java.exe -jar \"c:\\t\\jEdit_4.3pre2\\jedit.jar\" %FILES%\n(invokes jedit with the selected file(s))\n\nCurrently spaces in command invocations are not supported..\n\n\t");
        helpText.setWrapStyleWord(true);
        helpText.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(), BorderFactory.createEmptyBorder(1, 1, 1, 1)));
        helpText.setDisabledTextColor(new Color(0, 0, 0));
        helpText.setFocusable(false);
        helpText.setRequestFocusEnabled(false);
        saveButton.setText("Save");

        runButton.setText("Test");

        nameLabel.setLabelFor(nameField);
        nameLabel.setText("Name:");

        showOutput.setSelected(true);
        showOutput.setText("Show output window");
        showOutput.setToolTipText("Pop up a new dialog to display the output of the command (std.err, std.out)");
        showOutput.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        showOutput.setMargin(new Insets(0, 0, 0, 0));
        surroundWithQuotes.setText("surround names with quotes");
        surroundWithQuotes.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        surroundWithQuotes.setMargin(new Insets(0, 0, 0, 0));

        escapeSpaces.setText("escape spaces");
        escapeSpaces.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        escapeSpaces.setMargin(new Insets(0, 0, 0, 0));

        setFilesVariable.setSelected(true);
        setFilesVariable.setText("Set FILES variable");
        setFilesVariable.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        setFilesVariable.setMargin(new Insets(0, 0, 0, 0));

        delimiterGroup.add(spaceDelimited);
        spaceDelimited.setSelected(true);
        spaceDelimited.setText("space-delimited");
        spaceDelimited.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        spaceDelimited.setMargin(new Insets(0, 0, 0, 0));

        delimiterGroup.add(newlineDelimited);
        newlineDelimited.setText("newline-delimited");
        newlineDelimited.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        newlineDelimited.setMargin(new Insets(0, 0, 0, 0));

        jPanel1.setBorder(BorderFactory.createTitledBorder("Command invocation:"));
        // Horizontal scrollbars are always shown so a long command or a wide argument row scrolls
        // rather than squeezing the layout.
        jScrollPane1.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);

        commandTextfield.setToolTipText("command e.g. bash");
        jScrollPane1.setViewportView(commandTextfield);

        jScrollPane2.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);

        // Placeholder 4x4 model; setup swaps in the ArgsTableModel instance before the panel is
        // used.
        argsTable.setModel(new DefaultTableModel(new Object[][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String[] {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        argsTable.setToolTipText("command arguments");
        // With auto-resize off, the widths from autoSizeTablecolumns are kept and the table
        // scrolls sideways instead of shrinking columns.
        argsTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        argsTable.setCellSelectionEnabled(true);
        argsTable.setShowHorizontalLines(false);
        argsTable.setShowVerticalLines(false);
        jScrollPane2.setViewportView(argsTable);

        addArgButton.setText("add arg");

        delArgButton.setText("delete arg");

        copyButton.setText("Copy");
        copyButton.setToolTipText("copy command text to clipboard");

        pasteButton.setText("Paste");

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
                    .add(jScrollPane1, GroupLayout.PREFERRED_SIZE, 105, GroupLayout.PREFERRED_SIZE)
                    .add(jPanel1Layout.createSequentialGroup()
                        .add(copyButton, GroupLayout.PREFERRED_SIZE, 42, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(pasteButton, GroupLayout.PREFERRED_SIZE, 45, GroupLayout.PREFERRED_SIZE)))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanel1Layout.createParallelGroup(GroupLayout.TRAILING)
                    .add(jScrollPane2, GroupLayout.DEFAULT_SIZE, 291, Short.MAX_VALUE)
                    .add(jPanel1Layout.createSequentialGroup()
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(addArgButton, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(delArgButton, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel1Layout.createParallelGroup(GroupLayout.TRAILING)
                    .add(jScrollPane2, GroupLayout.DEFAULT_SIZE, 67, Short.MAX_VALUE)
                    .add(jScrollPane1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanel1Layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(delArgButton)
                    .add(addArgButton)
                    .add(copyButton)
                    .add(pasteButton))
                .addContainerGap())
        );
        refreshDir.setText("Reload directory after");
        refreshDir.setToolTipText("Reload the files in the current directory after running this command (useful if the command modifies files)");
        refreshDir.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        refreshDir.setMargin(new Insets(0, 0, 0, 0));

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                .add(refreshDir)
                .addPreferredGap(LayoutStyle.RELATED, 191, Short.MAX_VALUE)
                .add(runButton)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(saveButton))
            .add(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .add(layout.createSequentialGroup()
                .add(nameLabel)
                .add(26, 26, 26)
                .add(nameField, GroupLayout.PREFERRED_SIZE, 173, GroupLayout.PREFERRED_SIZE))
            .add(layout.createSequentialGroup()
                .add(showOutput)
                .addContainerGap(317, Short.MAX_VALUE))
            .add(helpText)
            .add(layout.createSequentialGroup()
                .add(setFilesVariable)
                .addContainerGap())
            .add(layout.createSequentialGroup()
                .add(32, 32, 32)
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(newlineDelimited)
                    .add(spaceDelimited)
                    .add(layout.createSequentialGroup()
                        .add(17, 17, 17)
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                            .add(escapeSpaces)
                            .add(surroundWithQuotes))))
                .addContainerGap(232, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(nameField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(nameLabel))
                .add(16, 16, 16)
                .add(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(setFilesVariable)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(spaceDelimited)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(surroundWithQuotes)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(escapeSpaces)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(newlineDelimited)
                .add(22, 22, 22)
                .add(showOutput)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(layout.createParallelGroup(GroupLayout.BASELINE)
                        .add(saveButton)
                        .add(runButton))
                    .add(refreshDir))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(helpText, GroupLayout.PREFERRED_SIZE, 152, GroupLayout.PREFERRED_SIZE))
        );
    }//GEN-END:initComponents

	/**
	 * Replaces the baseline and reloads every widget from it, which discards any edits shown in
	 * the panel.
	 */
	public void setUserCommand(UserCommand userCommand) {
		this.userCommand = userCommand;
		refreshState();
	}

	/**
	 * Wires actions, listeners, the table model and the cell editor. It must run after
	 * initComponents, because every component it touches is created there.
	 */
	private void setup() {
		// save is only enabled once the name field holds non-blank text
		saveAction.setEnabled(false);
		// The listener reads the saveAction field at each change, so an action installed later
		// through setSaveAction is the one toggled.
		nameField.getDocument().addDocumentListener(new DocumentListener() {
			private void changed() {
				String nameValue = nameField.getText();
				saveAction.setEnabled(nameValue!=null && nameValue.trim().length()>0);
			}
			public void insertUpdate(DocumentEvent e) {
				changed();
			}
			public void removeUpdate(DocumentEvent e) {
				changed();
			}
			public void changedUpdate(DocumentEvent e) {
				changed();
			}
		});
				
		saveButton.setAction(saveAction);
		runButton.setAction(testAction);
		// Radio and checkbox clicks re-evaluate which dependent options may be used.
		ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				refreshEnabledState();
			}
		};
		setFilesVariable.addActionListener(al);
		spaceDelimited.addActionListener(al);
		newlineDelimited.addActionListener(al);
		
		Action addAction = ActionBuilder.getInstance().init(
                new AbstractAction() {
                    public void actionPerformed(ActionEvent e) {
                        // The edit is committed before the column structure changes; the
                        // structure-change event would otherwise drop the editor and its text.
                        saveTableEdit(false);
                        int sel = argsTable.getSelectedColumn();
                        int newCol; 
                        // A selected column other than the last gets a new column inserted before
                        // it; no selection, or the last column, appends one. For example, with 3
                        // columns, selection 1 inserts at index 1, while selection 2 appends at
                        // index 3.
                        if (sel>-1 && sel < model.getColumnCount()-1) {
							model.insertColumnBefore(sel);
							newCol = sel;
                        } else {
                        	model.addColumn(null);
							newCol = model.getColumnCount()-1;
                        }
                        // set the editor
                        Rectangle cellRect = argsTable.getCellRect(0, newCol, true);
                        argsTable.scrollRectToVisible(cellRect);
                        argsTable.editCellAt(0, newCol);
                        argsTable.requestFocus();
                    }
                }
        ).icon(ImageProvider.getInstance().getIcon("icons/16/edit_add.png")).tooltip("Add argument").get();
		addArgButton.setAction(addAction);

		Action delAction = ActionBuilder.getInstance().init(
                new AbstractAction() {
                    public void actionPerformed(ActionEvent e) {
                        saveTableEdit(false);
                        // With no columns there is nothing to delete.
                        if (model.getColumnCount()==0)
                        	return;
                        int sel = argsTable.getSelectedColumn();
                        // Without a selection the last argument is removed.
                        if (sel==-1)
                        	sel = model.getColumnCount()-1;
                        model.removeColumns(sel, sel+1);
                    }
                }
        ).icon(ImageProvider.getInstance().getIcon("icons/16/editdelete.png")).tooltip("Delete argument").get();
		delArgButton.setAction(delAction);
		
		Action copyAction = ActionBuilder.getInstance().init(
                new AbstractAction() {
                    public void actionPerformed(ActionEvent e) {
                    	// The string is built from the widget state rather than from the baseline,
                    	// so unsaved edits are what gets copied.
                    	UserCommand uc = createClonedCommand();
                    	String s = uc.getFullCommandString();
                    	StringSelection ss = new StringSelection(s);
                    	try {
                    		Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
                    		// A no-op ClipboardOwner is supplied; losing ownership needs no
                    		// handling here.
                    		cb.setContents(
							    ss,
							    new ClipboardOwner() {
							    	public void lostOwnership(Clipboard clipboard, Transferable contents) {}
							    }
							);
						} catch (Exception e1) {
							log.log(Level.FINE,"couldn't copy "+ss+" to clipboard",e1);
							JOptionPane.showMessageDialog(CommandEditorPanel.this, "Couldn't put command on clipboard:\n  "+e1,"copy command",JOptionPane.ERROR_MESSAGE);
						}
                    }
                }
        ).icon(ImageProvider.getInstance().getIcon("icons/16/editcopy.png")).tooltip("Copy command text to clipboard").get();
		copyButton.setAction(copyAction);

		Action pasteAction = ActionBuilder.getInstance().init(
                new AbstractAction() {
                    public void actionPerformed(ActionEvent e) {
                    	Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
                    	if (cb.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
                    		try {
								String s = (String)cb.getData(DataFlavor.stringFlavor);
								// The text is split on single spaces. The first token becomes the
								// command and the rest become the arguments. For example, "ls -l
								// /tmp" gives command "ls" and args ["-l", "/tmp"].
								String cmd[] = s.split(" ");		// FIXME split not safe to escaped spaces
								// A string of only spaces splits into an empty array, which this
								// check skips, leaving the editor unchanged.
								if (cmd.length>0) {
									commandTextfield.setText(cmd[0]);
									model.setData(Arrays.asList(cmd).subList(1, cmd.length));
									autoSizeTablecolumns();
								}
							} catch (UnsupportedFlavorException e1) {	// shouldn't happen
								log.log(Level.WARNING,"exception",e1);
								JOptionPane.showMessageDialog(CommandEditorPanel.this, "Clipboard doesn't contain text","paste command",JOptionPane.ERROR_MESSAGE);
							} catch (IOException e1) {
								log.log(Level.WARNING,"exception",e1);
								JOptionPane.showMessageDialog(CommandEditorPanel.this, "Couldn't paste data from clipboard","paste command",JOptionPane.ERROR_MESSAGE);
							} catch (Exception e1) {
								log.log(Level.WARNING,"exception",e1);
								JOptionPane.showMessageDialog(CommandEditorPanel.this, "Error pasting data from clipboard","paste command",JOptionPane.ERROR_MESSAGE);
							}
                    	} else {
                    		JOptionPane.showMessageDialog(CommandEditorPanel.this, "Clipboard doesn't contain text","paste command",JOptionPane.ERROR_MESSAGE);
                    	}
                    }
                }
        ).icon(ImageProvider.getInstance().getIcon("icons/16/editpaste.png")).tooltip("Paste command text from clipboard").get();
		pasteButton.setAction(pasteAction);
		
		// From here on argsTable shows the shared model; the column-add, delete and paste actions
		// above act on it.
		argsTable.setModel(model);
		
		// no reordering
		argsTable.getTableHeader().setReorderingAllowed(false);
		// Editor that starts editing on a single click, instead of the default double click, for
		// mouse events. Every non-mouse event, such as a key press, also starts editing.
		DefaultCellEditor tableCellEditor = new DefaultCellEditor(new JTextField()) {
			@Override
			public int getClickCountToStart() {log.finest("getClickCountToStart");
				return 1;
			}
			@Override
			public boolean isCellEditable(EventObject evt) {log.finest("celled");
				if (evt instanceof MouseEvent) {
					return ((MouseEvent)evt).getClickCount() >= 1;
				}
				return true;
			}
		};
		argsTable.setCellEditor(tableCellEditor);
		argsTable.setDefaultEditor(Object.class, tableCellEditor);
	}
	
	/**
	 * Ends any in-progress cell edit. With forceCancel false it tries to commit and falls back to
	 * cancelling if the editor refuses the value. With forceCancel true the typed value is always
	 * discarded. It does nothing when no cell is being edited.
	 */
	private void saveTableEdit(boolean forceCancel) {
		if (argsTable.isEditing()) {
			// save table edit
			TableCellEditor cellEditor = argsTable.getCellEditor();
			log.finer("saving table edit");
			if (!forceCancel) {
				if (!cellEditor.stopCellEditing()) {
					cellEditor.cancelCellEditing();
				}	
			} else {
				cellEditor.cancelCellEditing();
			}
		}
	}
	
	/** Set the name field to enabled/disabled
	 *  (also shrinks the save button's preferred size)
	 * @param enabled
	 */
	public void setNameFieldEnabled(boolean enabled) {
		// Besides enabling or disabling the name field, this sets the save button's preferred size
		// to 0x0.
		nameField.setEnabled(enabled);
		saveButton.setPreferredSize(new Dimension(0, 0));
	}
	
	/** save button on command editor */
	public void setSaveAction(Action action) {
		// The document listener and canSave read this field, so they follow the new action. Its
		// enabled state is left as given until the name text next changes.
		this.saveAction = action;
		saveButton.setAction(action);
	}
	
	/** Set the help text that appears at the bottom of the editor 
	 */
	public void setHelpText(String t) {
		helpText.setText(t);
	}
	
	/**
	 * Table model holding one row whose cells are the argument strings, with null for an empty
	 * cell. The column headers come from getColumnName rather than the stored identifiers.
	 */
	class ArgsTableModel extends DefaultTableModel {
		public ArgsTableModel() {
			super(1,COLUMN_COUNT);
		}

		@Override
		public String getColumnName(int column) {
			// Headers are 1-based: column 0 shows "arg1".
			return "arg"+(column+1);
		}
		
		/**
		 * Removes columns start (inclusive) to end (exclusive) from every row and from the
		 * identifiers. It walks from high index to low so earlier indexes do not shift. For
		 * example, start 1 and end 3 removes index 2, then index 1.
		 */
		public void removeColumns(int start, int end) {
			for (Iterator iterator = dataVector.iterator(); iterator.hasNext();) {
				Vector ro = (Vector) iterator.next();
				for (int i=end-1; i>=start; i--)
					ro.remove(i);
			}
			for (int i=end-1; i>=start; i--)
				columnIdentifiers.remove(i);
			fireTableStructureChanged();
		}
		
		/** Set all cell values of the table to null
		 */
		public void clearData() {
			// Blanks every cell in place and keeps the column count, so only a data-change event
			// is needed.
			for (Iterator iterator = dataVector.iterator(); iterator.hasNext();) {
				Vector ro = (Vector) iterator.next();
				ListIterator iterator2 = ro.listIterator();
				while (iterator2.hasNext()) {
					iterator2.next();
					iterator2.set(null);
				}
			}
			fireTableDataChanged();
		}
		
		public void setData(List<String> args) {
			// The argument list is copied into a new single row, so later changes to the caller's
			// list do not reach the table. An empty list leaves zero columns.
			Vector ro = new Vector(args);
			dataVector = new Vector(1);
			dataVector.add(ro);
			// Identifiers are set to the args only to give the model that many columns; the
			// headers still read argN.
			columnIdentifiers = new Vector(args);
			fireTableStructureChanged();
		}
		
		public List<String> getData() {
			List<String> ret = new ArrayList<String>();
			// Reads row 0 only, since that is the only row. Null cells are kept, so the result has
			// one entry per column.
			for (Iterator iterator = ((Vector)dataVector.get(0)).iterator(); iterator.hasNext();) {
				String o = (String) iterator.next();
				ret.add(o);
			}
			return ret;
		}

		/** Insert a new column before the indicated one
		 */
		public void insertColumnBefore(int sel) {
			for (Iterator iterator = dataVector.iterator(); iterator.hasNext();) {
				Vector ro = (Vector) iterator.next();
				// The null is inserted at the same index in each row, and in the identifiers
				// below, shifting later columns right so rows and headers stay aligned.
				ro.insertElementAt(null, sel);
			}
			columnIdentifiers.insertElementAt(null, sel);
			fireTableStructureChanged();
		}
	}

	/**
	 * Runs the command as currently shown, without saving it.
	 */
	@SuppressWarnings("serial")
	Action testAction = ActionBuilder.getInstance().init(
		    new AbstractAction() {
		    public void actionPerformed(ActionEvent e) {
		    	saveTableEdit(false);
		    	final Frame parent = GuiUtilities.getFrameAncestor(CommandEditorPanel.this);
		    	final UserCommand uc = createClonedCommand();
		    	final List<File> selectedFiles;
		    	// When the FILES variable is used, the user supplies a single file name to stand
		    	// in for a selection; cancelling the prompt returns null and aborts the run.
		    	if (uc.isUseFilesVariable()) {
			    	String files = JOptionPane.showInputDialog(CommandEditorPanel.this, "Enter a file name for the FILES variable:");
			    	if (files==null) return;
			    	selectedFiles = Collections.singletonList(new File(files));
		    	} else {
		    		selectedFiles = Collections.emptyList();
		    	}
		    	CommandManager.getInstance().execute(parent,
		    			uc, 
		    			new CommanduleContext() {
							public File getDirectory() {
								return null;
							}
							public List<File> getSelectedFiles() {
								return selectedFiles;
							}
						},
						true);
		    }
	}).name("Test").get();
	
	/** Whether the save action is currently enabled
	 */
	public boolean canSave() {
		// Reflects the non-blank-name rule kept by the name field's document listener, or whatever
		// state an action from setSaveAction carries.
		return saveAction.isEnabled();
	}
	
	@SuppressWarnings("serial")
	Action saveAction = ActionBuilder.getInstance().init(
    	new AbstractAction() {
    		public void actionPerformed(ActionEvent e) {
    			save();
    		}
	}).name("Save").get();
	
	/** Saves the gui state as the current command.
	 *  @return false if saving failed
	 */
	public boolean save() {
		// The edit is committed first so a value still being typed is included in the saved
		// command.
		saveTableEdit(false);
		try {
			UserCommand uc = createClonedCommand();
			CommandManager.getInstance().saveCommand(uc);
			// The saved copy becomes the new baseline, so areUnsavedChanges reports false right
			// after a successful save.
			setUserCommand(uc);
			return true;
		} catch (CommandManager.ReadWriteCommandException e1) {
			JOptionPane.showMessageDialog(this, "Couldn't save command:\n  "+e1.getMessage(), "Save command", JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}

	/** returns the data as represented in the gui 
	 *  (ie. taking tableEdit into account)
	 */
	public UserCommand getGuiStateCommand() {
		// Commits any cell edit, then builds a fresh command from the widgets; the baseline is not
		// changed.
		saveTableEdit(false);
		return createClonedCommand();
	}

	/** @param selectText if true also select the text in the name box
	 */
	public void getEditingFocus(boolean selectText) {
		// The whole name is selected by placing the caret at 0 and moving it to the end of the
		// text.
		if (selectText) {
			nameField.setCaretPosition(0);
			nameField.moveCaretPosition(nameField.getText().length());
		}
		nameField.requestFocus();
	}
	
	public UserCommand getUserCommand() {
		return userCommand;
	}
	
	private void refreshState() {
		// With no command set, a blank UserCommand is shown. The enabled state is then refreshed
		// because setSelected does not fire the action listeners that normally do it.
		setState( userCommand==null ? new UserCommand("") : userCommand);
		refreshEnabledState();
	}
	
	/**
	 * Turns an equality result into an "is changed" result, logging which field differs.
	 */
	private boolean testUnsaved(boolean guiAndCachedValuesEqual, String description) {
		if (!guiAndCachedValuesEqual) {
			log.fine("areUnsavedChanges: "+description);
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Sizes are compared first, then items in order. Entries in data are never null because they
	 * come from getModelData.
	 */
	private boolean equal(List<String> data, List<String> ucArgs) {
		if (data.size()!=ucArgs.size()) {
			log.finer("datasize/argssize different");
			return false;	
		}
		int i=0;
		for (String x : data) {
			String y = ucArgs.get(i++);
			if (!x.equals(y)) {
				log.finer("x="+x+" != y="+y);
				return false;
			}
		}
		return true;
	}
	
	/** Whether the gui state contains unsaved changes
	 */
	public boolean areUnsavedChanges() {
		// With no baseline, nothing counts as unsaved.
		if (userCommand==null)
			return false;
		
		saveTableEdit(false);
		// The table side drops null cells, so an added but empty argument column is not a change.
		// For example, args ["-l"] against the cells ["-l", null] compare equal.
		List<String> ucArgs = userCommand.getArgs();
		List<String> data = getModelData();
		if (testUnsaved(equal(data,ucArgs), "table args")) return true;
				
		if (testUnsaved(commandTextfield.getText().equals(userCommand.getCommand()), "commandtext")) return true;
		if (testUnsaved(nameField.getText().equals(userCommand.getName()), "name")) return true;
		if (testUnsaved(setFilesVariable.isSelected()==userCommand.isUseFilesVariable(), "setFilesVar")) return true;
		if (testUnsaved(spaceDelimited.isSelected()==userCommand.isSpaceDelimited(), "space delimited")) return true;
		// The newline radio is compared negated, because newline-delimited means not
		// space-delimited.
		if (testUnsaved(newlineDelimited.isSelected()!=userCommand.isSpaceDelimited(), "newline delim")) return true;
		if (testUnsaved(escapeSpaces.isSelected()==userCommand.isEscapeSpaces(), "esc spaces")) return true;
		if (testUnsaved(showOutput.isSelected()==userCommand.isShowOutputWindow(), "show output")) return true;
		if (testUnsaved(surroundWithQuotes.isSelected()==userCommand.isSurroundWithQuotes(), "surround with quote")) return true;
		if (testUnsaved(refreshDir.isSelected()==userCommand.isRefreshDirectoryAfter(), "refresh dir")) return true;
		return false;
	}
	
	/** returns the table model's data
	 *  minus null values (so no trailing nulls)
	 */
	private List<String> getModelData() {
		// All null cells are dropped, including ones between values. For example, [a, null, b]
		// becomes [a, b].
		List<String> l = model.getData();
		List<String> ret = new ArrayList<String>(l.size());
		for (String s : l) {
			if (s!=null)
				ret.add(s);
		}
		return ret;
	}
	
	private void setState(UserCommand userCommand) {
		// Any pending edit is settled before the table data is replaced underneath it.
		saveTableEdit(false);
		commandTextfield.setText(userCommand.getCommand());
		model.setData(userCommand.getArgs());
		autoSizeTablecolumns();
		// Setting the name text fires the document listener, so save becomes enabled exactly when
		// the loaded name is non-blank.
		nameField.setText(userCommand.getName());
		setFilesVariable.setSelected(userCommand.isUseFilesVariable());
		spaceDelimited.setSelected(userCommand.isSpaceDelimited());
		newlineDelimited.setSelected(!userCommand.isSpaceDelimited());
		escapeSpaces.setSelected(userCommand.isEscapeSpaces());
		showOutput.setSelected(userCommand.isShowOutputWindow());
		surroundWithQuotes.setSelected(userCommand.isSurroundWithQuotes());
		refreshDir.setSelected(userCommand.isRefreshDirectoryAfter());
	}

	/** create command from panel settings
	 */
	private UserCommand createClonedCommand() {
		// Starts from a copy of the baseline, or a new command when there is none, then overwrites
		// each edited field from the widgets. The stored userCommand is never modified.
		UserCommand uc = userCommand==null ? new UserCommand(null) : userCommand.getCopy(true, null);
		uc.setCommand(commandTextfield.getText());
		uc.setArgs(getModelData());
		uc.setName(nameField.getText());
		uc.setUseFilesVariable(setFilesVariable.isSelected());
		// Only spaceDelimited is read, because the button group makes the newline radio its
		// opposite.
		uc.setSpaceDelimited(spaceDelimited.isSelected());
		uc.setEscapeSpaces(escapeSpaces.isSelected());
		uc.setShowOutputWindow(showOutput.isSelected());
		uc.setSurroundWithQuotes(surroundWithQuotes.isSelected());
		uc.setRefreshDirectoryAfter(refreshDir.isSelected());
		return uc;
	}
	
	/** <pre>
        setFilesVariableCheckbox
        FILES/spaceDelimited    newlineDelimited
        _escapeSpaces           surroundwithquotes
        </pre>
        * e.g. disable/enable horizontal arguments depending on enabled state of (left)
	 */
	private void refreshEnabledState() {
		// The delimiter choice matters only when the FILES variable is set. Quoting and escaping
		// matter only when the files are also space-delimited. For example, with FILES set and
		// newline selected, both of those checkboxes are disabled.
		boolean setFilesSelected = setFilesVariable.isSelected();
		spaceDelimited.setEnabled(setFilesSelected);
		newlineDelimited.setEnabled(setFilesSelected);
		boolean escapingEnabled = setFilesSelected && spaceDelimited.isSelected(); 
		surroundWithQuotes.setEnabled(escapingEnabled);
		escapeSpaces.setEnabled(escapingEnabled);
	}
	
	/**
	 * @param args the command line arguments
	 */
	public static void main(String args[]) {
		// Shows the panel alone in a frame, with an empty panel on the west side; closing the
		// frame exits the program.
		JFrame editorDialog = new JFrame("Configure User Commands");
		final CommandEditorPanel editorPan = new CommandEditorPanel();
		
		editorDialog.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		JPanel mainPan = new JPanel(new BorderLayout());
		mainPan.setBorder(BorderFactory.createEmptyBorder(3,3,3,3));
		editorDialog.setContentPane(mainPan);
		
		mainPan.add(editorPan);
		
		JPanel selectorPan = new JPanel(new BorderLayout(3,3));
		mainPan.add(selectorPan, BorderLayout.WEST);
		
		editorDialog.pack();
		editorDialog.setVisible(true);
		// Focus is requested after the frame is visible, so the name field can take it with its
		// text selected.
		editorPan.getEditingFocus(true);
	}
}
