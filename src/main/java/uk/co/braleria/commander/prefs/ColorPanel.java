/*
 * Builds the colour-scheme preferences tab: a radio button for each preset scheme plus a custom
 * row whose three swatch buttons open colour choosers. Each Scheme carries its three colours and
 * its radio button, and the button holds the scheme back under the client property "owner"; that
 * is how both listeners and apply find a scheme from its button. The forecolor, backcolor and
 * selcolor ints in the Main package preference node decide which scheme is active, and they are
 * also where apply writes a newly chosen scheme.
 */
package uk.co.braleria.commander.prefs;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import uk.co.braleria.commander.AppProperties;
import uk.co.braleria.commander.Main;

public class ColorPanel implements PrefsTab{
	private static final Logger log=Logger.getLogger(ColorPanel.class.getName());

	/**
	 * Shared by every Scheme and CustomScheme; colours are stored as ARGB ints from Color.getRGB.
	 */
	private static final Preferences directoryViewPrefs=Preferences.userNodeForPackage(Main.class);
	JPanel jp;

	private List<Scheme> schemes=new ArrayList<Scheme>();
	
	private final ButtonGroup bg=new ButtonGroup();

	private Scheme activeScheme;
	
	public ColorPanel(){
		jp=new JPanel(new BorderLayout());
		addDefaultSchemes(schemes);
		
		jp.setBorder(BorderFactory.createTitledBorder("select a colour scheme:"));
		JPanel radioPan=new JPanel(new BorderLayout());
		jp.add(radioPan,BorderLayout.NORTH);
		// Rows are sized before the custom scheme is appended: with nine presets this gives ten
		// rows, the last holding the custom panel.
		radioPan.setLayout(new GridLayout(schemes.size()+1,1,0,2));
		radioPan.setBorder(BorderFactory.createEmptyBorder(3,20,0,0));
		final CustomScheme customScheme=new CustomScheme();

		// Picking a preset copies its colours into the custom scheme, so the custom swatches start
		// from that preset; for example choosing Snow sets them to black, white and light grey.
		ActionListener jrbList=new ActionListener(){
			public void actionPerformed(ActionEvent e){
				Scheme s=(Scheme) ((JRadioButton) e.getSource()).getClientProperty("owner");
				customScheme.setButtonIcons(s.fore,s.back,s.sel);
			}
		};
		for(Scheme s:schemes){
			JRadioButton jrb=s.getRadio();
			bg.add(jrb);
			radioPan.add(jrb);
			jrb.setAlignmentX(Component.LEFT_ALIGNMENT);
			jrb.addActionListener(jrbList);
			boolean active=s.isActive();
			jrb.setSelected(active);
			// The button is already in the group, so selecting a later match deselects an earlier
			// one; the last matching preset is kept as activeScheme.
			if(active){
				activeScheme=s;
			}			
		}
		schemes.add(customScheme);
		JRadioButton radio=customScheme.getRadio();
		// No preset matches the stored colours, so the custom scheme, which reads the same stored
		// keys, is selected instead.
		if(activeScheme==null){
			radio.setSelected(true);
			activeScheme=customScheme;
		}
		bg.add(radio);
		JPanel customPan2=new JPanel();
		customPan2.setLayout(new FlowLayout(FlowLayout.LEFT,2,0));
		customPan2.add(radio);
		customPan2.add(customScheme.foreButton);
		customPan2.add(customScheme.selButton);
		customPan2.add(customScheme.backButton);
		radioPan.add(customPan2);

	}
	
	private void addDefaultSchemes(List<Scheme> schemes){
		schemes.add(new Scheme("Invaders",Color.green,Color.black,Color.green,"The classic theme, as envisioned by Ian Fleming"));
		schemes.add(new Scheme("Hi Viz",Color.orange,Color.black,Color.orange,"Maximum contrast for precision operations"));
		schemes.add(new Scheme("Vorsprung durch Technik",Color.red,Color.black,Color.red,"Helps maintain night vision"));
		
		schemes.add(new Scheme("Blackboard",Color.white,Color.black,Color.lightGray,"Monochrome"));
		schemes.add(new Scheme("Snow",Color.black,Color.white,Color.lightGray,"Minimalist"));

		schemes.add(new Scheme("Bluebell [default]",Color.black,new Color(230,230,230),new Color(121,118,227),"Undemanding theme, a favourite"));
		schemes.add(new Scheme("Blossom",Color.black,Color.white,new Color(247,99,233),"Pink on white. Remember to rest your eyes every few hours."));				
		schemes.add(new Scheme("Blossom Plus",new Color(0,0,204),Color.white,new Color(204,0,204),"An instant classic"));				
		schemes.add(new Scheme("Papyrus",Color.black,new Color(255,255,204),new Color(191,44,44),"Traditional heavyweight feel"));		
	}
	
