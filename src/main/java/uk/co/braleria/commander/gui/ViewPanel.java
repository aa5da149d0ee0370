package uk.co.braleria.commander.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import org.jdom.Element;

import uk.co.braleria.commander.CannotSaveStateException;
import uk.co.braleria.commander.gui.file.DirectoryPanel;
import uk.co.braleria.commander.gui.search.FileSearchPanel;
import uk.co.braleria.commander.gui.util.WeakListener;
import uk.co.braleria.commander.gui.zip.ZipPanel;
import uk.co.braleria.commander.io.ImageProvider;
import uk.co.braleria.commander.prefs.GeneralConfigPanel;

/**
 * Owns a single {@link Commandule} or two child ViewPanels and manages them. Implements split and unsplit behavior,
 * serialization, etc.
 *
 */
public class ViewPanel extends JPanel implements PreferenceChangeListener {
	private static final Logger log = Logger.getLogger(ViewPanel.class.getName());

	// each instance has one of the following two mutually exclusive variable groups.
	// c, toolbar
	// left, right, jsp, splitorientation

	/**
	 * Any owned Commandule. Null if we have two owned ViewPanels.
	 */
	private Commandule c;

	/**
	 * Owned ViewPanel if twinmode not null
	 */
	private ViewPanel left;
	/**
	 * Owned ViewPanel if twinmode not null
	 */
	private ViewPanel right;

	/**
	 * The parent ViewPanel containing me.
	 */
	private ViewPanel parent;

	/**
	 * Holds a JSplitPane orientation constant and is only meaningful in twin mode. It is saved as
	 * "dividerorientation".
	 */
	private int splitOrientation;

	private JSplitPane jsp;

	private final CommanderFrame cf;

	
	private JPanel toolbar;
	
	/**
	 * Registers through a WeakListener so the preferences node doesn't keep this panel reachable.
	 * After the panel is collected, the next event removes the proxy.
	 */
	private ViewPanel(CommanderFrame cf) {
		super(new BorderLayout());
		this.cf=cf;
		
		Preferences viewPrefs = GeneralConfigPanel.showViewControlsPref.getPrefs();
		WeakListener wl = new WeakListener(this, PreferenceChangeListener.class) {

			@Override
			public Object onNullObserver() {
				// getProxy is the same object registered below, so this removes exactly that
				// registration.
				viewPrefs.removePreferenceChangeListener((PreferenceChangeListener) getProxy());
				return null;
			}
		};
		viewPrefs.addPreferenceChangeListener((PreferenceChangeListener) wl.getProxy());

	}

