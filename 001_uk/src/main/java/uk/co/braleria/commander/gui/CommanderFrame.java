package uk.co.braleria.commander.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

import ns.MacApp;
import ns.gui.GlassDialog;
import ns.gui.TextDisplay;

import uk.co.braleria.commander.CannotOpenUrlException;
import uk.co.braleria.commander.Commandable;
import uk.co.braleria.commander.Main;
import uk.co.braleria.commander.Url;
import uk.co.braleria.commander.bookmarks.BookmarksBar;
import uk.co.braleria.commander.prefs.PrefsDialog;
import uk.co.braleria.commander.treeplugin.TreePlugin;

/** * Main window
*/
public class CommanderFrame extends JFrame{
	private static final Logger log=Logger.getLogger(CommanderFrame.class.getName());
	private static final Preferences prefs=Preferences.userNodeForPackage(CommanderFrame.class);
	private static final int GAP=6;
	private final DirectoryView pane1,pane2; 
	private JSplitPane mainPan;
	private JToolBar buttonPanel=new JToolBar();
	private static AboutDialog aboutDialog;
	private final JMenu fileMenu=new JMenu("File");
	private static boolean registeredMac;
	private List<Action> actions;
	private GlassDialog glassDialog;
	private static final Font messageFont=new Font("Dialog",Font.BOLD,20);
	private final JTextArea messageArea;
	private final BookmarksBar bookmarsBar;
	private final CommanderFocus cf=new CommanderFocus();


public CommanderFrame() throws HeadlessException{
	super("CommanderBond");
	super.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	super.setIconImage(ImageProvider.getInstance().getImage("icons/16/file-manager.png"));
	Container cp=getContentPane();
	cp.setLayout(new BorderLayout());
	mainPan=new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
	cp.add(mainPan);
	setupActions();
	pane1=new DirectoryView("pane1",this,cf);
	pane2=new DirectoryView("pane2",this,cf);
	bookmarsBar=new BookmarksBar(new BookmarksBar.Opener(){

		@Override
		public void open(Url pane1Url,Url pane2url){
			if(pane1Url!=null){
				try{
					pane1.openUrl(pane1Url);
				}catch(CannotOpenUrlException e){
					log.log(Level.WARNING,"exception",e);
				}
			}
			if(pane2url!=null){
				try{
					pane2.openUrl(pane2url);
				}catch(CannotOpenUrlException e){
					log.log(Level.WARNING,"exception",e);
				}
			}
		}

		@Override
		public void openInMostRecentView(Url f){
			if(f!=null){
				DirectoryView view=getView();
				if(view!=null){
					try{
						view.openUrl(f);
					}catch(CannotOpenUrlException e){
						log.log(Level.WARNING,"exception",e);
					}
				}
			}
		}},cf);
	mainPan.add(pane1);
	mainPan.add(pane2);
	mainPan.setOneTouchExpandable(true);
	mainPan.setResizeWeight(0.5);
	createMenuBar();
	boolean mac=false;
	try{
		if(MacApp.isMac()){
			if(!registeredMac){
				log.info("is mac! registering application");
				new MacApp(new MacApp.MacImplementation(){
					
					@Override
					public boolean hasPrefsDialog(){
						return true;
					}
					
					@Override
					public void about(){
						showHelpDialog(CommanderFrame.this);
					}
					
					@Override
					public void preferences(){
						showPrefs(CommanderFrame.this);
					}
					
					@Override
					public void openFile(File f){
						log.fine("open file="+f);
						try{
							pane1.openUrl(Url.getUrl(f));
						}catch(CannotOpenUrlException e){
							log.log(Level.WARNING,"exception",e);
						}
					}
					
					@Override
					public boolean quit() {
					  return true;
					}
					
					@Override
					public void printFile(File f) {
					}

					@Override
					public void reOpenApplication() {
					}

					@Override
					public void openApplication() {
					}});				
				registeredMac=true;
			}
			mac=true;
		}
	}catch(MacApp.CouldntSetupMacException e){
		log.log(Level.WARNING,"error",e);
	}
	JMenu helpMenu=new JMenu("Help");
	getJMenuBar().add(helpMenu);
	helpMenu.add(new AbstractAction("Keyboard shortcuts"){
		ShortcutsDialog sd;
		@Override
		public void actionPerformed(ActionEvent e){
			if(sd==null){
				List<ShortcutsDialog.ShortcutDescriptor> l=new ArrayList<ShortcutsDialog.ShortcutDescriptor>();
				for(Action a:actions){
					l.add(new ShortcutsDialog.ShortcutDescriptor(a));
				}
				sd=new ShortcutsDialog(CommanderFrame.this,l);
				sd.pack();
			}
			sd.setLocationRelativeTo(CommanderFrame.this);
			sd.setVisible(true);
			sd.requestFocus();
		}

	});
	if(!mac){
		helpMenu.addSeparator();
		helpMenu.add(new AbstractAction("about..."){

			@Override
			public void actionPerformed(ActionEvent e){
				showHelpDialog(CommanderFrame.this);
			}});
		fileMenu.addSeparator();
		final AbstractAction prefsAction=new AbstractAction("Preferences..") {
			@Override
			public void actionPerformed(ActionEvent e) {
				showPrefs(CommanderFrame.this);
			}
		};
		setupAction("configure",prefsAction,KeyStroke.getKeyStroke(KeyEvent.VK_BACK_QUOTE, Main.ctrl_mask),"preferences");
		fileMenu.add(prefsAction);
		fileMenu.addSeparator();
		fileMenu.add(new AbstractAction("Exit"){
			public void actionPerformed(ActionEvent e) {
				System.exit(0);
			}});
	}
	
	buttonPanel.setBorder(BorderFactory.createEmptyBorder(GAP, GAP, GAP, GAP));
	buttonPanel.setFloatable(false);
	cp.add(buttonPanel,BorderLayout.NORTH);
	cp.add(bookmarsBar,BorderLayout.WEST);
	bookmarsBar.setBorder(BorderFactory.createEmptyBorder(GAP, GAP, GAP, GAP));
	pane1.getFocus();
	pack();
	log.fine("getfocus="+pane1.getFocus());

	int h=prefs.getInt("frameheight",600);
	int w=prefs.getInt("framewidth",800);
	
	log.finer("restore framesize w="+w+" h="+h);
	if(w<10||h<10){
		log.warning("unsensible framesizes, using defaults w="+w+" h="+h);
		w=800;
		h=600;
	}
	setSize(w,h);
	mainPan.setDividerLocation(0.5);

    addComponentListener(new ComponentAdapter(){
        @Override
		public void componentResized(ComponentEvent e){
            int h=getHeight();
            int w=getWidth();
			log.finer("saving framesize w="+w+" h="+h);
            prefs.putInt("frameheight",h);
            prefs.putInt("framewidth",w);
        }});
    
    GridBagLayout gridbag=new GridBagLayout();
    GridBagConstraints c=new GridBagConstraints();
    JPanel jp1=new JPanel(gridbag);
	Color backColor=new Color(0,0,0,0);
    final TextDisplay td=new TextDisplay(messageFont,Color.black,Color.white);
    jp1.setOpaque(false);
    messageArea=td.getMessageArea();
    messageArea.setWrapStyleWord(false);
    messageArea.setLineWrap(false);
    messageArea.setOpaque(true);
    messageArea.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
    c.weightx=1;
    c.weighty=1;

    jp1.add(td,c);
	glassDialog=new GlassDialog(this,backColor,jp1);
}

private static void showPrefs(CommanderFrame cf){
	PrefsDialog pd=new PrefsDialog(cf);
	pd.setLocationRelativeTo(cf);
	pd.setVisible(true);
}

private Url getDefaultUrl(String paneName){
	Preferences p=Preferences.userNodeForPackage(Main.class);
	String prop=p.get(paneName+".vfile",null);
	if(prop!=null){
		return Url.getUrl(prop);
	}
	return Url.getUrl(new File(System.getProperty("user.home")));
}

// loads in null for the params uses the saved one
public void loadDefaultFiles(Url dir1,Url dir2){
	try{
		pane1.openUrl(dir1!=null?dir1:getDefaultUrl("pane1"));
		pane2.openUrl(dir2!=null?dir2:getDefaultUrl("pane2"));
	}catch(CannotOpenUrlException e){
		log.log(Level.WARNING,"exception",e);
	}
}

private Commandable getCommandable(){
	if(bookmarsBar.hasCommanderFocus()){
		return bookmarsBar;
	}
	return getView();
}

private DirectoryView getView(){
	if(pane1.hasCommanderFocus()){
		return pane1;
	}
	if(pane2.hasCommanderFocus()){
		return pane2;
	}
	DirectoryView dv=(DirectoryView) cf.getMostRecentFocusHolder(pane1,pane2);
	if(dv!=null){
		return dv;
	}
	log.fine("neither pane has the focus, defaulting to pane1");
	return pane1;
}

private void setupActions(){
	((JComponent)getContentPane()).getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
			KeyStroke.getKeyStroke(KeyEvent.VK_TAB,0),"tab");
	((JComponent)getContentPane()).getActionMap().put("tab",moveFocusAction);
	
