/*
 * Builds the general preferences tab: two check boxes for showing view controls and commander
 * buttons, and a trash-folder setting with a use-default box, a path field and a folder chooser.
 * The constructor lays out the widgets, loads stored values, then wires the listeners; apply
 * writes values back when the dialog asks. The check boxes go through the static BooleanPref
 * fields into this package's preference node, while the trash settings live in the Main package
 * node under defaultSoftDeleteDir and softDeleteDir.
 */
package uk.co.braleria.commander.prefs;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import uk.co.braleria.commander.Main;
import uk.co.braleria.commander.io.FileUtils;

public class GeneralConfigPanel extends JPanel implements PrefsTab{
	private static final Logger log=Logger.getLogger(GeneralConfigPanel.class.getName());

	/**
	 * Must stay declared above the static BooleanPref fields further down: static initialisers run
	 * in source order, so those fields would otherwise be built with a null node.
	 */
	private static final Preferences prefs=Preferences.userNodeForPackage(GeneralConfigPanel.class);	
	private static final Preferences mainPrefs=Preferences.userNodeForPackage(Main.class);	
	private JButton chooseTempFolder;
	private JCheckBox defaultButton;
	private JTextArea helpText;
	private JLabel jLabel1;
	private JScrollPane jScrollPane1;
	private JCheckBox showCommanderButtons;
	private JCheckBox showViewControls;
	private JTextField trashFolderTextfield;
	
