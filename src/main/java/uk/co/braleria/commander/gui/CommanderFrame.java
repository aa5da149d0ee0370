/*
 * Builds one file-manager window: a ViewPanel holding a tree of split views (commandules), placed
 * beside a bookmarks bar, with an optional button toolbar, menus and a status bar. Every action
 * works out its target when it runs. It asks the shared CommanderFocus which view is focused
 * (getCurrentCommandule) and walks the view list with wraparound to find the next one
 * (getNextCommandule). Frame size, the bookmarks divider proportion and the view tree, as compact
 * XML, go into this package's user Preferences node, which all frames share. A static list tracks
 * open frames, and closing the last one ends the JVM.
 */
package uk.co.braleria.commander.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;

import ns.MacApp;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import uk.co.braleria.commander.AppProperties;
import uk.co.braleria.commander.CannotSaveStateException;
import uk.co.braleria.commander.Main;
import uk.co.braleria.commander.bookmarks.BookmarksBar;
import uk.co.braleria.commander.gui.file.DirectoryPanel;
import uk.co.braleria.commander.gui.usercommands.CommandManager;
import uk.co.braleria.commander.gui.util.ActionBuilder;
import uk.co.braleria.commander.gui.util.ActionDispatcher;
import uk.co.braleria.commander.gui.util.GuiUtilities;
import uk.co.braleria.commander.gui.util.WeakListener;
import uk.co.braleria.commander.io.ImageProvider;
import uk.co.braleria.commander.io.SaveTarget;
import uk.co.braleria.commander.prefs.GeneralConfigPanel;
import uk.co.braleria.commander.prefs.PrefsDialog;