	InputMap inputMap=mainPan.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
	ActionMap actionMap=mainPan.getActionMap();
	
	inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_B,Main.ctrl_mask),"bookmarks");
	actionMap.put("bookmarks",new AbstractAction(){
		
		@Override
		public void actionPerformed(ActionEvent e){
			cf.giveFocus(bookmarsBar);
		}});
	
	actions=new ArrayList<Action>();
	actions.add(setupAction("fileopen",launchAction,KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0),"Launch"));
	actions.add(setupAction("editcopy",copyAction,KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0),"Copy"));
	actions.add(setupAction("edit_add",duplicateAction,KeyStroke.getKeyStroke(KeyEvent.VK_F5, ActionEvent.SHIFT_MASK),"Duplicate"));
	actions.add(setupAction("filesaveas",moveAction,KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0),"Move"));
	actions.add(setupAction("filesaveas",renameAction,KeyStroke.getKeyStroke(KeyEvent.VK_F6, ActionEvent.SHIFT_MASK),"Rename"));
	actions.add(setupAction("folder_new",mkdirAction,KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0),"Make dir"));
	actions.add(setupAction("editdelete",deleteAction,KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0),"Delete"));
	actions.add(setupAction("window_new",newFrameAction,KeyStroke.getKeyStroke(KeyEvent.VK_N, Main.ctrl_mask),"New window"));
	actions.add(setupAction("reload",refreshAction,KeyStroke.getKeyStroke(KeyEvent.VK_R, Main.ctrl_mask),"Refresh"));
	actions.add(setupAction("back",recall,KeyStroke.getKeyStroke(KeyEvent.VK_P, Main.ctrl_mask),"Open previous directory"));
	actions.add(setupAction(syncAction,KeyStroke.getKeyStroke(KeyEvent.VK_E, Main.ctrl_mask),"Sync left->right"));
	actions.add(setupAction(swapAction,KeyStroke.getKeyStroke(KeyEvent.VK_U, Main.ctrl_mask),"Swap left/right"));
	
	for(Action a:actions){
		inputMap.put((KeyStroke)a.getValue(Action.ACCELERATOR_KEY),a.getValue(Action.ACTION_COMMAND_KEY));
		actionMap.put(a.getValue(Action.ACTION_COMMAND_KEY),a);
	}
	refreshAction.putValue(Action.SHORT_DESCRIPTION,"Refresh view from the file system");
	deleteAction.putValue(Action.SHORT_DESCRIPTION,"Delete selected file(s)");
	mkdirAction.putValue(Action.SHORT_DESCRIPTION,"Create a new directory");
	moveAction.putValue(Action.SHORT_DESCRIPTION,"Move selected file(s) to another directory");
	renameAction.putValue(Action.SHORT_DESCRIPTION,"Rename the selected file");
	duplicateAction.putValue(Action.SHORT_DESCRIPTION,"Duplicate the selected file");
	copyAction.putValue(Action.SHORT_DESCRIPTION,"Copy selected file(s) to another directory");
	launchAction.putValue(Action.SHORT_DESCRIPTION,"Launch selected file in OS default application");
	newFrameAction.putValue(Action.SHORT_DESCRIPTION,"New window");
	recall.putValue(Action.SHORT_DESCRIPTION,"Open previous directory");
	swapAction.putValue(Action.SHORT_DESCRIPTION,"Swap left and right directories");
	syncAction.putValue(Action.SHORT_DESCRIPTION,"Set right directory to same as left directory");
	
	copyAction.putValue(Action.MNEMONIC_KEY,KeyEvent.VK_C);
	duplicateAction.putValue(Action.MNEMONIC_KEY,KeyEvent.VK_D);
	renameAction.putValue(Action.MNEMONIC_KEY,KeyEvent.VK_E);
	moveAction.putValue(Action.MNEMONIC_KEY,KeyEvent.VK_V);
	deleteAction.putValue(Action.MNEMONIC_KEY,KeyEvent.VK_T);
	mkdirAction.putValue(Action.MNEMONIC_KEY,KeyEvent.VK_M);
	refreshAction.putValue(Action.MNEMONIC_KEY,KeyEvent.VK_R);
	launchAction.putValue(Action.MNEMONIC_KEY,KeyEvent.VK_L);
	
	setupButtonPanel();
}

