/*
 * A Swing panel for one commander pane, with a location field on top, a status label at the bottom
 * and a tree supplied by a TreePlugin in the centre. Pressing Enter in the location field opens
 * that location, either in the current plugin or in a newly looked-up one that replaces it. When
 * the tree moves to a new parent node, the field text, the remembered previous URL and a user
 * preference are all updated. Focus colouring follows the shared CommanderFocus, file operations
 * are forwarded to the plugin, and input blocking and blocked-state messages are delegated to the
 * CommanderFrame.
 */
package uk.co.braleria.commander.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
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
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import uk.co.braleria.commander.CancelledCallback;
import uk.co.braleria.commander.CannotOpenUrlException;
import uk.co.braleria.commander.Commandable;
import uk.co.braleria.commander.Main;
import uk.co.braleria.commander.NoPluginAvailableException;
import uk.co.braleria.commander.Url;
import uk.co.braleria.commander.tree.CommanderTree;
import uk.co.braleria.commander.treeplugin.TreePlugin;

public class DirectoryView extends JPanel implements Commandable, HostFrame, Themeable {

	private static final Logger log=Logger.getLogger( DirectoryView.class.getName() );

	private final static Preferences prefs=Preferences.userNodeForPackage( Main.class );

	private JTextField locationField=new JTextField();

	final private String paneName;

	private final CommanderFrame commanderFrame;

	private final CommanderFocus cf;

	private JLabel statusLabel=new JLabel();

	private static final int GAP=6;

	private final int borderWidth=3;

	private TreePlugin tp;

	private Border focusBorder;

	private Border emptyBorder;

	private Color backColor;

	private Color foreColor;

	private Color selColor;

	private CommanderTree ct;

	/**
	 * setStatusText runs directly on the event dispatch thread, and from any other thread it is
	 * queued with invokeLater so Swing is only touched on that thread; note it updates the frame's
	 * blocked message, not this pane's status label.
	 */
	public void updateStatus( final String status ) {
		if ( SwingUtilities.isEventDispatchThread() ) {
			setStatusText( status );
		} else {
			SwingUtilities.invokeLater( new Runnable() {
				public void run() {
					setStatusText( status );
				}
			} );
		}
	}

