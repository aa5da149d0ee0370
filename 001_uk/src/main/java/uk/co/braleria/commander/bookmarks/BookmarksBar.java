package uk.co.braleria.commander.bookmarks;

import com.rc.retroweaver.runtime.Enum_;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;

import uk.co.braleria.commander.Commandable;
import uk.co.braleria.commander.Main;
import uk.co.braleria.commander.NameComparator;
import uk.co.braleria.commander.Url;
import uk.co.braleria.commander.gui.CommanderFocus;
import uk.co.braleria.commander.gui.ThemeListener;
import uk.co.braleria.commander.gui.Themeable;
import uk.co.braleria.commander.tree.CommanderTree;
import uk.co.braleria.commander.tree.CtreeModel;
import uk.co.braleria.commander.tree.DefaultColumnSpec;
import uk.co.braleria.commander.tree.DefaultCommanderCellRenderer;
import uk.co.braleria.commander.tree.SortDirection;
import uk.co.braleria.commander.tree.SpecialValues;
import uk.co.braleria.commander.tree.TreeModelAdapter;
import uk.co.braleria.commander.treeplugin.AutocompleteJumper;
import uk.co.braleria.commander.treeplugin.file.Vfile;

public class BookmarksBar extends JPanel implements Themeable, Commandable {

	private static final Logger log = Logger.getLogger(BookmarksBar.class.getName());;

	public interface Opener {
		void open(Url f1, Url f2);
		void openInMostRecentView(Url f1);
	}

	private Opener opener;

	private static List<BookmarksBar> bars = new ArrayList<BookmarksBar>();
	private static DefaultTreeModel bookmarks;
	private static Url homeUrl;
	private static BookmarkReader br = BookmarkReader.getInstance();
	private CommanderTree ct;
	private final CtreeModel treeModel;
	private final CommanderFocus cf;
	private final JLabel dirName = new JLabel("/");
	{
		dirName.setHorizontalAlignment(JLabel.CENTER);
	}
	private static Url tmpUrl;
	static final Font plainFont, italicPlainFont, boldFont;
	static {
		bookmarks = br.readBookmarks(true);
		homeUrl = Url.getUrl(new File(System.getProperty("user.home")));
		tmpUrl = Url.getUrl(new File(System.getProperty("java.io.tmpdir")));
		log.fine("bookmarks=" + getBookmarksPrintout(bookmarks));
		plainFont = new Font("lucida sans", Font.PLAIN, 12);
		italicPlainFont = new Font("lucida sans", Font.ITALIC, 12);
		boldFont = new Font("lucida sans", Font.BOLD, 12);
	}

	private static String getBookmarksPrintout(TreeModel bm) {
		StringBuffer sb = new StringBuffer();
		int level = 0;
		appendNode(sb, (DefaultMutableTreeNode)bm.getRoot(), level);
		return sb.toString();
	}

	private static void appendNode(StringBuffer sb, DefaultMutableTreeNode root, final int level) {
		for (int i=0;i<level;++i) sb.append(' ');
		sb.append(root.getUserObject());
		sb.append('\n');
		for(Enumeration e = root.children(); e.hasMoreElements(); ) {
			appendNode(sb,(DefaultMutableTreeNode) e.nextElement(), level +1);
		}
	}

	private static final int GAP = 6;
	public BookmarksBar(Opener opener, final CommanderFocus cf) {
		super(new BorderLayout(GAP/2, GAP/2));
		this.cf = cf;

		int width = 110;
		setPreferredSize(new Dimension(width, 400));
		bars.add(this);
		this.opener = opener;
		final JPanel homePanel = new JPanel(new GridLayout(2, 1, 2, 2));
			homePanel.setBorder (BorderFactory.createEmptyBorder(2, 2, 2, 2));
		add(homePanel, BorderLayout.NORTH);

			homePanel.add(getHomeButton());
			homePanel.add(getTmpButton());

		treeModel = new TreeModelAdapter(bookmarks) {
			private NameComparator nc = new NameComparator();
			public int getAttributeCount() {
				return 1;
			}

			public boolean hasChildren(TreeNode treeNode) {
				Bookmark b = getBookmark(treeNode);
				return b.isDirectory();
			}

			public String getAttributeName(int index) {
				return "name";
			}

			public Object getAttributeValue(TreeNode treeNode, int attribute) {
				Bookmark b = getBookmark(treeNode);
				return b.getName();
			}

			public boolean isComparable(int attribute) {
				return true;
			}

			public int compare (TreeNode treeNode, TreeNode treeNode1, int attribute) {
				Bookmark b1 = getBookmark(treeNode);
				Bookmark b2 = getBookmark(treeNode1);
				return nc.compare(b1.getName(), b2.getName());
			}

			public SortDirection getDefaultSortDirection(int attribute) {
				return SortDirection.ascending;
			}
		};
		final JPanel treePan = new JPanel(new BorderLayout(2, 2));
		add(treePan);

			CommanderTree ct = setupCtree(width);
			treePan.add(dirName, BorderLayout.NORTH);
			treePan.add(ct);

		setupDnD();
		new ThemeListener(this);
	}