private void setupButtonPanel(){
	buttonPanel.add(createButton(launchAction));
	buttonPanel.add(createButton(copyAction));
	buttonPanel.add(createButton(duplicateAction));
	buttonPanel.add(createButton(renameAction));
	buttonPanel.add(createButton(moveAction));
	buttonPanel.add(createButton(mkdirAction));
	buttonPanel.add(createButton(deleteAction));
	buttonPanel.addSeparator();
	buttonPanel.add(createButton(refreshAction));
}

private void createMenuBar(){
	JMenuBar jmb=new JMenuBar();
	fileMenu.setMnemonic('f');
	fileMenu.add(newFrameAction);
	fileMenu.addSeparator();
	fileMenu.add(launchAction);
	fileMenu.add(copyAction);
	fileMenu.add(duplicateAction);
	fileMenu.add(renameAction);
	fileMenu.add(moveAction);
	fileMenu.add(deleteAction);
	fileMenu.add(mkdirAction);

	jmb.add(fileMenu);

	JMenu view=new JMenu("View");
	view.setMnemonic('v');
	view.add(refreshAction);
	view.add(recall);
	view.add(syncAction);
	view.add(swapAction);
	view.addSeparator();
	String title="Bookmark Current View";
	view.add(new AbstractAction(title){

		@Override
		public void actionPerformed(ActionEvent e){
			Url vf1=pane1.getURL();
			Url vf2=pane2.getURL();
			if(vf1!=null&&vf2!=null){
				log.finer("prompt user for create bookmark vf1="+vf1+" vf2="+vf2);
				String name=(String)JOptionPane.showInputDialog(CommanderFrame.this,
						"enter a name for the bookmark\n",
						title,
						JOptionPane.QUESTION_MESSAGE,
						null,
						null,
						null);
				if(name!=null){
					bookmarsBar.addBookmark(vf1,vf2,name);
				}
			}else{
				JOptionPane.showMessageDialog(CommanderFrame.this,
						"Both panes must have valid directories set",
						title,
						JOptionPane.ERROR_MESSAGE);
			}
		}});
	jmb.add(view);
	
	if("true".equals(System.getProperty("debug"))){
		JMenu debug=new JMenu("debug");
		jmb.add(debug);
		debug.add(new AbstractAction("block input"){

			@Override
			public void actionPerformed(ActionEvent e){
				blockInput("Input blocked\n\n(press ESC to unblock)",new KeyAdapter(){

					@Override
					public void keyPressed(KeyEvent e){
						log.fine("keyTyped="+e);
						if(e.getKeyCode()==KeyEvent.VK_ESCAPE){
							unblockInput();
						}
					}});
			}});
	}
	
	setJMenuBar(jmb);

}