	public DirectoryView( String paneName, CommanderFrame frame, final CommanderFocus cf ) {
		super( new BorderLayout( GAP, GAP ) );
		this.paneName=paneName;
		this.commanderFrame=frame;
		this.cf=cf;
		statusLabel.setPreferredSize( new Dimension( 100, 18 ) );
		statusLabel.setBorder( BorderFactory.createEmptyBorder( 2, 2, 2, 2 ) );
		// The local border is also kept in the emptyBorder field so setFocusColors can restore it
		// whenever this pane loses commander focus.
		Border emptyBorder=BorderFactory.createEmptyBorder( GAP, GAP, GAP, GAP );
		setBorder( emptyBorder );
		JScrollPane locSroll=new JScrollPane( locationField );
		locSroll.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS );
		add( locSroll, BorderLayout.NORTH );
		locationField.setAutoscrolls( true );
		add( statusLabel, BorderLayout.SOUTH );
		this.emptyBorder=emptyBorder;
		setBorder( this.emptyBorder );
		cf.addListener( new CommanderFocus.CommanderFocusListener() {
			public void focusChanged( Component lostFocus, Component gainedFocus ) {
				setFocusColors();
			}
		} );
		new ThemeListener( this );
		setupActions();
		// Enter in the location field fires this listener; a failure to parse or open the text is
		// logged and shown in an error dialog instead of being thrown.
		locationField.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				try {
					openUrl( locationField.getText() );
				} catch ( CannotOpenUrlException e1 ) {
					log.log( Level.WARNING, "couldn't open url", e1 );
					JOptionPane.showMessageDialog( DirectoryView.this, "Cannot open that location:\n " + e1.getMessage(),
							"Open", JOptionPane.ERROR_MESSAGE );
				}
			}

		} );
	}

	/**
	 * The focused pane gets the coloured focus border and an inverted location field (selColor
	 * background, backColor text), and keyboard focus is pushed into the tree;
	 * requestFocusInWindow can return false, in which case requestFocus is tried as a fallback.
	 */
	private void setFocusColors() {
		final boolean hasFocus=cf.hasFocus( this );
		if ( !hasFocus ) {
			log.finest( "lost focus " );
			locationField.setBackground( backColor );
			locationField.setForeground( foreColor );
			setBorder( emptyBorder );
		} else {
			log.finest( "ct gained focus" );
			setBorder( focusBorder );
			locationField.setBackground( selColor );
			locationField.setForeground( backColor );
			if ( ct != null ) {
				boolean b=ct.requestFocusInWindow();
				log.finest( "requestFocusInWindow=" + b );
				if ( !b ) {
					log.finest( "reqFoc=" );
					ct.requestFocus();
				}
			}
		}
	}

	/**
	 * The new plugin is installed and its tree created before the old tree is removed and the old
	 * plugin uninstalled. add without a constraint places the tree in the BorderLayout centre.
	 * Listeners are attached to the new tree only, so none remain tied to the old one.
	 */
	public void setTreePlugin( final TreePlugin tp ) {
		tp.install( this );
		final CommanderTree newTree=tp.createTree();
		if ( ct != null ) {
			remove( ct );
		}
		if ( this.tp != null ) {
			this.tp.uninstall( this );
		}
		add( newTree );
		this.ct=newTree;
		this.tp=tp;
		ct.addFocusListener( new FocusAdapter() {
			public void focusGained( FocusEvent e ) {
				// Clicking or tabbing into the tree makes this pane the commander-focused one,
				// which in turn triggers setFocusColors through the listener registered in the
				// constructor.
				cf.giveFocus( DirectoryView.this );
			}
		} );
		ct.addNodeListener( new CommanderTree.NodeListener() {
			public void parentNodeChanged( Object newParent, Object oldParent ) {
				log.finest( "node changed" );
				Url url=tp.getUrl( newParent );
				locationField.setText( url.getFriendlySpec() );
				// The parent that was just left is remembered, so showPreviousUrl returns to it.
				previousUrl=tp.getUrl( oldParent );
				// The last location is stored per pane, e.g. a pane named "left" writes the key
				// "left.vfile".
				prefs.put( paneName + ".vfile", url.stringify() );
			}
		} );

		// Up and Down pressed while typing in the location field are forwarded to the tree's own
		// actions, so the selection can be moved without leaving the field.
		ActionMap am=locationField.getActionMap();
		InputMap im=locationField.getInputMap( JComponent.WHEN_FOCUSED );
		im.put( KeyStroke.getKeyStroke( KeyEvent.VK_UP, 0 ), "up" );
		im.put( KeyStroke.getKeyStroke( KeyEvent.VK_DOWN, 0 ), "down" );
		am.put( "up", ct.getForwardAction( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, KeyStroke.getKeyStroke( KeyEvent.VK_UP, 0 ) ) );
		am.put( "down", ct.getForwardAction( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, KeyStroke.getKeyStroke( KeyEvent.VK_DOWN, 0 ) ) );
		repaint();

	}

	public boolean hasCommanderFocus() {
		return cf.hasFocus( this );
	}

	/**
	 * An outer 3-pixel margin plus a 3-pixel line gives 6 pixels on each side, the same as the
	 * GAP-wide empty border, so the layout does not shift when focus moves between panes.
	 */
	private Border createFocusBorder( Color color ) {
		return BorderFactory.createCompoundBorder(
				BorderFactory.createEmptyBorder( borderWidth, borderWidth, borderWidth, borderWidth ),
				BorderFactory.createLineBorder( color, borderWidth ) );
	}

	/**
	 * The focus border is rebuilt from the new selection colour, then reapplied to match the
	 * current focus state.
	 */
	public void setColors( Color backColor, Color foreColor, Color selColor ) {
		this.focusBorder=createFocusBorder( selColor );
		this.backColor=backColor;
		this.foreColor=foreColor;
		this.selColor=selColor;
		setFocusColors();
		repaint();
	}

	/**
	 * Focus is refused while input is blocked. The result is that of requestFocusInWindow even
	 * when the requestFocus fallback was used, and it is false when no tree is set.
	 */
	public boolean getFocus() {
		if ( inputBlocked ) {
			log.log( Level.FINEST, "ignoring reqeustfocus as input is blocked", new Throwable() );
			return false;
		}
		if ( ct != null ) {
			boolean b=ct.requestFocusInWindow();
			log.finest( "requestFocusInWindow=" + b );
			if ( !b ) {
				ct.requestFocus();
			}
			return b;
		}
		return false;
	}

	/**
	 * Bound to Ctrl+L in setupActions; all text is selected so typing replaces the current
	 * location.
	 */
	Action selectLocationBarAction=new AbstractAction() {
		public void actionPerformed( ActionEvent e ) {
			locationField.selectAll();
			locationField.requestFocus();
		}
	};

	@Override
	public String toString() {
		return "DirectoryView name=" + paneName;
	}

	CancelledCallback cc=new CancelledCallback();

	public CancelledCallback getCancelledCallback() {
		return cc;
	}

	public TreePlugin getTargetTreePlugin() {
		return commanderFrame.getTargetTreePlugin();
	}

	/**
	 * With a callback, it is reset and an ESC hint is appended; pressing Escape while blocked
	 * calls cancel on it, and blockednessEscapable keeps the hint on later status updates. Without
	 * a callback the block cannot be escaped.
	 */
	public void blockInput( final String text, final CancelledCallback cc ) {
		if ( cc != null ) {
			cc.reset();
			blockednessEscapable=true;
			commanderFrame.blockInput( text + "\n\n" + "(ESC to cancel)", new KeyAdapter() {
				public void keyPressed( KeyEvent e ) {
					if ( KeyEvent.VK_ESCAPE == e.getKeyCode() ) {
						cc.cancel();
					}
				}
			} );
			inputBlocked=true;
		} else {
			blockednessEscapable=false;
			commanderFrame.blockInput( text );
			inputBlocked=true;
		}
	}

	private boolean blockednessEscapable=false;

	private boolean inputBlocked=false;

	/**
	 * The escapable flag is cleared in both branches; unblocking also lets getFocus work again.
	 */
	public void blockInput( boolean block, String text ) {
		blockednessEscapable=false;
		log.fine( "blockinput block=" + block + " text=" + text );
		if ( block ) {
			commanderFrame.blockInput( text );
			inputBlocked=true;
		} else {
			commanderFrame.unblockInput();
			inputBlocked=false;
		}
	}

	protected void setStatusText( String text ) {
		commanderFrame.updateBlockedMessage( blockednessEscapable ? text + "\n\n" + "(ESC to cancel)" : text );
	}

	/**
	 * Bindings use WHEN_ANCESTOR_OF_FOCUSED_COMPONENT so they fire while any child, such as the
	 * tree, has focus; in the location field, the text field's own Delete and Backspace bindings
	 * take precedence, so those keys edit text there.
	 */
	private void setupActions() {
		InputMap inputMap=getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT );
		ActionMap actionMap=getActionMap();
		List<Action> actions=new ArrayList<Action>();
		actions.add(
				ActionHelper.setupAction(
						selectLocationBarAction,
						KeyStroke.getKeyStroke(
								KeyEvent.VK_L,
								Main.ctrl_mask ),
						"lbar" ) );
		actions.add(
				ActionHelper.setupAction(
						new AbstractAction( "delete" ) {
							public void actionPerformed( ActionEvent e ) {
								delete();
							}
						},
						KeyStroke.getKeyStroke(
								KeyEvent.VK_DELETE,
								0 ),
						"delete" ) );
		// Backspace reuses the "delete" command name, so it maps to the delete action registered
		// in the loop below.
		inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_BACK_SPACE, 0 ), "delete" );
		for ( Action a : actions ) {
			// The keystroke and command name stored by ActionHelper are read back to fill both
			// maps.
			inputMap.put( ( KeyStroke ) a.getValue( Action.ACCELERATOR_KEY ), a.getValue( Action.ACTION_COMMAND_KEY ) );
			actionMap.put( a.getValue( Action.ACTION_COMMAND_KEY ), a );
		}
	}

	/**
	 * Each file operation does nothing until setTreePlugin has set a plugin.
	 */
	public void delete() {
		if ( tp != null ) {
			tp.delete();
		}
	}

	public void launch() {
		if ( tp != null ) {
			tp.launch();
		}

	}

	public void mkdir() {
		if ( tp != null ) {
			tp.mkdir();
		}
	}

	public void move() {
		if ( tp != null ) {
			tp.move();
		}
	}

	public void rename() {
		if ( tp != null ) {
			tp.rename();
		}
	}

	public void copy() {
		if ( tp != null ) {
			tp.copy();
		}
	}

	public void duplicate() {
		if ( tp != null ) {
			tp.duplicate();
		}
	}

	/**
	 * A null URL is logged and ignored. The current plugin is reused when Url.isRecommendedPlugin
	 * accepts it; otherwise the plugin from Url.getPlugin replaces it before opening, and if no
	 * plugin exists a CannotOpenUrlException is thrown.
	 */
	public void openUrl( Url url ) throws CannotOpenUrlException {
		if ( url == null ) {
			log.warning( "ignoring null url" );
			return;
		}
		if ( tp != null && Url.isRecommendedPlugin( tp, url ) ) {
			log.fine( "opening url in current plugin" );
			openUrl( tp, url );
		} else {
			try {
				log.fine( "url=" + url + " not understood by this plugin" );
				// This local shadows the field; after setTreePlugin, both refer to the same
				// plugin.
				TreePlugin tp=Url.getPlugin( url );
				setTreePlugin( tp );
				log.fine( "loaded new plugin=" + tp );
				locationField.requestFocus();
				openUrl( tp, url );
			} catch ( NoPluginAvailableException e ) {
				throw new CannotOpenUrlException( url, "no plugin understands this URL" );
			}
		}
	}

	private void openUrl( TreePlugin tp, Url url ) throws CannotOpenUrlException {
		log.fine( "open url=" + url );
		tp.openUrl( url );
	}

	private Url previousUrl=null;

	private void openUrl( String text ) throws CannotOpenUrlException {
		openUrl( Url.getUrl( text ) );
	}

	/**
	 * Returns null when there is no tree or the tree has no current node.
	 */
	public Url getURL() {
		if ( ct != null ) {
			Object node=ct.getNode();
			if ( node == null ) {
				return null;
			} else {
				return tp.getUrl( node );
			}
		} else {
			return null;
		}
	}

	public TreePlugin getTreePlugin() {
		return tp;
	}

	/**
	 * Does nothing until the tree has changed parent node at least once.
	 */
	public void showPreviousUrl() throws CannotOpenUrlException {
		log.fine( "showprevurl=" + previousUrl );
		if ( previousUrl != null ) {
			openUrl( previousUrl );
		}
	}

	/**
	 * Re-sets the tree to its current node asynchronously; nothing happens before a tree is set.
	 */
	public void refresh() {
		if ( ct != null ) {
			ct.setNodeAsynchronous( ct.getNode(), null, -1, false, null );
		}
	}

	public Url getTargetUrl() {
		return commanderFrame.getTargetUrl();
	}

	/**
	 * Unlike updateStatus, this sets the pane's own bottom label directly without switching
	 * threads, so it is meant to be called on the event dispatch thread.
	 */
	public void setStatus( String status ) {
		log.finest( "ssetstaus text=" + status );
		statusLabel.setText( status );
	}

	public String getStatus() {
		return statusLabel.getText();
	}

}