	private CommanderTree setupCtree(int width) {
		DefaultColumnSpec cs = new DefaultColumnSpec(width, treeModel);
		cs.setRenderer(0, new DefaultCommanderCellRenderer() {
			private void setColors(JLabel jl, boolean isSelected) {
				if (backColor != null && foreColor != null && selColor != null) {
					if (isSelected) {
						jl.setBackground(selColor);
						jl.setForeground(backColor);
					} else {
						jl.setBackground(backColor);
						jl.setForeground(foreColor);
					}
				}
			}
			public Component getSpecialRendererComponent(CommanderTree ct, SpecialValues value, Object node, boolean isSelected, boolean hasFocus) {
				final JLabel jl = (JLabel) super.getSpecialRendererComponent(ct, value, node, isSelected, hasFocus);
				jl.setFont(boldFont);
				setColors(jl, isSelected);
				return jl;
			}

			public Component getRendererComponent(CommanderTree ct, Object attributeValue, Object node, boolean isSelected, boolean hasFocus) {
				final JLabel jl = (JLabel) super.getRendererComponent(ct, attributeValue, node, isSelected, hasFocus);
				DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode) node;
				if (dmtn != null) {
					Bookmark b = (Bookmark) dmtn.getUserObject();
					if (b.isDirectory()) {
						jl.setFont(boldFont);
					} else if (b.isSuperBookmark()) {
						jl.setFont(italicPlainFont);
					} else {
						jl.setFont(plainFont);
					}
				}
				setColors(jl, isSelected);
				return jl;
			}
		});
		ct = new CommanderTree(cs, treeModel);
		ct.setSelectionMode(CommanderTree.SelectionMode.single);
		ct.setHideCurrentIfRoot(true);
		ct.setNodeAsynchronous(bookmarks.getRoot(), null, -1, false, null);