public void blockInput(String text){
	blockInput(text,null);
}

public void blockInput(String text,KeyListener kl){
	this.kl=kl;
	if(kl!=null){
		glassDialog.addKeyListener(kl);
	}
	updateBlockedMessage(text);
	glassDialog.setVisible(true);
	boolean b=glassDialog.requestFocusInWindow();
	
	log.finest("requestFocusInWindow="+b);
	if(!b){
		glassDialog.requestFocus();
	}
}

protected void updateBlockedMessage(String text){
	messageArea.setText(text);
}

private KeyListener kl;

public void unblockInput(){
	if(kl!=null){
		glassDialog.removeKeyListener(kl);
	}
	glassDialog.setVisible(false);
}

private JButton createButton(Action a) {
	JButton jb=new JButton(a);
	jb.setFocusable(false);
	KeyStroke accelerator=(KeyStroke)a.getValue(Action.ACCELERATOR_KEY);
	if(accelerator!=null){
		String acceleratorText=getAcceleratorText(accelerator);
		if(acceleratorText.length()>0){
			jb.setText("<html>"+jb.getText()+"<font color=\"gray\"><small> "+acceleratorText+"</small></font></html>");
		}
	}
	return jb;
}

public static String getAcceleratorText(KeyStroke keyStroke){
	String acceleratorText="";
	final int modifiers=keyStroke.getModifiers();
	if (modifiers>0) {
		log.fine("creatbutton mods="+modifiers+" mac="+MacApp.isMac()+" crtlname="+Main.getCtrlName());
		if(MacApp.isMac()&&((modifiers&Main.ctrl_mask)!=0)){
			acceleratorText=Main.getCtrlName();
		}else{
			acceleratorText=KeyEvent.getKeyModifiersText(modifiers);
		}
		acceleratorText+='+';
	}
	int keyCode=keyStroke.getKeyCode();
	if(keyCode!=0){
		acceleratorText+=KeyEvent.getKeyText(keyCode);
	}else{
		acceleratorText+=keyStroke.getKeyChar();
	}
	return acceleratorText;
}

