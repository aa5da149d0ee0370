/*
 * Builds the modal preferences dialog: it puts each PrefsTab's component in its own tab and routes
 * OK, Apply and Cancel through one listener that calls apply on every tab in array order. Two
 * static helpers write a text field or check box value to a preference node only when it differs
 * from the stored one.
 */
package uk.co.braleria.commander.prefs;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import uk.co.braleria.commander.gui.CommanderFrame;

public class PrefsDialog extends JDialog{

	private CommanderFrame commanderFrame;
	
	public PrefsDialog(CommanderFrame cf) throws HeadlessException{
		super(cf,"Preferences",true);
		this.commanderFrame=cf;
		
		JPanel jp=new JPanel(new BorderLayout(5,5));
		getContentPane().add(jp);
		jp.setBorder(BorderFactory.createEmptyBorder(6,6,6,6));
		JTabbedPane jtp=new JTabbedPane();
		jp.add(jtp);

		final PrefsTab[] tabs={new GeneralConfigPanel(),new ColorPanel(),new UpdatesPanel(),new ShellConfigPanel()};

		for(PrefsTab pt:tabs){
			jtp.addTab(pt.getName(),pt.getComponent());
		}
		
		JPanel bPanel=new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton ok=new JButton("OK");
		JButton cancel=new JButton("Cancel");
		JButton apply=new JButton("Apply");

		// Cancel only disposes; Apply calls every tab's apply and keeps the dialog open; any other
		// source, which here is OK, applies and then disposes.
		ActionListener al=new ActionListener(){
			private void apply(){
				for(PrefsTab pt:tabs){
					pt.apply();
				}
			}
			public void actionPerformed(ActionEvent e){
				Object o=e.getSource();
				if(o==cancel){
					dispose();
				}else if(o==apply){
					apply();
				}else{
					apply();
					dispose();
				}
			}
		};
		for(JButton jb:new JButton[]{cancel,apply,ok}){
			jb.addActionListener(al);
			bPanel.add(jb);
		}
		jp.add(bPanel,BorderLayout.SOUTH);		
		pack();
		// Replaces the packed size with a fixed 400 by 600.
		setSize(400,600);
	}
	
	/** applies a preference change if the new value is different to the old value*/
	public static void saveIfNecessary(Preferences p,JTextField textField,String propName,String defaultValue){
		String text=textField.getText();
		// Compares with the stored value, or with defaultValue when the key is absent; for example
		// an absent key, default "x" and text "x" writes nothing.
		if(!text.equals(p.get(propName,defaultValue))){
			p.put(propName,text);
		}
	}

	/** applies a preference change if the new value is different to the old value*/
	public static void saveIfNecessary(Preferences p,JCheckBox checkBox,String propName,boolean defaultValue){
		boolean selected=checkBox.isSelected();
		// Parses as (!selected) == stored, so it is true exactly when the box and the stored value
		// differ.
		if(!selected==p.getBoolean(propName,defaultValue)){
			p.putBoolean(propName,selected);
		}
	}
	
	public CommanderFrame getCommanderFrame(){
		return commanderFrame;
	}
}