	public GeneralConfigPanel(){
		initComponents();
		// Fills widgets that initComponents creates, so it must come after it.
		loadPrefs();
		
		chooseTempFolder.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				// Directory-only chooser; on approval the chosen absolute path replaces the field
				// text, and any exception is logged as a warning instead of reaching the event
				// thread.
				try{
					JFileChooser jfc=new JFileChooser();
					jfc.setDialogTitle("Select a folder for trash");
					jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
					if(jfc.showDialog(GeneralConfigPanel.this,"Trash folder")==JFileChooser.APPROVE_OPTION){
						trashFolderTextfield.setText(jfc.getSelectedFile().getAbsolutePath());
					}
				}catch(Exception e2){
					GeneralConfigPanel.log.log(Level.WARNING,"exception",e2);
				}
			}
		
		});
		
		// Toggling use-default enables or disables the path field and chooser button straight
		// away.
		defaultButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				setTrashEnable();
			}
		});
	}

	/** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
    	showViewControls = new JCheckBox();
    	showCommanderButtons = new JCheckBox();
    	jLabel1 = new JLabel();
    	helpText = new JTextArea();
    	chooseTempFolder = new JButton();
    	defaultButton = new JCheckBox();
    	jScrollPane1 = new JScrollPane();
    	trashFolderTextfield = new JTextField();

    	// These defaults of true are overwritten by loadPrefs through bindCheckBox.
    	showViewControls.setSelected(true);
    	showViewControls.setText("Show view controls");
    	showViewControls.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    	showViewControls.setMargin(new Insets(0, 0, 0, 0));

    	showCommanderButtons.setSelected(true);
    	showCommanderButtons.setText("Show commander buttons");
    	showCommanderButtons.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    	showCommanderButtons.setMargin(new Insets(0, 0, 0, 0));

    	jLabel1.setText("'Trash' folder:");

    	helpText.setBackground(new Color(255, 255, 204));
    	helpText.setColumns(20);
    	helpText.setEditable(false);
    	helpText.setFont(new Font("Dialog", Font.PLAIN, 10));
    	helpText.setLineWrap(true);
    	helpText.setRows(5);
    	helpText.setText("On a 'soft delete' files will be moved to this folder instead of being permanently removed.\n\nLater if you change your mind you can have a look here for them.\nIncidentally, on Mac OS X the /tmp folder is cleared each time the system restarts.");
    	helpText.setWrapStyleWord(true);
    	helpText.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(),BorderFactory.createEmptyBorder(1, 1, 1, 1)));
    	helpText.setDisabledTextColor(new Color(0, 0, 0));
    	helpText.setFocusable(false);
    	helpText.setRequestFocusEnabled(false);

    	chooseTempFolder.setText("Choose..");

    	defaultButton.setText("use default");
    	defaultButton.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    	defaultButton.setMargin(new Insets(0, 0, 0, 0));

    	// Horizontal scroll bar always, vertical never, so a long trash path scrolls sideways
    	// inside a one-line strip.
    	jScrollPane1.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
    	jScrollPane1.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
    	jScrollPane1.setViewportView(trashFolderTextfield);

    	// GroupLayout from the swing-layout library: each row after the label is indented 38
    	// pixels, and the path field and help text stretch from a preferred width of 288.
    	GroupLayout layout = new GroupLayout(this);
    	this.setLayout(layout);
    	layout.setHorizontalGroup(
    			layout.createParallelGroup(GroupLayout.LEADING)
    			.add(layout.createSequentialGroup()
    					.add(layout.createParallelGroup(GroupLayout.LEADING)
    							.add(layout.createSequentialGroup()
    									.addContainerGap()
    									.add(layout.createParallelGroup(GroupLayout.LEADING)
    											.add(showCommanderButtons)
    											.add(showViewControls))
    											.addPreferredGap(LayoutStyle.RELATED, 175, Short.MAX_VALUE))
    											.add(layout.createSequentialGroup()
    													.addContainerGap()
    													.add(jLabel1))
    													.add(layout.createSequentialGroup()
    															.add(38, 38, 38)
    															.add(defaultButton)
    															.addPreferredGap(LayoutStyle.RELATED, 217, Short.MAX_VALUE))
    															.add(GroupLayout.TRAILING, layout.createSequentialGroup()
    																	.add(38, 38, 38)
    																	.add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 288, Short.MAX_VALUE))
    																	.add(GroupLayout.TRAILING, layout.createSequentialGroup()
    																			.addContainerGap(243, Short.MAX_VALUE)
    																			.add(chooseTempFolder, GroupLayout.PREFERRED_SIZE, 83, GroupLayout.PREFERRED_SIZE))
    																			.add(GroupLayout.TRAILING, layout.createSequentialGroup()
    																					.add(38, 38, 38)
    																					.add(helpText, GroupLayout.DEFAULT_SIZE, 288, Short.MAX_VALUE)))
    																					.addContainerGap())
    			);
    	// Top to bottom: commander buttons, view controls, label, use-default box, path field,
    	// chooser button and the 118-pixel help text, with a gap below that takes up extra height.
    	layout.setVerticalGroup(
    			layout.createParallelGroup(GroupLayout.LEADING)
    			.add(layout.createSequentialGroup()
    					.add(27, 27, 27)
    					.add(showCommanderButtons)
    					.add(20, 20, 20)
    					.add(showViewControls)
    					.add(21, 21, 21)
    					.add(jLabel1)
    					.addPreferredGap(LayoutStyle.RELATED)
    					.add(defaultButton)
    					.addPreferredGap(LayoutStyle.RELATED)
    					.add(jScrollPane1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
    					.addPreferredGap(LayoutStyle.RELATED)
    					.add(chooseTempFolder)
    					.addPreferredGap(LayoutStyle.RELATED)
    					.add(helpText, GroupLayout.PREFERRED_SIZE, 118, GroupLayout.PREFERRED_SIZE)
    					.addContainerGap(148, Short.MAX_VALUE))
    			);
    }

	public Component getComponent(){
		return this;
	}

	public void apply(){
		// Each BooleanPref writes only if its box differs from the stored value.
		showViewControlsPref.applyIfNecessary();
		showCommanderButtonsPref.applyIfNecessary();
		boolean defaultTrashDir=defaultButton.isSelected();
		// The use-default flag is always written; when it is set, softDeleteDir is removed so that
		// loadPrefs falls back to FileUtils.defaultTrashDir next time rather than showing an old
		// path.
		mainPrefs.putBoolean("defaultSoftDeleteDir",defaultTrashDir);
		if(!defaultTrashDir){
			mainPrefs.put("softDeleteDir",trashFolderTextfield.getText());
		}else{
			mainPrefs.remove("softDeleteDir");
		}
	}
	
	private void loadPrefs(){
		showViewControlsPref.bindCheckBox(showViewControls);
		showCommanderButtonsPref.bindCheckBox(showCommanderButtons);
		// Shows the stored trash path, or the default trash folder's absolute path when none is
		// stored; use-default itself defaults to true.
		trashFolderTextfield.setText(mainPrefs.get("softDeleteDir",FileUtils.defaultTrashDir().getAbsolutePath()));
		defaultButton.setSelected(mainPrefs.getBoolean("defaultSoftDeleteDir",true));
		// Runs after the use-default box is set so the path controls match it.
		setTrashEnable();
	}

	public String getName(){
		return "General";
	}
	
	/**
	 * Static, so one pair is shared by every panel instance; each new panel rebinds them to its
	 * own check boxes, and applyIfNecessary reads whichever boxes were bound last.
	 */
	public static BooleanPref showViewControlsPref=new BooleanPref(prefs,"show_view_controls",true);
	public static BooleanPref showCommanderButtonsPref=new BooleanPref(prefs,"show_commander_buttons",true);
	
	private void setTrashEnable(){
		// Editing the path is allowed only while use-default is cleared.
		boolean enable=!defaultButton.isSelected();
		trashFolderTextfield.setEditable(enable);
		chooseTempFolder.setEnabled(enable);
	}
}