		ct.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					boolean ctrl = (e.getModifiers() & Main.ctrl_mask) !=0;
					log.fine("entertyped ctrldown="+ctrl);
					openSelectedBookmark(ctrl ? OpenBookmark.pane2 : OpenBookmark.mostRecent);
				}
			}
		});
		ct.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					boolean ctrl = (e.getModifiers() & Main.ctrl_mask) !=0;
					openSelectedBookmark(ctrl ? OpenBookmark.pane2 : OpenBookmark.mostRecent);
				}
			}
		});
		AbstractAction delAction = new AbstractAction("delete") {
			public void actionPerformed(ActionEvent e) {
				delete();
			}
		};
				ct.registerAction("deleteaction", delAction);
				ct.registerInput(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), "deleteaction");
				ct.registerInput(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "deleteaction");

		new AutocompleteJumper(ct, new AutocompleteJumper.RowIdentifier() {
			public String getRowId(Object node) {
				Bookmark b = getBookmark((TreeNode) node);
				return b.getName();
			}
		});
		ct.setHeadersVisible(false);

		final Border emptyBorder = BorderFactory.createEmptyBorder(GAP, GAP, GAP, GAP);
		setBorder(emptyBorder);
		cf.addListener(new CommanderFocus.CommanderFocusListener() {
			public void focusChanged(Component lostFocus, Component gainedFocus) {
				boolean hasFocus = cf.hasFocus(BookmarksBar.this);
				if (!hasFocus) {
					log.finest("lost focus ");
					setBorder(emptyBorder);
				}
				else {
					setBorder(focusBorder);
					log.finest("ct gained focus");
					boolean b = ct.requestFocusInWindow();
					log.finest("requestFocusInWindow=" + b);
					if (!b) {
						log.finest("reqFoc=");
						ct.requestFocus();
					}
				}
			}
		});
		ct.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				cf.giveFocus(BookmarksBar.this);
			}
		});
		ct.addNodeListener(new CommanderTree.NodeListener() {

			public void parentNodeChanged(final Object newParent, Object oldParent) {
				log.fine("node changed");
				DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode) newParent;
				String name;
				if (dmtn != null) {
					if (dmtn.isRoot()) {
						name = "/";
					} else {
						Bookmark b = (Bookmark) dmtn.getUserObject();
						log.fine("new parent b="+b);
						name = b.getName();
					}
					dirName.setText(name);
				}

			}
		});

		return ct;
	}


	static final class OpenBookmark extends Enum_ {
		public static final OpenBookmark pane1 = new OpenBookmark("pane1",0);
		public static final OpenBookmark pane2 = new OpenBookmark("pane2",1);
		public static final OpenBookmark mostRecent = new OpenBookmark("mostRecent",2);
		private static final OpenBookmark[] VALUES = {pane1, pane2, mostRecent};

		public static final OpenBookmark[] values() {
			return (OpenBookmark[]) VALUES.clone();
		}

		public static OpenBookmark valueOf(String name) {
			return (OpenBookmark) Enum_.valueOf(OpenBookmark.class, name);
		}

		private OpenBookmark(String name,int ordinal){super(name,ordinal);}	}

	private void openSelectedBookmark(OpenBookmark pane) {
		Bookmark b = getSelectedBookmark();
		if (b != null && !b.isDirectory()) {
			if (b.isSuperBookmark()) {
				opener.open(b.getF1(),b.getF2());
			} else {
				if (pane == OpenBookmark.pane1) {
					opener.open(b.getF1(),null);
				} else if (pane == OpenBookmark.pane2) {
					opener.open(null,b.getF1());
				} else {
					opener.openInMostRecentView(b.getF1());
				}
			}
		}
	}

	public boolean hasCommanderFocus() {
		return cf.hasFocus(this);
	}

	private void openBookmark(Bookmark b) {
		if (b.isSuperBookmark()) {
			opener.open(b.getF1(), b.getF2());
		} else {
			opener.openInMostRecentView(b.getF1());
		}
	}
	private final int borderWidth = 3;

	private Border createFocusBorder(Color c) {
		return BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(borderWidth, borderWidth, borderWidth, borderWidth), BorderFactory.createLineBorder(c, borderWidth));
	}

	private Bookmark getBookmark(TreeNode treeNode) {
		log.finest("getBookmark treeNode hasparent=" + (treeNode.getParent() != null));
		DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode) treeNode;
		Bookmark b = (Bookmark) dmtn.getUserObject();
		return b;
	}

	private JButton getHomeButton() {
		Action homeAction = new AbstractAction("home") {
			public void actionPerformed(ActionEvent e) {
				opener.openInMostRecentView(homeUrl);
			}
		};
				homeAction.putValue(Action.SHORT_DESCRIPTION, "Open your home directory");
				homeAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_H);

		JButton jb = new JButton(homeAction);
			jb.setFocusable(false);
		return jb;
	}

	private JButton getTmpButton() {
		Action tmpAction = new AbstractAction("tmp") {
			public void actionPerformed(ActionEvent e) {
				opener.openInMostRecentView(tmpUrl);
			}
		};
				tmpAction.putValue(Action.SHORT_DESCRIPTION, "Open temp directory");
				tmpAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_T);

		JButton jb = new JButton(tmpAction);
			jb.setFocusable(false);
		return jb;
	}

	private Border focusBorder;
	private Color backColor;
	private Color foreColor;
	private Color selColor;
	public void setColors(final Color backColor, Color foreColor, Color selColor) {
		ct.setBackground(backColor);
		ct.setForeground(foreColor);
		focusBorder = createFocusBorder(selColor);
		this.backColor = backColor;
		this.foreColor = foreColor;
		this.selColor = selColor;
		repaint();
	}

	private void setupDnD() {
    java.awt.dnd.DropTargetListener dtl = new DropTargetListener() {
      public void dragEnter(DropTargetDragEvent evt) {
        if ( ! evt.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
        	log.finer("reject drag supported flavors=" + evt.getCurrentDataFlavorsAsList());
          evt.rejectDrag();
        } else {
          evt.acceptDrag(DnDConstants.ACTION_COPY);
        }
      }

    	public void dragOver(DropTargetDragEvent evt) {
    	}

      public void dragExit(DropTargetEvent evt) {
      }

      public void dropActionChanged(DropTargetDragEvent evt) {
      }

      public void drop(DropTargetDropEvent evt) {
      	log.fine("drop isEdt=" + SwingUtilities.isEventDispatchThread());
      	onDrop (evt);
      }

    };

    ct.setDropTarget(new java.awt.dnd.DropTarget(this, dtl));
	}

	private void onDrop(DropTargetDropEvent evt) {
		boolean dataFlavorSupported = evt.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
		log.finer("drop dataFlavorSupported="+dataFlavorSupported);
		if (dataFlavorSupported) {
			evt.acceptDrop(evt.getDropAction());
			log.fine("accept drop javafilelist");
			try {
				Object data = evt.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
				List files = (List) data;
				if (files.size() > 0) {
					File f = (File) files.get(0);
					log.finer("drop file="+f);
					final Vfile vfile = new Vfile(f);
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							createBookmark(vfile);
						}

					});

				}
			} catch (UnsupportedFlavorException ufe) {
				log.log(Level.WARNING, "UnsupportedFlavorException", ufe);
			} catch (IOException ioe) {
				log.log(Level.WARNING, "IOException", ioe);
			}
		}
	}

	private void createBookmark(Vfile vfile) {
		if (vfile != null) {
			if (vfile.exists() && !vfile.isDirectory()) {
				JOptionPane.showMessageDialog(BookmarksBar.this, "can't bookmark files, only directories", "Create Bookmark", JOptionPane.ERROR_MESSAGE);
				return;
			}
			log.finer("prompt user for create bookmark vfile="+vfile);
			String name = (String) JOptionPane.showInputDialog(BookmarksBar.this, "enter a name for the bookmark\n" + vfile.getName(), "Create Bookmark", JOptionPane.WARNING_MESSAGE, null, null, vfile.getName());
			if (name != null) {
				addBookmark(Url.getUrl(vfile), null, name);
			}
		}
	}

	public void addBookmark(Url url1, Url url2, String name) {
		log.fine("addBookmark");
		Bookmark b = Bookmark.createBookmark(url1, url2, name);
		DefaultMutableTreeNode parent = (DefaultMutableTreeNode) ct.getNode();
		DefaultMutableTreeNode child = new DefaultMutableTreeNode(b);
		DefaultTreeModel dtm = bookmarks;
		parent.add(child);
		dtm.nodesWereInserted(parent, new int[] {parent.getChildCount() - 1});
		ct.selectNode(child);
	}

	public void delete() {
		DefaultMutableTreeNode dmtn = getSelectedNode();
		if (dmtn != null) {
			Bookmark b = (Bookmark) dmtn.getUserObject();
			String message = b == null ? "Delete bookmark node?" : "Delete bookmark " + b.getName() + " ?";
			if (JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(BookmarksBar.this, message, "Delete", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)) {
					DefaultMutableTreeNode parent = (DefaultMutableTreeNode)dmtn.getParent();
					if (parent != null) {
						Object [] nodes = {dmtn};
						int[] indices = {bookmarks.getIndexOfChild(parent, dmtn)};
						parent.remove(dmtn);
						bookmarks.nodesWereRemoved(parent,indices,nodes);
					} else {
						log.warning("couddn't remove bookmark as its parent was null! bm=" + dmtn);
					}
			}
		}
	}

	public void launch() {
		Bookmark b = getSelectedBookmark();
		if (b != null) {
			openBookmark(b);
		}
	}

	public void mkdir() {
		log.fine("mkdir pressed");
		String dest = (String)JOptionPane.showInputDialog(BookmarksBar.this, "Create Directory:", "Create Directory", JOptionPane.QUESTION_MESSAGE, null, null, "");
		if (dest != null && dest.trim().length() > 0) {
			DefaultMutableTreeNode parent = (DefaultMutableTreeNode) ct.getNode();
			Bookmark b = new Bookmark(dest);
			DefaultMutableTreeNode child = new DefaultMutableTreeNode(b);
			parent.add(child);
			bookmarks.nodesWereInserted(parent, new int[] {parent.getChildCount() - 1});
			ct.selectNode(child);
		}
	}


	public void move() {}

	private Bookmark getSelectedBookmark() {
		DefaultMutableTreeNode dmtn = getSelectedNode();
		if (dmtn != null) {
			return  (Bookmark) dmtn.getUserObject();
		}
		return null;
	}
	private DefaultMutableTreeNode getSelectedNode() {
		DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode) ct.getSelectedNode();
		return dmtn;
	}

	public void rename() {
		Bookmark b = getSelectedBookmark();
		if (b != null) {
			String dest = (String)JOptionPane.showInputDialog(BookmarksBar.this, "rename " + b.getName() + " to:", "Rename", JOptionPane.QUESTION_MESSAGE, null, null, b.getName());
			if (dest != null) {
				b.setName(dest);
			}
		}
	}


	public void copy() {
	}

	public void duplicate() {
		Bookmark b = getSelectedBookmark();
		if (b != null) {
			String dest = (String)JOptionPane.showInputDialog(BookmarksBar.this, "duplicate " + b.getName() + " new name:", "Duplicate", JOptionPane.QUESTION_MESSAGE, null, null, b.getName());
			if (dest != null) {
				addBookmark(b.getF1(), b.getF2(), dest);
			}
		}
	}
}