	public class CustomScheme extends Scheme{
		final JButton foreButton=new JButton("Fore");
		final JButton selButton=new JButton("Hi");
		final JButton backButton=new JButton("Back");
		public CustomScheme(){
			super("Custom",
				new Color(directoryViewPrefs.getInt("forecolor",Color.green.getRGB())),
				new Color(directoryViewPrefs.getInt("backcolor",Color.black.getRGB())),
				new Color(directoryViewPrefs.getInt("selcolor",Color.green.getRGB())),
				"Define your own custom scheme"
			);
			// One listener serves all three buttons and works out by identity which colour to
			// edit. A cancelled chooser returns null and leaves everything unchanged, while a
			// picked colour updates the swatches and selects the custom radio so that apply will
			// write it.
			ActionListener al=new ActionListener(){
				public void actionPerformed(ActionEvent e){
					Object source=e.getSource();
					boolean isFore=source==foreButton;
					boolean isBack=source==backButton;
					String name=isFore?"foreground":isBack?"background":"selection";
					Color c=JColorChooser.showDialog(jp,name+" colour",isFore?fore:isBack?back:sel);
					if(c!=null){
						if(isFore){
							fore=c;
						}else if(isBack){
							back=c;
						}else{
							sel=c;
						}
						setButtonIcons();
						jrb.setSelected(true);
					}
				}
			
			};
			foreButton.addActionListener(al);
			selButton.addActionListener(al);
			backButton.addActionListener(al);
			foreButton.setToolTipText("foreground");
			backButton.setToolTipText("background");
			selButton.setToolTipText("highlight");
			setButtonIcons();
		}
		private void setButtonIcons(){
			setButtonIcons(fore,back,sel);
		}
		/**
		 * Stores the given colours as this scheme's own as well as painting them, so later edits
		 * and apply start from them.
		 */
		public void setButtonIcons(Color fore,Color back,Color sel){
			foreButton.setIcon(getIcon(fore,10,10));
			backButton.setIcon(getIcon(back,10,10));
			selButton.setIcon(getIcon(sel,10,10));
			this.fore=fore;
			this.back=back;
			this.sel=sel;
		}
		/**
		 * Returns a w by h swatch filled with col and outlined in black.
		 */
		private Icon getIcon(final Color col,final int h,final int w){
			return new Icon(){
				public void paintIcon(Component c,Graphics g,int x,int y){
					g.setColor(col);
					g.fillRect(x,y,w,h);
					g.setColor(Color.black);
					g.drawRect(x,y,w,h);
				}
				public int getIconWidth(){
					return w;
				}
				public int getIconHeight(){
					return h;
				}
			};
		}
	}
	
	private class Scheme{
		protected String name;
		
		protected Color fore;
		protected Color back;
		protected Color sel;

		protected JRadioButton jrb;
		public Scheme(String name,Color fore,Color back,Color sel){
			this(name,fore,back,sel,null);
		}
		
		/**constructs a scheme with the specified name and colours*/
		public Scheme(String name,Color fore,Color back,Color sel,String toolTip){
			this.name=name;
			this.fore=fore;
			this.back=back;
			this.sel=sel;
			jrb=new JRadioButton(name);
			jrb.putClientProperty("owner",this);
			if(toolTip!=null){
				jrb.setToolTipText(toolTip);
			}
		}
		
		public boolean equals(Object obj){
			if(!(obj instanceof Scheme)){
				return false;
			}
			Scheme s=(Scheme) obj;
			return name.equals(s.name) &&
				fore.equals(s.fore) &&
				back.equals(s.back) &&
				sel.equals(s.sel);
		}
		
		public String getName(){
			return name;
		}
		/** creates a scheme with the specified name. 
		 * Colours are not specified, which means this is not meant to be a physical scheme but merely 
		 * some form of reference - i.e. a name
		 */
		public Scheme(String name){
			// Colours and the radio button stay null, so getRadio returns null for such a scheme.
			this.name=name;
		}

		
		/** whether this is the currently selected color scheme*/
		public boolean isActive(){
			// Reads the stored colours with AppProperties defaults, so when nothing is stored the
			// scheme matching those defaults counts as active.
			Color fore=new Color(directoryViewPrefs.getInt("forecolor",AppProperties.DEFAULT_FORE));
			Color back=new Color(directoryViewPrefs.getInt("backcolor",AppProperties.DEFAULT_BACK));
			Color sel=new Color(directoryViewPrefs.getInt("selcolor",AppProperties.DEFAULT_SEL));
			return 
				fore.equals(this.fore) &&  
				back.equals(this.back) && 
				sel.equals(this.sel) ;
		}

		/** sets preference to this scheme. DOES NOT actually apply change*/
		public void apply(){
			directoryViewPrefs.putInt("forecolor",fore.getRGB()); 
			directoryViewPrefs.putInt("backcolor",back.getRGB()); 
			directoryViewPrefs.putInt("selcolor",sel.getRGB()); 
			ColorPanel.log.fine("set preferred scheme to "+name);
		}
		
		public JRadioButton getRadio(){
			return jrb;
		}
	}

	public void apply(){
		// Walks the group to find the selected button and its owner scheme. The scheme is written
		// only if its colours differ from the stored ones, and the method then returns; otherwise
		// the loop carries on and ends at the fine-level log.
		Enumeration<AbstractButton> en=bg.getElements();
		while(en.hasMoreElements()){
			AbstractButton jrb=en.nextElement();
			if(jrb.isSelected()){
				Scheme s=(Scheme) jrb.getClientProperty("owner");
				if(!s.isActive()){
					s.apply();
					return;
				}
			}
		}
		log.fine("tried to apply but no button selected!");
	}
	
	public  String getName(){
		return "Colours";
	}
	
	public Component getComponent(){
		return jp;
	}

	
	/**
	 * Shows the tab alone in a frame sized 400 by 600, which quits the program on close.
	 */
	public static void main(String[] args){
		JFrame jf=new JFrame(" test");
		jf.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		jf.getContentPane().add(new ColorPanel().getComponent());
		jf.setSize(400,600);
		jf.setVisible(true);
	}

}