private Action setupAction(Action copyAction,KeyStroke keystroke,String name){
	return setupAction(null,copyAction,keystroke,name);
}

private Action setupAction(String iconname,Action copyAction,KeyStroke keystroke,String name){
	copyAction.putValue(Action.ACCELERATOR_KEY,keystroke);
	copyAction.putValue(Action.ACTION_COMMAND_KEY,name);
	copyAction.putValue(Action.NAME,name);
	if(iconname!=null){
		copyAction.putValue(Action.SMALL_ICON,ImageProvider.getInstance().getIcon("icons/16/"+iconname+".png"));
	}
	return copyAction;
}

Action copyAction=new AbstractAction("Copy F5"){

	@Override
	public void actionPerformed(ActionEvent e){
		Commandable view=getCommandable();
		if(view!=null){
			view.copy();
		}
	}};

Action duplicateAction=new AbstractAction("Duplicate SHFT+F5"){

	@Override
	public void actionPerformed(ActionEvent e){
		Commandable view=getCommandable();
		if(view!=null){
			view.duplicate();
		}
	}};
	
Action renameAction=new AbstractAction("Rename SHFT+F6"){

	@Override
	public void actionPerformed(ActionEvent e){
		Commandable view=getCommandable();
		if(view!=null){
			view.rename();
		}
	}};
	