public class CommanderFrame extends JFrame implements PreferenceChangeListener {
	private static final Logger log = Logger.getLogger(CommanderFrame.class.getName());
    private static final Preferences prefs = Preferences.userNodeForPackage(CommanderFrame.class);
	/**
	 * Padding in pixels used for the toolbar and bookmarks-bar borders and the frame status
	 * label's right inset.
	 */
	private static final int GAP = 6;
	private JToolBar buttonPanel = new JToolBar();
	/**
	 * Static, so every frame reuses one About dialog; its owner is whichever frame first asked for
	 * it.
	 */
	private static AboutDialog aboutDialog;
	private final JMenu fileMenu = new JMenu("File");
	/**
	 * Static guard so MacApp is registered once per JVM; its callbacks stay bound to the frame
	 * that registered it.
	 */
	private static boolean registeredMac;
	private final CommanderFocus cf;
	private static final int ctrlMask = AppProperties.getInstance().getCtrlMask();
	private final BookmarksBar bookmarsBar;
	private final JSplitPane bookmarksViewSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
	/**
	 * Every constructed frame adds itself here and removes itself in windowClosed; an empty list
	 * triggers System.exit.
	 */
	private static final List<CommanderFrame> commanderFrames = new LinkedList<CommanderFrame>();
	private final StatusManager statusManager;
	/**
	 * Must stay above the Action fields below, because instance initializers run in textual order
	 * and those fields call actionBuilder while the object is being built.
	 */
	private ActionBuilder actionBuilder = ActionBuilder.getInstance();
	private final StatusPanel statusPanel;
	/**
	 * Status bar: the left side shows the StatusManager's shared main text; the right side shows
	 * this frame's own text and then one button per frame action followed by the manager's
	 * actions.
	 */
	private class StatusPanel extends JPanel{
		private final JLabel frameStatusLabel;
		private final JLabel mainStatusLabel;
		private JPanel rightPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		private JPanel leftPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));

		/**
		 * Reads the outer statusManager field, so the frame constructor must assign that field
		 * before creating this panel.
		 */
		public StatusPanel() {
			super(new BorderLayout());
			add(rightPanel,BorderLayout.EAST);
			add(leftPanel);
			frameStatusLabel = new JLabel(" ");
			frameStatusLabel.setHorizontalAlignment(SwingConstants.RIGHT);
			mainStatusLabel = new JLabel(" ");
			mainStatusLabel.setHorizontalAlignment(SwingConstants.LEFT);
			leftPanel.add(mainStatusLabel);
			frameStatusLabel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, GAP));
			setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
			// The listener rebuilds with no frame actions, so a rebuild started by the manager
			// shows only the manager's actions.
			statusManager.addListener(new StatusManager.Listener(){
				@Override public void actionsChanged(List<Action> a) {
					buildRightPanel();
				}
				public void mainStatusTextChanged(String newMainStatusText) {
					setMainStatusText(newMainStatusText);					
				}
			});
			buildRightPanel();
		}
		public void buildRightPanel(Action... frameActions) {
			// Clears and re-adds everything, so repeated calls never pile up duplicate buttons.
			rightPanel.removeAll();
			rightPanel.add(frameStatusLabel);
			List<Action> actions = new ArrayList<Action>(Arrays.asList(frameActions));
			actions.addAll(statusManager.getActions());
			log.fine("adding "+actions.size()+" statusactions");
			for (Action a:actions){
				JButton jb = new JButton(a);
				rightPanel.add(jb);
				Object actionName = a.getValue(Action.NAME);
				// Actions with no name (icon-only) get a fixed 20x20 button so they stay small and
				// square.
				if (actionName==null||((String)actionName).length()==0) jb.setPreferredSize(new Dimension(20,20));
				jb.setFocusable(false);
			}
			// Needed after removeAll/add so the layout picks up the new buttons.
			validate();
		}
		public void setMainStatusText(String statusText) {
			if (statusText!=null && statusText.length()>0) {
				mainStatusLabel.setText(statusText);
			} else {
				// A single space rather than empty text keeps the label's text height, so the
				// status bar does not collapse when cleared.
				mainStatusLabel.setText(" ");						
			}
		}
		public void setFrameStatusText(String statusText,Action... frameAction) {
			if (statusText!=null && statusText.length()>0) {
				frameStatusLabel.setText(statusText);
			} else {
				frameStatusLabel.setText(" ");						
			}
			buildRightPanel(frameAction);
		}		
	}
	/**
	 * Shows or hides the toolbar when the showCommanderButtons preference changes. The value is
	 * read on the preferences event thread, but the container is changed on the Swing event thread
	 * through invokeLater.
	 */
	@Override public void preferenceChange(PreferenceChangeEvent evt) {
		if (GeneralConfigPanel.showCommanderButtonsPref.isThisPref(evt)) {
			log.fine("received prefchagned evt="+evt);
			final boolean show = GeneralConfigPanel.showCommanderButtonsPref.getValue();
			SwingUtilities.invokeLater(new Runnable(){
				@Override public void run() {
					if (show){
						getContentPane().add(buttonPanel,BorderLayout.NORTH);
					} else {
						getContentPane().remove(buttonPanel);						
					}
					validate();
				}				
			});
		}
	}
	/**
	 * Order matters here: field initializers (actions, glassPanel) have already run, statusManager
	 * must be set before StatusPanel is built, and viewsPanel must exist before the opener and
	 * menus use it.
	 */
	public CommanderFrame(final StatusManager statusManager) throws HeadlessException {
		super("CommanderBond");
		this.statusManager=statusManager;
		super.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		setIconImage(ImageProvider.getInstance().getImage("icons/16/file-manager.png"));
		setGlassPane(glassPanel);
		cf = new CommanderFocus();
		// A resize weight of 0 gives all extra width to the right-hand views, so the bookmarks bar
		// keeps its width when the frame grows.
		setupSplitPane(bookmarksViewSplitPane,0f);
		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());
		// The frame starts with two directory views side by side, both sharing this frame's focus
		// tracker.
		viewsPanel = new ViewPanel(this,new DirectoryPanel(this,cf));
		viewsPanel.split(new DirectoryPanel(this,cf), JSplitPane.HORIZONTAL_SPLIT);
		setupActions();
		// Lets the bookmarks bar replace views in this frame or open a new frame from a saved view
		// tree.
		BookmarksBar.Opener opener=new BookmarksBar.Opener(){
			// Swaps a view in place inside whichever ViewPanel currently owns it; the call does
			// nothing if no owner is found.
			private void setCommandule(Commandule oldCommandule,Commandule newCommandule){
				ViewPanel vp = viewsPanel.findOwner(oldCommandule);
				if (vp!=null){
					vp.setCommandule(newCommandule);
				}
			}
			private void setDirPanel(Commandule c,File f){
				if (c!=null){
					DirectoryPanel newCommandule = new DirectoryPanel(CommanderFrame.this, cf);
					setCommandule(c, newCommandule);
					newCommandule.openFile(f);
				}
			}
			// The first file goes to the focused view and the second to the next view; any further
			// files are ignored. next is computed before the replacement, because once c is
			// swapped out it is no longer in the list and getNextCommandule would return null.
			public void open(List<File> files) {
				if (!files.isEmpty()){
					Commandule c = getView();
					Commandule next = getNextCommandule(c, true);
					if (c!=null){
						setDirPanel(c, files.get(0));
					}
					if (files.size()>1){
						c = next;	
						if (c!=null){
							setDirPanel(c, files.get(1));
						}
					}
				}	
			}
			@Override
			public void restoreFrameViews(String title,Element viewElement,boolean newFrame) {
				// Without newFrame the whole view tree of this frame is replaced; otherwise a
				// fresh frame (the local cf shadows the focus field) gets the tree, focus and the
				// bookmark's title.
				if (!newFrame){
					viewsPanel.restoreState(viewElement);
				} else {
					CommanderFrame cf = createNewFrame();
					cf.viewsPanel.restoreState(viewElement);
					cf.getFirstCommandule().getFocus();
					cf.setWindowTitle(title);
				}
			}
			// Replaces only the focused view, with a commandule built from the bookmark's "view"
			// child element.
			public void restoreSingleView(Element viewStateElement) {
				Commandule c = getView();
				if (c!=null){										
					Element viewElement = viewStateElement.getChild("view");
					Commandule newCommandule = ViewPanel.getCommandule(CommanderFrame.this, viewElement);
					setCommandule(c, newCommandule);
				}
			}
		};
		bookmarsBar = new BookmarksBar(opener,cf);
		createMenuBar();
		JMenu helpMenu = new JMenu("Help");
		getJMenuBar().add(helpMenu);
		helpMenu.add(new AbstractAction("Keyboard shortcuts"){
			// Built on first use and then cached, so the list holds the accelerators present when
			// the dialog was first opened.
			ShortcutsDialog sd;
			@Override public void actionPerformed(ActionEvent e) {
				if (sd==null){
					List<ShortcutsDialog.ShortcutDescriptor> l = new ArrayList<ShortcutsDialog.ShortcutDescriptor>();
					List<Action> actions = new ArrayList<Action>(commanderActions);
					actions.addAll(Arrays.asList(newFrameAction, editWindowTitleAction, recall, syncAction, swapAction, unsplitCurr, unsplitAll, splitH, splitV, closeCurr));
					for (Action a:actions){
						// Only actions that have a keyboard accelerator appear in the shortcuts
						// list.
						if (a.getValue(Action.ACCELERATOR_KEY)!=null) l.add(new ShortcutsDialog.ShortcutDescriptor(a));
					}
					sd = new ShortcutsDialog(CommanderFrame.this,l);
					sd.pack();
				}
				sd.setLocationRelativeTo(CommanderFrame.this);
				sd.setVisible(true);
				sd.requestFocus();
			}						
		});
		// Must come after createMenuBar, since on non-Mac systems it appends About, Preferences
		// and Exit to menus that createMenuBar created.
		setupMac(helpMenu);
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(GAP, GAP, GAP, GAP));
		buttonPanel.setFloatable(false);
		// The toolbar is only attached here if the preference is on; later changes go through
		// preferenceChange.
		if (GeneralConfigPanel.showCommanderButtonsPref.getValue()) contentPane.add(buttonPanel,BorderLayout.NORTH);
		bookmarksViewSplitPane.setOneTouchExpandable(true);
		contentPane.add(bookmarksViewSplitPane);		
		// JSplitPane fills its left slot first, so the bookmarks bar is on the left and the views
		// panel, added next, is on the right.
		bookmarksViewSplitPane.add(bookmarsBar);
		JPanel commandulesPanel = new JPanel(new BorderLayout(2,2));
		commandulesPanel.add(viewsPanel);
		statusPanel = new StatusPanel();		
		commandulesPanel.add(statusPanel,BorderLayout.SOUTH);
		bookmarksViewSplitPane.add(commandulesPanel);
		bookmarsBar.setBorder(BorderFactory.createEmptyBorder(GAP, GAP, GAP, GAP));
		// pack lays out the components; the stored size set just below then overrides the packed
		// size.
		pack();
		log.fine("getfocus="+getFirstCommandule().getFocus());
		int h = prefs.getInt("frameheight",600);
		int w = prefs.getInt("framewidth",800);
		log.finer("restore framesize w="+w+" h="+h);
		// Guards against a corrupt or tiny stored size: for example a stored 0x0 gives w=0, h=0,
		// both under 10, so 800x600 is used.
		if (w<10||h<10){
			log.warning("unsensible framesizes, using defaults w="+w+" h="+h);
			w = 800;
			h = 600;			
		}
		setSize(w,h);
		// Every resize writes to the shared node, so the size of whichever frame was resized last
		// is what new frames start with.
		addComponentListener(new ComponentAdapter(){
			@Override public void componentResized(ComponentEvent e) {
				int h = getHeight();
				int w = getWidth();
				log.finer("saving framesize w="+w+" h="+h);
				prefs.putInt("frameheight", h);
				prefs.putInt("framewidth", w);
			}			
		});		
		commanderFrames.add(this);
		addWindowListener(new WindowAdapter(){
			// Fires because of DISPOSE_ON_CLOSE. The view state is saved before removal, so with
			// several frames the last one closed is the layout loadDefaultView restores.
			@Override public void windowClosed(WindowEvent e) {
				log.fine("windowClosed, saving state to prefs");
				CommanderFrame.this.saveCurrentState();
				commanderFrames.remove(CommanderFrame.this);
				if (commanderFrames.isEmpty()){
					log.info("0 commanderframes left, forcing system exit");
					System.exit(0);
				}
			}			
		});
	    Preferences viewPrefs = GeneralConfigPanel.showCommanderButtonsPref.getPrefs();
		// The proxy, not the frame itself, is registered with the preferences node; onNullObserver
		// unregisters that same proxy.
		WeakListener wl=new WeakListener(this,PreferenceChangeListener.class){
			public Object onNullObserver() {
				viewPrefs.removePreferenceChangeListener((PreferenceChangeListener)getProxy());			
				return null;
			}			
		};
	    viewPrefs.addPreferenceChangeListener((PreferenceChangeListener)wl.getProxy());
	}
	/**
	 * On a Mac, About, Preferences, open-file and quit are routed through MacApp; elsewhere the
	 * same entries are added to the Help and File menus.
	 */
	private void setupMac(JMenu helpMenu) {
		if (MacApp.isMac()){
			try {
				if (!registeredMac){
					log.info("is mac! registering application");
					new MacApp(new MacApp.MacImplementation(){
						public boolean hasPrefsDialog() {
							return true;
						}
						public void about() {
							showHelpDialog(CommanderFrame.this);
						}

						public void preferences() {
							showPrefs(CommanderFrame.this);
						}
						
						public void openFile(File f) {
							log.fine("open file="+f);
							try{
								CommanderFrame.this.openFile(f, getFirstCommandule());
							} catch (Exception e){
								log.log(Level.WARNING, "exception",e);
							}
						}
						
						// Saves only the registering frame's view state, then returning true lets
						// the quit go ahead.
						public boolean quit() {
							CommanderFrame.this.saveCurrentState();							
							return true;
						}
						public void printFile(File f) {
						}
						public void reOpenApplication() {
						}
						public void openApplication() {
						}						
					});				
					registeredMac=true;
				}
			} catch (MacApp.CouldntSetupMacException e) {
				log.log(Level.WARNING, "error",e);
			}
		} else {
			helpMenu.addSeparator();
			helpMenu.add(new AbstractAction("about..."){
				public void actionPerformed(ActionEvent e) {
						showHelpDialog(CommanderFrame.this);
				}
			});
			fileMenu.addSeparator();
			AbstractAction prefsAction = new AbstractAction("Preferences.."){
				public void actionPerformed(ActionEvent e) {
					showPrefs(CommanderFrame.this);
			}};
			// Binds Ctrl (or the platform's ctrl mask) plus comma and the configure icon;
			// prefsAction itself is what is added to the menu.
			actionBuilder.init(prefsAction).keyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_COMMA,ctrlMask)).name("preferences").
				icon(getIcon("configure")).get();
			fileMenu.add(prefsAction);
			fileMenu.addSeparator();
			fileMenu.add(new AbstractAction("Exit"){
				public void actionPerformed(ActionEvent e) {
					// Only this frame's state is saved; System.exit does not close the other
					// frames, so their windowClosed handlers do not run.
					CommanderFrame.this.saveCurrentState();
					System.exit(0);					
				}				
			});
		}			
	}	
    /**
     * Writes the view tree as compact XML under "viewstate". flush forces it to the backing store,
     * and failures are only logged or printed, so closing and quitting always go on.
     */
    private void saveCurrentState() {
		try {
			Element el = viewsPanel.saveState();
			Document d = new Document(el);
			XMLOutputter xmlo = new XMLOutputter(Format.getCompactFormat());
			String xmlString = xmlo.outputString(d);
			log.fine("state="+xmlString);
			prefs.put("viewstate", xmlString);
			try {
				prefs.flush();
			} catch (BackingStoreException e) {
				log.log(Level.WARNING, "exception",e);
			}
			log.fine("saved state.");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public CommanderFocus getCommanderFocus() {
		return cf;
	}
	private static void showPrefs(CommanderFrame cf) {
		PrefsDialog pd = new PrefsDialog(cf);
		pd.setLocationRelativeTo(cf);
		pd.setVisible(true);
	}

	/**
	 * Only DirectoryPanel views can open a file; for any other view or a null view it returns
	 * false and nothing happens.
	 */
	private boolean openFile(File f, Commandule c) {
		if (c instanceof DirectoryPanel){
			DirectoryPanel dp = (DirectoryPanel)c;
			dp.openFile(f);
			return true;
		} else {
			return false;
		}		
	}
	/**
	 * Gives each existing directory the next view in list order. For example [/a, /missing, /b]
	 * puts /a in view 0 and /b in view 1, and /missing uses no view. Once the views run out, the
	 * remaining files are dropped.
	 */
	public void openFiles(File...dirs) {
		int commandule = 0;
		for (File f:dirs){
			if (f.exists() && f.isDirectory()){
				Commandule c = getCommandule(commandule);
				if (c==null){
					log.info("no more commandules, ignoring further files to open..");
					return;
				}
				openFile(f, c);				
				commandule++;
			} else {
				log.warning("ignoring openfile="+f+" because doesn't exist or not a dir");
			}
		}
	}
    public void loadDefaultView(boolean restorePrefsView) {
    	File homeDir = new File(System.getProperty("user.home"));
    	String prefsState;
    	// An empty string is the default when nothing is stored, so the stored XML is parsed only
    	// when it exists and restoring was asked for.
    	if (restorePrefsView && (prefsState=prefs.get("viewstate","")).length()>0){
   			try{
    			SAXBuilder db = new SAXBuilder();
				Document d = db.build(new StringReader(prefsState));
    			viewsPanel.restoreState(d.getRootElement());
    			return;
			} catch (JDOMException e) {
			    log.log(Level.WARNING, "exception",e);
   			} catch (IOException e) {
   				log.log(Level.WARNING, "exception",e);
   			}
   			// A parse failure falls through to the home-directory default rather than leaving the
   			// views empty.
   			log.info("failed to restore state, defaulting to homedirs");
   		}
   		openFile(homeDir,getFirstCommandule());
   		// If there is only one view, getCommandule(1) is null and openFile simply returns false.
   		openFile(homeDir,getCommandule(1));
    }
	/**
	 * Resolution order: the currently focused view, then the most recent focus holder among all
	 * views, then the first view.
	 */
	private Commandule getView() {
		Commandule c = getCurrentCommandule();
		if (c==null){
			List<Commandule> allCommandules = getAllCommandules();
			c = (Commandule)cf.getMostRecentFocusHolder(allCommandules.toArray());
			if (c==null){
				log.fine("neither pane has the focus, defaulting to pane1");
				c = getFirstCommandule();							
			}
		}
		return c;
	}
	private Commandule getFirstCommandule(){
		return getCommandule(0);
	}
	private Commandule getCommandule(int i) {
		List<Commandule> allCommandules = getAllCommandules();
		// Out-of-range indexes, negative ones included, give null rather than throwing.
		return i>=0&&i<allCommandules.size()?allCommandules.get(i):null;
	}
	private void setupActions() {
		JComponent contentPane = (JComponent) getContentPane();
	    // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT means these keys fire whenever focus is anywhere
	    // inside the frame's content.
	    InputMap contentPaneInputMap = contentPane.getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT );
	    ActionMap contentPaneActionMap = contentPane.getActionMap();		
		contentPaneInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB,0),"tab");
		contentPaneActionMap.put("tab", new AbstractAction(){
			public void actionPerformed(ActionEvent e) {
				moveFocus(true);
			}			
		});
		contentPaneInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB,KeyEvent.SHIFT_MASK),"shifttab");
		contentPaneActionMap.put("shifttab", new AbstractAction(){
			public void actionPerformed(ActionEvent e) {
				moveFocus(false);				
			}			
		});
		contentPaneInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_B, ctrlMask), "bookmarks");
		contentPaneActionMap.put("bookmarks", new AbstractAction() {
			@Override public void actionPerformed(ActionEvent e) {
				bookmarsBar.requestFocus();
			}			
		});	
		setupButtonPanel();
	}
	/**
	 * Tries views in turn until one accepts focus, skipping views whose getFocus returns false.
	 * For example, with views [A,B,C], A focused and B refusing, it tries B and then moves focus
	 * to C. It does nothing if no view is focused.
	 */
	private void moveFocus(boolean directionForward) {
		if (log.isLoggable(Level.FINER)) log.finer("moveFocus fwd="+directionForward);
		Commandule current, next;
		current = getCurrentCommandule();
		// walk the views until one accepts the focus
		while (current!=null){
			next = getNextCommandule(current,directionForward);
			if (log.isLoggable(Level.FINER)) log.finer("next="+next+" curr="+current);
			// Only happens when a single view exists, since the wraparound then returns the same
			// view.
			if (next==current){
				break;
			} else if (next==null) {
				log.fine("no focusable next commandule! ignoring tab");
				break;
			} else {
				boolean gotFocus = next.getFocus();
				if (gotFocus){
					break;
				} else {
					current = next;
				}
			}
		}
	}
	/**
	 * An instance initializer, so these actions exist before setupActions and createMenuBar use
	 * them; the source resolves the target view each time an action runs.
	 */
	final List<Action> commanderActions = ActionDispatcher.getInstance().createCommanderActions(new ActionDispatcher.CommanduleSource() {
		public Commandule getCommandule() {
			return getView();
		}
	});
	private void setupButtonPanel() {
		for (Action a : commanderActions){
			buttonPanel.add(createButton(a));
		}
		buttonPanel.addSeparator();		
	}	
	private void createMenuBar(){
		JMenuBar jmb = new JMenuBar();
		fileMenu.setMnemonic('f');
		fileMenu.add(newFrameAction);
		fileMenu.add(editWindowTitleAction);
		fileMenu.addSeparator();
		for (Action a : commanderActions){
			fileMenu.add(a);
		}
		jmb.add(fileMenu);
		JMenu usercommands = new JMenu("Commands");
		jmb.add(usercommands);
		// Runs a user command in the view found by getView, so it works even when focus is in a
		// menu.
		usercommands.add(actionBuilder.init(new AbstractAction(){
			public void actionPerformed(ActionEvent e) {
				Commandule c = getView();
				if (c!=null){
					c.usercommand();
				}
			}			
		}).name("Run..").get());
		usercommands.addSeparator();
		usercommands.add(actionBuilder.init(new AbstractAction(){
			public void actionPerformed(ActionEvent e) {
				CommandManager.getInstance().showEditor(CommanderFrame.this);
			}			
		}).name("Configure..").get());		
		final JMenu view = new JMenu("View");
		view.setMnemonic('v');
		view.add(recall);
		view.addSeparator();
		view.add(syncAction);
		view.add(swapAction);
		view.addSeparator();
		view.add(unsplitCurr);
		view.add(unsplitAll);
		view.add(splitH);
		view.add(splitV);
		view.add(closeCurr);
		view.add(new AbstractAction("Reset to default view",ImageProvider.getInstance().getIcon("icons/16/view_left_right.png")){
			public void actionPerformed(ActionEvent e) {
				Object[] possibleValues = { "Reset", "Cancel" };
				int selectedValue = JOptionPane.showOptionDialog(CommanderFrame.this,"Are you sure you want to remove all splits and go back to the default (twin) view?","Reset to default view", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,null, possibleValues, possibleValues[0]);
				// 0 is the index of "Reset" in possibleValues; Cancel gives 1 and closing the
				// dialog gives -1.
				if (0==selectedValue){
					Commandule first = getFirstCommandule();
					Commandule second = getCommandule(1);
					// Removes every split while keeping the first view, then restores a
					// side-by-side pair, reusing the old second view if there was one.
					viewsPanel.unsplit(first);
					if (second!=null){
						viewsPanel.split(second, JSplitPane.HORIZONTAL_SPLIT);
					} else viewsPanel.split(JSplitPane.HORIZONTAL_SPLIT);
					first.getFocus();
				}
			}			
		});		
		view.addSeparator();
		String title = "Bookmark Current View";
		view.add(new AbstractAction(title,ImageProvider.getInstance().getIcon("icons/16/bookmark.png")){
			public void actionPerformed(ActionEvent e) {
				bookmarkCurrentView();
			}			
		});
		jmb.add(view);
		// The debug menu only appears when the JVM is started with the system property debug=true.
		if ("true".equals(System.getProperty("debug"))){
			JMenu debug = new JMenu("debug");
			jmb.add(debug);
			debug.add(new AbstractAction("block input"){
				@Override public void actionPerformed(ActionEvent e) {
					blockInput("Input blocked\n\n(press ESC to unblock)",new KeyAdapter(){
						@Override public void keyPressed(KeyEvent e) {
							log.fine("keyTyped="+e);							
							if (e.getKeyCode()==KeyEvent.VK_ESCAPE){
								unblockInput();								
							}
						}						
					});				
				}				
			});
		}
		setJMenuBar(jmb);
	}
	private void bookmarkCurrentView() {
		String name = (String)JOptionPane.showInputDialog(this, "enter a name for the bookmark\n", "Bookmark Current View", JOptionPane.QUESTION_MESSAGE, null, null, null);
		// Null means the dialog was cancelled; an empty name is still bookmarked.
		if (name!=null){
			Element el = viewsPanel.saveState();
			bookmarsBar.addBookmark(el,name,null,-1);			
		}
	}
	/**
	 * Declared down here but initialized with the other fields before the constructor body runs,
	 * so setGlassPane already gets it.
	 */
	private final GlassPanel glassPanel = new GlassPanel(); 
	public void blockInput(String text) {
		blockInput(text,null);
	}
	/**
	 * Covers the frame with the glass pane to swallow input. A null kl leaves glassPanel's key
	 * listener untouched here.
	 */
	public void blockInput(String text,KeyListener kl) {
		if (kl!=null) glassPanel.setKeyListener(kl);
		updateBlockedMessage(text);
		glassPanel.setVisible(true);
		glassPanel.repaint();
		boolean b = glassPanel.requestFocusInWindow();
		log.finest("requestFocusInWindow="+b);
		// requestFocusInWindow can fail, for example when the window is not active, so
		// requestFocus is tried as a fallback.
		if (!b) glassPanel.requestFocus();
	}
	public void updateBlockedMessage(String text) {
		glassPanel.setMessage(text);
	}
	public void unblockInput() {
		glassPanel.setVisible(false);		
	}	
	/**
	 * Toolbar buttons never take focus, so clicking one leaves keyboard focus in the current view.
	 */
	private JButton createButton(Action a) {
		JButton jb = new JButton(a);
		jb.setFocusable(false);
		KeyStroke accelerator = (KeyStroke) a.getValue(Action.ACCELERATOR_KEY);
		if (accelerator!=null){
			String acceleratorText = getAcceleratorText(accelerator);
			// Appends the shortcut in small gray text, for example "Back" with Alt+Left becomes
			// "Back" followed by a gray "Alt+Left".
			if (acceleratorText.length()>0) jb.setText("<html>"+jb.getText()+"<font color=\"gray\"><small> "+acceleratorText+"</small></font></html>");
		}
		return jb;
	}
	public static String getAcceleratorText(KeyStroke keyStroke) {
		String acceleratorText="";
		int modifiers = keyStroke.getModifiers();
		if (modifiers>0){
			log.fine("creatbutton mods="+modifiers+" mac="+MacApp.isMac()+" crtlname="+Main.getCtrlName());
			// On a Mac with the ctrl mask set, only Main.getCtrlName() is shown, so other
			// modifiers in the same stroke do not appear; elsewhere the modifiers come from
			// KeyEvent, for example "Ctrl+Alt".
			if (MacApp.isMac() && (modifiers&(ctrlMask))!=0){
				acceleratorText=Main.getCtrlName();
			} else {
				acceleratorText=KeyEvent.getKeyModifiersText(modifiers);								
			}
			acceleratorText+='+';
		}
		int keyCode = keyStroke.getKeyCode();
		// Strokes made from a typed character have no key code, so the character itself is shown
		// instead.
		if (keyCode!=KeyEvent.VK_UNDEFINED){
			acceleratorText+=KeyEvent.getKeyText(keyCode);
		} else {
			acceleratorText+=keyStroke.getKeyChar();							
		}
		return acceleratorText;
	}
	private ImageIcon getIcon(String iconname) {
		return ImageProvider.getInstance().getIcon("icons/16/"+iconname+".png");
	}
	Action syncAction = actionBuilder.init(new AbstractAction("Sync "+Main.getCtrlName()+"+E"){
		public void actionPerformed(ActionEvent e) {
			try {
				Commandule currentCommandule = getCurrentCommandule();
				Commandule target;
				// Copies the focused view's saved state string into the next view; nothing happens
				// if either view is missing or the saved state is null.
				if (currentCommandule!=null&&(target=getNextCommandule())!=null) {					
					String otherF = currentCommandule.saveState();
					if (otherF!=null){
						target.restoreState(otherF);
					}				
				}
			} catch (CannotSaveStateException e1) {
				log.fine("cannot save state");
				JOptionPane.showMessageDialog(CommanderFrame.this, "At least one of the views cannot save its state", "Swap views", JOptionPane.OK_OPTION);
			} catch (CannotRestoreSavedStateException e1) {
				log.fine("couldn't sync: "+e1.getMessage());
				JOptionPane.showMessageDialog(CommanderFrame.this, "The target view cannot display this view's data", "Sync views", JOptionPane.OK_OPTION);
			}
		}
	}).tooltip("Set next view to same as current").keyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_E, ctrlMask)).name("Sync current->next").get();
	Action swapAction = actionBuilder.init(new AbstractAction("Swap"){
		public void actionPerformed(ActionEvent e) {
			Commandule currentCommandule = getCurrentCommandule();
			Commandule target = getNextCommandule();
			try {
				if (currentCommandule!=null&&target!=null) {				
					// Both states are saved before either restore, so restoring the target cannot
					// overwrite the state the current view still needs.
					String url1 = currentCommandule.saveState();
					String url2 = target.saveState();
					target.restoreState(url1);
					currentCommandule.restoreState(url2);
				}
			} catch (CannotSaveStateException e1) {
				log.fine("cannot save state");
				JOptionPane.showMessageDialog(CommanderFrame.this, "At least one of the views cannot save its state", "Swap views", JOptionPane.OK_OPTION);
			} catch (CannotRestoreSavedStateException e1) {
				log.fine("couldn't sync: "+e1.getMessage());
				JOptionPane.showMessageDialog(CommanderFrame.this, "The views cannot display each others' data", "Swap views", JOptionPane.OK_OPTION);
			}
		}
	}).tooltip("Swap current and next views' positions").keyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_U, ctrlMask)).name("Swap current/next").get();
	Action recall = actionBuilder.init(new AbstractAction("open previous dir"){
		public void actionPerformed(ActionEvent e) {
			Commandule directoryPanel = getCurrentCommandule();
			if (directoryPanel!=null) {
				try {
					// A failed restore is only logged; the view keeps its current state.
					directoryPanel.restorePreviousState();
				} catch (CannotRestoreSavedStateException e1) {
					log.log(Level.WARNING, "exception",e1);
				}
			}
		}		
	}).keyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT,InputEvent.ALT_DOWN_MASK)).name("Back").icon(getIcon("back")).tooltip("Restore previous view").get();
	Action moveFocusAction = new AbstractAction("tab"){
		public void actionPerformed(ActionEvent e) {
			Commandule c = getNextCommandule();
			if (c!=null){
				c.getFocus();
			}
		}
	};
	/**
	 * unsplit only acts when the focused view's owner has a parent panel; a view at the top level
	 * is left as is. Focus is then requested on the same view again.
	 */
	Action unsplitCurr = actionBuilder.init(new AbstractAction(){
		public void actionPerformed(ActionEvent e) {
			Commandule c = getCurrentCommandule();
			unsplit(c);
			if (c!=null) c.getFocus();
		}
		}).keyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_0, ctrlMask)).name("Unsplit current").icon(getIcon("view_right")).tooltip("Unsplit current view").get();
	/**
	 * Asks the parent of the view's owning panel to collapse that split around preserve; any null
	 * along the chain makes this do nothing.
	 */
	private void unsplit(Commandule preserve) {
		if (preserve!=null){
			ViewPanel th = viewsPanel.findOwner(preserve);
			if (th!=null){
				ViewPanel parentViewPanel = th.getParentViewPanel();
				if (parentViewPanel!=null){
					parentViewPanel.unsplit(preserve);
				}
			}
		}		
	}
	Action closeCurr = actionBuilder.init(new AbstractAction(){
		public void actionPerformed(ActionEvent e) {
			Commandule c = getCurrentCommandule();
			if (c!=null){
				ViewPanel th = viewsPanel.findOwner(c);
				if (th!=null) th.close();
			}
		}
	}).keyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_W, ctrlMask)).name("Close current").icon(getIcon("editdelete")).tooltip("Close the current view").get();								
	Action unsplitAll = actionBuilder.init(new AbstractAction(){
		public void actionPerformed(ActionEvent e) {
			Commandule currentCommandule = getCurrentCommandule();
			// Unlike unsplitCurr this works on the top-level panel, keeping only the focused view;
			// a null view is passed through unchanged.
			viewsPanel.unsplit(currentCommandule);	
			if (currentCommandule!=null) currentCommandule.getFocus();
		}
	}).keyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_1, ctrlMask)).name("Unsplit all").icon(getIcon("view_remove")).tooltip("Unsplit all views").get();																
	/**
	 * VERTICAL_SPLIT stacks the halves top and bottom, which is what the menu calls a horizontal
	 * split; splitV below is the reverse.
	 */
	Action splitH = actionBuilder.init(new AbstractAction(){
		public void actionPerformed(ActionEvent e) {
			split(JSplitPane.VERTICAL_SPLIT);
		}
	}).keyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_2, ctrlMask)).name("Split current horizontally").icon(getIcon("view_top_bottom")).tooltip("Split current view horizontally").get();
	Action splitV = actionBuilder.init(new AbstractAction(){
		public void actionPerformed(ActionEvent e) {
			split(JSplitPane.HORIZONTAL_SPLIT);
		}
	}).keyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_3, ctrlMask)).name("Split current vertically").icon(getIcon("view_left_right")).tooltip("Split current view vertically").get();					
	private void split(int orientation) {
		Commandule c = getCurrentCommandule();
		if (c!=null){
			ViewPanel th = viewsPanel.findOwner(c);
			if (th!=null) th.split(orientation);
		}
	}
	/**
	 * Static so the single cached dialog is shared; later frames reuse it with its first owner,
	 * only moved relative to the caller.
	 */
	private static void showHelpDialog(CommanderFrame cf) {
		if (aboutDialog==null){
			aboutDialog = new AboutDialog(cf, "about CommanderBond");
		}
		aboutDialog.setLocationRelativeTo(cf);
		aboutDialog.setVisible(true);
	}

	Action newFrameAction = actionBuilder.init(new AbstractAction("New Window"){
			public void actionPerformed(ActionEvent e) {
				CommanderFrame cf=createNewFrame();
				// false means new windows always start at the home directories rather than the
				// saved layout.
				cf.loadDefaultView(false);
				cf.getFirstCommandule().getFocus();
			}
	}).tooltip("New window").keyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_N, ctrlMask)).icon(getIcon("window_new")).get();
	Action editWindowTitleAction = actionBuilder.init(new AbstractAction("Edit Window Title"){
		public void actionPerformed(ActionEvent e) {
				String title = JOptionPane.showInputDialog(CommanderFrame.this, "New window title");
				if (title!=null) setWindowTitle(title);
		}
	}).tooltip("Change the title of this window").keyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_T, ctrlMask|InputEvent.ALT_MASK)).get();
	private final ViewPanel viewsPanel;
	private void setWindowTitle(String title) {
		if (title!=null){
			setTitle(title+" - CommanderBond");
		} else {
			setTitle("CommanderBond");
		}
	}
	/**
	 * The frame is shown before initDividerLocations because JSplitPane.setDividerLocation(double)
	 * has no effect until the pane is realized and has a size.
	 */
	private CommanderFrame createNewFrame() {
		CommanderFrame cf = new CommanderFrame(statusManager);
		cf.setSize(getSize());			
		cf.setLocationByPlatform(true);
		cf.setVisible(true);
		cf.initDividerLocations();
		return cf;
	}
	/**
	 * Restores the bookmarks divider as a proportion (default 0.2) and then saves the proportion
	 * on every move. Each call adds another listener, so it should run once per frame.
	 */
	public void initDividerLocations() {
		double divloc = prefs.getFloat("mainpan.dividerloc", 0.2f);
		log.fine("initing bookmarksViewSplitPane divloc="+divloc);
		bookmarksViewSplitPane.setDividerLocation(divloc);
		bookmarksViewSplitPane.validate();
		bookmarksViewSplitPane.addPropertyChangeListener("dividerLocation",new PropertyChangeListener(){
			@Override public void propertyChange(PropertyChangeEvent evt) {
				log.finer("name="+evt.getPropertyName()+" newval="+evt.getNewValue());
				float f = getDividerLocation(bookmarksViewSplitPane);
				log.finer("bookmarksViewSplitPane divLocPc="+f);
				prefs.putFloat("mainpan.dividerloc", f);
			}			
		});				
	}
	/**
	 * Returns the divider position as a fraction of the usable width, rounded to two places. For
	 * example width 1006 with a 6-pixel divider gives 1000, and location 200 gives 0.20. A pane no
	 * wider than its divider makes the BigDecimal division throw ArithmeticException.
	 */
	public float getDividerLocation(JSplitPane jsp) {
		int width = jsp.getWidth();
		width-=jsp.getDividerSize();
		BigDecimal divl = new BigDecimal(jsp.getDividerLocation());
		BigDecimal locpc = divl.divide(new BigDecimal(width),2,RoundingMode.HALF_DOWN);
		return locpc.floatValue();
	}
	public SaveTarget getSaveTarget() {
		// The next view after the focused one, or null when no view has focus.
		return getNextCommandule();
	}	
	public void setDefaultFocus() {
		getFirstCommandule().getFocus();		
	}	
	private List<Commandule> getAllCommandules() {
		return  viewsPanel.getCommandules();
	}
	public void addTabule(Commandule addTo, Commandule newCommandule,int splitOrientation) {
		ViewPanel th = viewsPanel.findOwner(addTo);
		th.split(newCommandule,splitOrientation);		
	}	
	// wraps around at either end of the list
	private Commandule getNextCommandule(Commandule current, boolean directionForward, List<Commandule> allCommandules) {
		// Views are compared by identity; a view that is not in the list gives null. For example
		// with [A,B,C], forward from C gives A and backward from A gives C.
		ListIterator<Commandule> iterator = directionForward?allCommandules.listIterator():allCommandules.listIterator(allCommandules.size());
		while (directionForward?iterator.hasNext():iterator.hasPrevious()){
			Commandule c = directionForward?iterator.next():iterator.previous();
			if (current==c){
				if (directionForward?iterator.hasNext():iterator.hasPrevious()) return directionForward?iterator.next():iterator.previous();
				return directionForward?allCommandules.get(0):allCommandules.get(allCommandules.size()-1);
			}
		}
		return null;
	}
	public Commandule getNextCommandule(Commandule current, boolean directionForward) {
		return getNextCommandule(current,directionForward,getAllCommandules());
	}
    public Commandule getNextCommandule() {
		List<Commandule> all = getAllCommandules();
		Commandule currentCommandule;
		// Uses one snapshot of the list for both lookups, so both see the same set of views.
		return (currentCommandule = getCurrentCommandule(all))==null?null:getNextCommandule(currentCommandule,true,all);
	}
	public Commandule getCurrentCommandule() {
		return getCurrentCommandule(getAllCommandules());
	}
    private Commandule getCurrentCommandule(List<Commandule> allCommandules) {
		// Assumes every Commandule is a Component; the first view that CommanderFocus reports as
		// focused wins.
		for (Commandule c:allCommandules) if (cf.hasFocus((Component)c)) return c;
		return null;
	}
	public void setupSplitPane(JSplitPane jsp,float resizeWeight){
		// Removes the split pane's default F8 and F6 bindings (divider drag and focus toggle) so
		// those keys reach the views.
		GuiUtilities.removeBindings(jsp,KeyStroke.getKeyStroke(KeyEvent.VK_F8,0));
		GuiUtilities.removeBindings(jsp,KeyStroke.getKeyStroke(KeyEvent.VK_F6,0));
		jsp.setOneTouchExpandable(true);
		jsp.setResizeWeight(resizeWeight);		
	}
	public void setFrameStatusText(String statusText) {
		// Shows frame-specific text and rebuilds the buttons with no frame actions.
		statusPanel.setFrameStatusText(statusText);
	}
	public void setFrameStatusText(String statusText, Action... frameAction) {
		statusPanel.setFrameStatusText(statusText,frameAction);		
	}
}
