package uk.co.braleria.commander.prefs;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import uk.co.braleria.commander.gui.CommanderFrame;

public class PrefsDialog extends JDialog {

	public PrefsDialog( CommanderFrame cf) throws HeadlessException {
		super(cf, "Preferences", true);

		JPanel jp = new JPanel(new BorderLayout( 5, 5));
		getContentPane().add(jp);

		jp.setBorder( BorderFactory.createEmptyBorder( 6, 6, 6, 6));

		JTabbedPane jtp = new JTabbedPane();
		jp.add(jtp);

		/** the tabs shown in the dialog */
		final PrefsTab tabs[] = new PrefsTab[]{
			new ColorPanel()
		};

		for( PrefsTab pt : tabs) {
			jtp.addTab( pt.getName(), pt.getComponent());
		}

		JPanel bPanel = new JPanel( new FlowLayout( FlowLayout.RIGHT));

		JButton ok = new JButton( "OK");
		JButton cancel = new JButton( "Cancel");
		JButton apply = new JButton( "Apply");

		ActionListener al = new ActionListener(){
			private void apply() {
				for( PrefsTab pt : tabs) {
					pt.apply();
				}
			}
			public void actionPerformed( ActionEvent e){
				Object o = e.getSource();
				if( o == cancel) {
					dispose();
					return;
				}
				if( o == apply) {
					apply();
					return;
				}
				apply();
				dispose();
			}
		};

		for( JButton jb: new JButton[]{ cancel, apply, ok}){
			jb.addActionListener(al);
			bPanel.add(jb);
		}

		jp.add( bPanel, BorderLayout.SOUTH);

		pack();
		setSize(400, 600);
	}
}