Action moveAction=new AbstractAction("Move F6"){

	@Override
	public void actionPerformed(ActionEvent e){
		Commandable view=getCommandable();
		if(view!=null){
			view.move();
		}
	}};

Action deleteAction=new AbstractAction("Delete F8"){

	@Override
	public void actionPerformed(ActionEvent e){
		Commandable view=getCommandable();
		if(view!=null){
			view.delete();
		}
	}};
	
Action mkdirAction=new AbstractAction("Make Dir F7"){

	@Override
	public void actionPerformed(ActionEvent e){
		Commandable view=getCommandable();
		if(view!=null){
			view.mkdir();
		}
	}
};

Action refreshAction=new AbstractAction("Refresh "+Main.getCtrlName()+"+R"){

	@Override
	public void actionPerformed(ActionEvent e){
		DirectoryView view=getView();
		if(view!=null){
			view.refresh();
		}
	}};

Action syncAction=new AbstractAction("Sync "+Main.getCtrlName()+"+E"){

	@Override
	public void actionPerformed(ActionEvent e){
		try{
			Url otherF=pane1.getURL();
			pane2.openUrl(otherF);
		}catch(CannotOpenUrlException e1){
			log.log(Level.WARNING,"exception",e1);
		}
	}};

Action swapAction=new AbstractAction("Swap"){

	@Override
	public void actionPerformed(ActionEvent e){
		DirectoryView view=getView();
		if(view!=null){
			try{
				DirectoryView v2=view==pane1?pane2:pane1;
				Url f1=view.getURL();
				Url f2=v2.getURL();
				view.openUrl(f2);
				v2.openUrl(f1);
			}catch(CannotOpenUrlException e1){
				log.log(Level.WARNING,"exception",e1);
			}
		}
	}};

Action recall=new AbstractAction("open previous dir"){
	
	@Override
	public void actionPerformed(ActionEvent e){
		DirectoryView view=getView();
		if(view!=null){
			try{
				view.showPreviousUrl();
			}catch(CannotOpenUrlException e1){
				log.log(Level.WARNING,"exception",e1);
			}
		}
	}
};

Action launchAction=new AbstractAction("launch"){

	@Override
	public void actionPerformed(ActionEvent e){
		Commandable view=getCommandable();
		if(view!=null){
			view.launch();
		}
	}};

Action moveFocusAction=new AbstractAction("tab"){

	@Override
	public void actionPerformed(ActionEvent e){
		Commandable dv=getCommandable();
		if(dv instanceof BookmarksBar){
			pane1.getFocus();
		}else{
			DirectoryView other=dv==pane1?pane2:pane1;
			other.getFocus();
		}
	}};

private static void showHelpDialog(CommanderFrame cf){
	if(aboutDialog==null){
		aboutDialog=new AboutDialog(cf,"about CommanderBond");
	}
	aboutDialog.setLocationRelativeTo(cf);
	aboutDialog.setVisible(true);
}

Action newFrameAction=new AbstractAction("New Frame"){

	public void actionPerformed(ActionEvent e){
		CommanderFrame cf;
		cf=new CommanderFrame();
		cf.setSize(getSize());
		cf.setLocationByPlatform(true);
		cf.setVisible(true);
		cf.loadDefaultFiles(null, null);
	}};

private FilterDialog fd;

public void setDividerLocation(float v) {
	mainPan.setDividerLocation(v);
}

public FilterDialog getFilterDialog(){
	if(fd==null){
		fd=new FilterDialog(this);
	}
	return fd;
}

public Url getTargetUrl(){
	DirectoryView dv=getView();
	if(dv==pane1){
		return pane2.getURL();
	}
	return pane1.getURL();
}

public TreePlugin getTargetTreePlugin(){
	DirectoryView dv=getView();
	if(dv==pane1){
		return pane2.getTreePlugin();
	}
	return pane1.getTreePlugin();
}

public void setDefaultFocus(){
	cf.giveFocus(pane1);
}

}