	/**
	 * Preference events are not delivered on the Swing event thread, so the layout change is
	 * queued with invokeLater.
	 */
	public void preferenceChange(PreferenceChangeEvent evt) {
		if (GeneralConfigPanel.showViewControlsPref.isThisPref(evt)) {
			log.fine("received prefchagned evt=" + evt);
			// A twin panel never shows a toolbar. Its children registered their own listeners and
			// react to the same event.
			if (!isTwinMode()) {
				boolean showToolbar = GeneralConfigPanel.showViewControlsPref.getValue();
				// A non-null toolbar means it is shown. This value is taken when the event arrives
				// and decides which branch runs later.
				boolean toolbarVisible = this.toolbar != null;
				if (showToolbar != toolbarVisible) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							if (toolbarVisible) {
								remove(toolbar);
								toolbar = null;
							} else {
								toolbar = createToolbar();
								add(toolbar, BorderLayout.EAST);
							}
							validate();
						}

					});

				}
			}
		}
	}

	/**
	 * Create a viewpanel containing the given commandule.
	 * 
	 * @param cf
	 * @param c
	 */
	public ViewPanel(CommanderFrame cf, Commandule c) {
		this(cf);
		setSingleMode(c);
	}

	/**
	 * Create a viewpanel containing the given left and right ViewPanels.
	 * 
	 * @param cf
	 * @param splitOrientation
	 * @param l
	 * @param r
	 */
	public ViewPanel(CommanderFrame cf, int splitOrientation, ViewPanel l, ViewPanel r) {
		this(cf);
		setTwinMode(splitOrientation, l, r);
	}

	/**
	 * Modify this viewpanel to contain (only) the given Commandule. This method does nothing with the components
	 * previously contained by this ViewPanel.
	 * 
	 * @param c
	 */
	private void setSingleMode(Commandule c) {
		// Only removes the old children from the layout. The previous commandule or sub-panels are
		// not closed here.
		removeAll();
		this.c = c;
		this.left = null;
		this.right = null;
		this.toolbar = null;
		if (GeneralConfigPanel.showViewControlsPref.getValue()) {
			this.toolbar = createToolbar();
			add(toolbar, BorderLayout.EAST);
		}
		// Commandule must also be a Component. It goes to the BorderLayout centre, and the toolbar
		// goes to the east edge.
		add((Component) c);
	}

	private JButton getButton(Icon icon, String name, String tooltipText) {
		JButton jb = new JButton(name, icon);
		// Not focusable, so clicking a button leaves keyboard focus in the commandule.
		jb.setFocusable(false);
		if (tooltipText != null)
			jb.setToolTipText(tooltipText);
		return jb;
	}

	private JPanel createToolbar() {

		JPanel jp = new JPanel();
		jp.setFocusable(false);
		BoxLayout lt = new BoxLayout(jp, BoxLayout.PAGE_AXIS);
		jp.setLayout(lt);
		jp.setBorder(BorderFactory.createEmptyBorder(1, 0, 1, 1));

		// The array positions decide which action each button fires in the listener below.
		final JButton[] jbs = new JButton[] {
				getButton(ImageProvider.getInstance().getIcon("icons/16/view_top_bottom.png"), "", "Split horizontally"),
				getButton(ImageProvider.getInstance().getIcon("icons/16/view_left_right.png"), "", "Split vertically"),
				getButton(ImageProvider.getInstance().getIcon("icons/16/view_right.png"), "", "Unsplit this view"),
				getButton(ImageProvider.getInstance().getIcon("icons/16/editdelete.png"), "", "Close this view") };

		ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object src = e.getSource();
				if (jbs[0] == src) {
					if (isTwinMode()) {
						log.warning("splith called but twinmode: ignoring");
						return;
					}
					// VERTICAL_SPLIT stacks the halves top and bottom, which is what the "Split
					// horizontally" button means.
					split(JSplitPane.VERTICAL_SPLIT);
				} else if (jbs[1] == src) {
					if (isTwinMode()) {
						log.warning("splitv called but twinmode: ignoring");
						return;
					}
					// HORIZONTAL_SPLIT places the halves side by side.
					split(JSplitPane.HORIZONTAL_SPLIT);
				} else if (jbs[2] == src) {
					if (isTwinMode()) {
						log.warning("unsplit called but twinmode: ignoring");
						return;
					}
					// The parent keeps only this panel's commandule and drops the sibling half.
					ViewPanel parent = getParentViewPanel();
					if (parent != null) {
						parent.unsplit(c);
						c.getFocus();
					} else
						log.warning("!twinmode but no parent! ignoring unsplit");
				} else if (jbs[3] == src) {
					close();
				}

			}

		};

		// 20 by 15 pixels per button.
		Dimension buttonSize = new Dimension(20, 15);
		// Buttons are added in reverse, so in the vertical box "Close" is on top and "Split
		// horizontally" is at the bottom.
		for (int i = jbs.length - 1; i >= 0; i--) {
			JButton jb = jbs[i];
			jb.addActionListener(al);

			jp.add(jb);
			jb.setPreferredSize(buttonSize);
		}

		return jp;
	}

	/**
	 * Split this view, already in single-cmp mode, into two panels. The current cmp and a clone of it.
	 * 
	 * @param orientation
	 *            JSplitPane.HORIZONTAL_SPLIT or VERTICAL_SPLIT
	 */
	public void split(int orientation) {
		if (isTwinMode()) {
			log.warning("close called but twinmode: ignoring");
			return;
		}

		Commandule c = this.c;
		// The clone joins the layout before it receives the original's state. If saving or
		// restoring fails, the split stays and the clone keeps its initial state.
		Commandule newCommandule = c.createClone();
		split(newCommandule, orientation);
		try {
			newCommandule.restoreState(c.saveState());
			newCommandule.getFocus();
		} catch (CannotRestoreSavedStateException e) {
			log.log(Level.WARNING, "exception", e);
		} catch (CannotSaveStateException e) {
			log.log(Level.WARNING, "exception", e);
		}

	}

	/**
	 * Remove this ViewPanel and its Commandule; give the freed space to the sibling
	 */
	public void close() {
		if (isTwinMode()) {
			log.warning("close called but twinmode: ignoring");
			return;
		}

		// The parent takes over the sibling's contents, which removes this panel and its
		// commandule from the tree. A top-level panel has no parent and no sibling, so nothing
		// happens.
		ViewPanel parent = getParentViewPanel(); // i am not the top-level viewpanel, my parent represents me. shut it
													// down
		ViewPanel sibling = getSiblingHolder(); // the guy who survives
		if (sibling != null) {
			if (parent != null) {
				parent.set(sibling);
				parent.getFocus();
			} else {
				// top-level viewpanel deletion would leave the frame empty
			}
		} else {
			// top-level viewpanel or weird situation. cant be removed
		}
	}

	/**
	 * Split this view, already in single-cmp mode, into two panels. The existing cmp and a new Commandle.
	 * 
	 * @param newCommandule
	 * @param splitOrientation
	 *            JSplitPane.HORIZONTAL_SPLIT or VERTICAL_SPLIT
	 * @param validate
	 */
	private void split(Commandule newCommandule, int splitOrientation, boolean validate) {
		// The existing commandule moves into the new left half, and this panel becomes the
		// container of both halves.
		ViewPanel l = new ViewPanel(cf, c);
		ViewPanel r = new ViewPanel(cf, newCommandule);
		setTwinMode(splitOrientation, l, r); // removes old comp from the layout
		if (validate)
			validate();
	}

	/**
	 * 
	 * @see split(Commandule newCommandule, int splitOrientation,boolean validate)
	 */
	public void split(Commandule newCommandule, int splitOrientation) {
		split(newCommandule, splitOrientation, true);
	}

	/**
	 * 
	 * 
	 * @param splitOrientation
	 *            JSplitPane.HORIZONTAL_SPLIT or VERTICAL_SPLIT
	 * @param l
	 *            Owned ViewPanel
	 * @param r
	 *            Owned ViewPanel
	 */
	private void setTwinMode(int splitOrientation, ViewPanel l, ViewPanel r) {
		// removeAll takes the old commandule and toolbar out of the layout.
		removeAll();
		jsp = new JSplitPane(splitOrientation);
		this.splitOrientation = splitOrientation;
		cf.setupSplitPane(jsp, 0.5f);
		this.left = l;
		this.right = r;
		// These parent links are what getSiblingHolder, close and unsplit rely on.
		l.parent = this;
		r.parent = this;
		jsp.add(l);
		jsp.add(r);
		add(jsp);
		// c is cleared last. isTwinMode tests c == null, so this line is what switches the mode.
		c = null;
	}

	/**
	 * Exit twinmode.
	 * 
	 * @param preserve
	 *            The Commandule to preserve. If a Commandule is specified and it is owned by this Tab, it will be put in
	 *            this ViewPanel single-mode. If a Commandule is owned but it is not specified to preserve, it will be
	 *            kept, but its viewholder is going to be deleted. If commandule is not owned by this holder and twinmode
	 *            is set, we are in trouble. Probably we should delete both?
	 */
	public void unsplit(Commandule preserve) {
		if (isTwinMode()) {
			Commandule c;
			// With no commandule given, the first one in left-to-right order is kept, and the rest
			// are dropped with their panels.
			if (preserve == null) {
				List<Commandule> commandules = getCommandules();
				c = commandules.get(0);
			} else
				c = preserve;
			setSingleMode(c);
			validate();
		}
	}

	/**
	 * Replace the contents of this viewpanel with the ones from the created one. Old contents are disposed.
	 * 
	 * @param replace
	 *            ViewPanel to take the contents from
	 */
	public void set(ViewPanel replace) {
		// The children are moved, not copied. setTwinMode re-parents them to this panel, and
		// adding them to the new split pane takes them out of replace's layout.
		if (replace.isTwinMode()) {
			setTwinMode(replace.splitOrientation, replace.left, replace.right);
		} else {
			setSingleMode(replace.c);
		}
		validate();
	}

	/**
	 * Are we in twinmode (two owned viewpanels).
	 * 
	 * @return True if two viewpanels are owned, false if a single Commandule is displayed.
	 */
	private boolean isTwinMode() {
		// c doubles as the mode flag. Single mode must always hold a non-null commandule, or the
		// panel reads as twin mode.
		return c == null;
	}

	/**
	 * @return An new ArrayList with the cmp or cmps owned (recursively) by me.
	 */
	public List<Commandule> getCommandules() {
		List<Commandule> l = new ArrayList<Commandule>();
		addCommandules(l);
		return l;
	}

	/**
	 * Fill the given l with the cmp or cmps owned (recursively) by me.
	 * 
	 * @param l
	 */
	private void addCommandules(List<Commandule> l) {
		if (!isTwinMode()) {
			l.add(c);
		} else {
			left.addCommandules(l);
			right.addCommandules(l);
		}
	}

	/**
	 * Find the ViewPanel owning the given Commandule.
	 * 
	 * @param commandule
	 *            The Commandule to find.
	 * @return A ViewPanel owning the given Commandule or null.
	 */
	public ViewPanel findOwner(Commandule commandule) {
		if (!isTwinMode()) {
			// A leaf matches by equals, and the first match searching left before right is
			// returned.
			return c.equals(commandule) ? this : null;
		}

		ViewPanel th = left.findOwner(commandule);
		if (th != null)
			return th;
		return right.findOwner(commandule);
	}

	/**
	 * Find the sibling ViewHolder, i.e. the other half of my parent.
	 * 
	 * @return the (other) sibling ViewHolder or null if no sibling (=i am a single holder)
	 */
	public ViewPanel getSiblingHolder() {
		ViewPanel parent = getParentViewPanel();
		if (parent != null) {
			if (parent.left == this)
				return parent.right;
			else if (parent.right == this)
				return parent.left;
			else
				log.warning("My parent does not recognize me! (returning null)");
		}
		return null;
	}

	/**
	 * Return the parent ViewPanel.
	 * 
	 * @return parent ViewPanel or null if not child of one.
	 */
	public ViewPanel getParentViewPanel() {
		return parent;
	}

	/**
	 * Ask the contained Commandule (if appropriate) to assume full focus.
	 */
	public void getFocus() {
		if (isTwinMode()) {
			// Recurses into the left half, so focus ends on the leftmost or topmost commandule.
			left.getFocus();
		} else {
			c.getFocus();
		}
	}

	/**
	 * Save the state of the viewpanel and its cmps
	 * 
	 * @return Element the saved view
	 * 
	 */
	public Element saveState() {
		Element viewElement;
		// A twin element carries the divider attributes and exactly two child views, left first,
		// matching what createViewPanel reads back. A leaf carries type and state. The "leaf"
		// attribute tells the two apart on restore.
		if (isTwinMode()) {
			viewElement = new Element("view");
			viewElement.setAttribute("dividerlocation",String.valueOf(cf.getDividerLocation(jsp)));
			viewElement.setAttribute("dividerorientation", String.valueOf(splitOrientation));
			viewElement.addContent(left.saveState());
			viewElement.addContent(right.saveState());
		} else {
			viewElement = getViewElement(c);
		}
		viewElement.setAttribute("leaf", Boolean.toString(!isTwinMode()));
		return viewElement;
	}

	public static Element getViewElement(Commandule c) {
		Element viewElement;
		viewElement = new Element("view");
		viewElement.setAttribute("type", ViewPanel.getType(c));
		// If saving fails, the element has no "state" attribute. On restore that is logged and the
		// commandule keeps its fresh state.
		try {
			viewElement.setAttribute("state", c.saveState());
		} catch (CannotSaveStateException e) {
			log.log(Level.WARNING, "CannotSaveStateException", e);
		}
		return viewElement;
	}

	/**
	 * Create and return a new (restored) ViewPanel as specified by the param.
	 * 
	 * @param cf
	 *            Owner Commanderframe
	 * @param el
	 *            Tabholder state as saved earlier
	 * @return new ViewHolder
	 */
	private static ViewPanel createViewPanel(CommanderFrame cf, Element el) {
		// Accepts a "view" element or a wrapper such as ViewStateTransferData's "viewstate". A
		// wrapper is always restored as a single commandule from its "view" child.
		if ("view".equals(el.getName())) {
			if (Boolean.parseBoolean(el.getAttributeValue("leaf"))) {
				Commandule c = getCommandule(cf, el);
				log.fine("creating new commandule tabholder c=" + c);

				ViewPanel th = new ViewPanel(cf, c);
				log.fine("created th=" + th);
				return th;
			} else {
				// Child 0 is the left half and child 1 the right, in the order saveState wrote
				// them.
				List children = el.getChildren();
				ViewPanel left = createViewPanel(cf, (Element) children.get(0));
				ViewPanel right = createViewPanel(cf, (Element) children.get(1));
				if (left == null || right == null)
					log.warning("l or r is null! l=" + left + " right=" + right);
				ViewPanel th = new ViewPanel(cf, Integer.parseInt(el.getAttributeValue("dividerorientation")), left,
						right);
				String divLoc = el.getAttributeValue("dividerlocation");
				log.fine("divLoc=" + divLoc);
				// setDividerLocation(double) takes a proportion of the pane size, so the value is
				// clamped to the range 0 to 1. For example, 1.3 becomes 1 and -0.2 becomes 0.
				double dl = Double.parseDouble(divLoc);
				if (dl > 1)
					dl = 1;
				if (dl < 0)
					dl = 0;
				// jsp exists because the twin constructor ran setTwinMode.
				th.jsp.setDividerLocation(dl);
				log.fine("created twin th=" + th);
				return th;
			}
		} else {
			// wrapper element: restore its view child
			Element viewChild = el.getChild("view");
			Commandule c = getCommandule(cf, viewChild);
			log.fine("creating new commandule tabholder c=" + c);
			ViewPanel th = new ViewPanel(cf, c);
			log.fine("created th=" + th);
			return th;
		}
	}

	/**
	 * Creates a Commandule as specified by the saved data in the viewElement Element.
	 * 
	 * @param cf
	 * @param viewElement
	 */
	public static Commandule getCommandule(CommanderFrame cf, Element viewElement) {
		// An unknown or missing type yields a DirectoryPanel.
		Commandule c = getCommandule(cf, viewElement.getAttributeValue("type"));
		try {
			String stateValue = viewElement.getAttributeValue("state");
			if (stateValue != null)
				c.restoreState(stateValue);
			else
				log.warning("null state for el=" + viewElement);
		} catch (CannotRestoreSavedStateException e) {
			log.log(Level.WARNING, "couldn't restore state", e);		}
		return c;
	}

	/**
	 * Create and return the Commandule as specified by the type.
	 * 
	 * @param cf
	 * @param type
	 *            Type of Commandule i.e. DirectoryPanel
	 */
	private static Commandule getCommandule(CommanderFrame cf, String type) {
		Commandule c;
		// These type strings must match the ones getType writes. Both methods fall back to
		// DirectoryPanel.
		if ("ZipPanel".equals(type))
			c = new ZipPanel(cf, cf.getCommanderFocus());
		else if ("DirectoryPanel".equals(type))
			c = new DirectoryPanel(cf, cf.getCommanderFocus());
		else if ("FileSearchPanel".equals(type))
			c = new FileSearchPanel(cf, cf.getCommanderFocus());
		else {
			log.warning("unrecognized type=" + type + " assuming dirpanel");
			c = new DirectoryPanel(cf, cf.getCommanderFocus());
		}
		return c;
	}

	private static String getType(Commandule c) {
		String type;
		// The first matching instanceof test wins, so the order matters if one of these types
		// extends another.
		if (c instanceof ZipPanel)
			type = "ZipPanel";
		else if (c instanceof DirectoryPanel)
			type = "DirectoryPanel";
		else if (c instanceof FileSearchPanel)
			type = "FileSearchPanel";
		else {
			log.warning("couldn't get type of c=" + c + " assuming dirpanel");
			type = "DirectoryPanel";
		}
		return type;
	}

	/**
	 * Restore a saved ViewPanel. This object's contents are discarded and replaced by a restored one.
	 * 
	 * @param el
	 *            Saved state. Can be a full viewpanel or a simple view element.
	 */
	public void restoreState(Element el) {
		// The whole new tree is built before anything here changes. If building throws, this panel
		// keeps its current contents.
		ViewPanel viewPanel = createViewPanel(cf, el);
		log.fine("restoring to th=" + viewPanel);
		set(viewPanel);
	}

	@Override
	public String toString() {
		return "tabholder c=" + c + " l=" + left + " r=" + right;
	}

	/**
	 * Replaces whatever this panel held, including a split, with the single commandule.
	 */
	public void setCommandule(Commandule commandule) {
		setSingleMode(commandule);
		validate();
	}


}
