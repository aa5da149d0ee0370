/*
 * Shows one tree of bookmarks, shared by every bar through a static model that is read once when
 * the class loads, with buttons above it that open the home directory, open the temp directory or
 * add a bookmark folder. Requests to open a bookmark go to the Opener callback: the bar opens file
 * lists, restores a single view, or restores a frame of views, depending on the bookmark's kind.
 * Every edit changes DefaultMutableTreeNodes directly, then notifies the shared DefaultTreeModel
 * so each tree built on it updates, then saves the expansion state. Edits come from menus, keys,
 * dialogs and drag and drop. Commander focus and theme colours only affect how the bar is drawn.
 */
package uk.co.braleria.commander.bookmarks;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.jdom.Element;

import uk.co.braleria.commander.AppProperties;
import uk.co.braleria.commander.gui.CommanderFocus;
import uk.co.braleria.commander.gui.ThemeListener;
import uk.co.braleria.commander.gui.Themeable;
import uk.co.braleria.commander.gui.TreeExpansionStateSaver;
import uk.co.braleria.commander.gui.ViewStateTransferData;
import uk.co.braleria.commander.gui.file.Vfile;
import uk.co.braleria.commander.gui.util.ActionBuilder;
import uk.co.braleria.commander.io.ImageProvider;

/**
 * Bookmarks bar: home, temp and new folder buttons above a tree of bookmarks.
 */
public class BookmarksBar extends JPanel implements Themeable
{
    private final static Logger log = Logger.getLogger(BookmarksBar.class.getName());
   
    /**
     * Callback that receives every open request from the tree, the popup menu and the home and
     * temp buttons; it is set once in the constructor.
     */
    private Opener opener;
    private final CommanderFocus cf;
    /**
     * Keys are held weakly, so registering a bar here does not keep it alive once nothing else
     * refers to it.
     */
    private static Set<BookmarksBar> bars=Collections.newSetFromMap(new WeakHashMap<BookmarksBar,Boolean>());
    /**
     * One model shared by every bar's JTree; each edit below fires its change events through this
     * model so all trees stay in step.
     */
    private static DefaultTreeModel bookmarks;
    
    private static BookmarkReader br=BookmarkReader.getInstance();

    private JTree jt;
    private static File tmpDir;
    private static File homeDir;
    private Action mkdirAction;

    static {
        // Static initialisers run in textual order, so br is already assigned here because it is
        // declared above this block; bookmarkIcon is declared below but is not used here.
        bookmarks=br.readBookmarks(true);
        homeDir=new File(System.getProperty("user.home"));
        tmpDir=new File(System.getProperty("java.io.tmpdir"));
        // Dumps the loaded tree with getBookmarksPrintout, one indented line per node.
        log.fine("bookmarks="+getBookmarksPrintout(bookmarks));
        
    }

    /**
     * Loaded once and shared by all renderers; only multi-panel view bookmarks show it.
     */
    private static final Icon bookmarkIcon=ImageProvider.getInstance().getIcon("icons/16/bookmark.png");

    /**
     * The popup menu uses these three actions; each one works on the current selection, not on the
     * node under the mouse.
     */
    private final AbstractAction duplicateAction=new AbstractAction("Duplicate..",
            ImageProvider.getInstance().getIcon("icons/16/edit_add.png")) {
        public void actionPerformed(ActionEvent e) { duplicate(); }};
    private final AbstractAction renameAction=new AbstractAction("Rename..",
            ImageProvider.getInstance().getIcon("icons/16/filesaveas.png")) {
        public void actionPerformed(ActionEvent e) { rename(); }};
    private final AbstractAction deleteAction=new AbstractAction("Delete",
            ImageProvider.getInstance().getIcon("icons/16/editdelete.png")) {
        public void actionPerformed(ActionEvent e) { delete(); }};

    /**
     * Depth-first text dump of the model, starting at the root with zero indent; the root must be
     * a DefaultMutableTreeNode or the cast fails.
     */
    private static String getBookmarksPrintout(TreeModel bm) {
        StringBuffer sb=new StringBuffer();
        int level=0;
        appendNode(sb,(DefaultMutableTreeNode)bm.getRoot(), level);
        return sb.toString();
    }
    /**
     * Writes level spaces, the node's user object and a newline, then recurses into each child one
     * level deeper. A root with a folder "Work" holding "src" gives the root at column 0, " Work"
     * and "  src".
     */
    private static void appendNode(StringBuffer sb, DefaultMutableTreeNode root, int level) {
        for(int i=0;i<level;i++) sb.append(' ');
        sb.append(root.getUserObject());
        sb.append('\n');
        for(Enumeration e=root.children();e.hasMoreElements();) {
            appendNode(sb, (DefaultMutableTreeNode)e.nextElement(), level+1);
        }
    }

    /**
     *
     * @param opener - object that opens the chosen bookmark
     */
    public BookmarksBar(Opener opener, CommanderFocus cf)
    {
        super(new BorderLayout(3,3));
        // Registers the bar in the weak static set before any of its parts are built.
        bars.add(this);

        this.opener=opener;
        this.cf=cf;

        // One row of three equal cells, so the home, temp and new-folder buttons always share the
        // width equally.
        JPanel homePanel=new JPanel(new GridLayout(1,3,2,2));
        homePanel.setBorder(BorderFactory.createEmptyBorder(2,2,2,2));
        add(homePanel,BorderLayout.NORTH);
        homePanel.add(getHomeButton());
        homePanel.add(getTmpButton());
        homePanel.add(getMkDirButton());

        JPanel treePan=new JPanel(new BorderLayout(2,2));
        add(treePan);

        // Built on the static shared model, so this tree shows the same nodes as every other bar.
        jt=new JTree(bookmarks);
        // Must run before setupDnD and setupCommanderFocus, because both attach listeners to jt.
        // It also attaches the popup menu, whose mkdir entry reads mkdirAction; getMkDirButton has
        // already set that field above.
        setupTree(jt);

        treePan.add(new JScrollPane(jt));
        setupDnD();
        setupCommanderFocus();
        new ThemeListener(this);

        // tss is an instance field initialiser, so it is assigned after super() and before this
        // body runs, even though it is declared further down.
        if(tss.saveFileExists()) {
            log.fine("restoring bookmark treestate");
            try {
                tss.restoreTreeState(jt);
            } catch (TreeExpansionStateSaver.CannotRestoreStateException e) {
                log.log(Level.WARNING,"couldn't restore tree state",e);
            }
        } else {
            log.fine("tss savefile !exists: expanding level1");

            // maybe first load, try and open level 1 and don't save anything
            TreeModel model=jt.getModel();
            // With no saved state, each top-level child is expanded by building the two-element
            // path root to child.
            Object root=model.getRoot();
            if(root!=null) {
                int childCount=model.getChildCount(root);
                Object[] path=new Object[2];
                path[0]=root;
                for(int i=0;i<childCount;i++) {
                    path[1]=model.getChild(root,i);
                    jt.expandPath(new TreePath(path));
                }
            }
        }

        // The listener is added only after restoring or expanding, so those startup expansions do
        // not write the state file; any later expand or collapse saves it at once.
        jt.addTreeExpansionListener(new TreeExpansionListener() {
            public void treeExpanded(TreeExpansionEvent event) {
                BookmarksBar.this.saveTreeState();
            }
            public void treeCollapsed(TreeExpansionEvent event) {
                BookmarksBar.this.saveTreeState();
            }
        });
    }

    /**
     * show the focus border while the bookmarks tree holds the commander focus
     */
    private void setupCommanderFocus() {
        // GAP is 6, and the focus border is 3 of empty space plus a 3-pixel line, also 6. Swapping
        // the two borders therefore never moves the contents. Until setColors has run, focusBorder
        // is null, so gaining focus before then sets no border.
        final Border emptyBorder=BorderFactory.createEmptyBorder(GAP,GAP,GAP,GAP);
        cf.addListener(new CommanderFocus.CommanderFocusListener() {
            public void focusChanged(Component lostFocus, Component gainedFocus) {
                if(!hasCommanderFocus()) {
                    setBorder(emptyBorder);
                } else {
                    setBorder(focusBorder);
                }
            }
        });
        // When the tree gets keyboard focus, the bar claims commander focus. That fires the
        // listener above, which swaps in the focus border.
        jt.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e) {
                cf.giveFocus(BookmarksBar.this);
            }
        });
    }

    public boolean hasCommanderFocus() {
        return cf.hasFocus(this);
    }

    /** the bookmarks tree takes the keyboard focus given to the bar */
    public void requestFocus() {
        // The keyboard focus goes to the tree itself, so the focus listener above then claims
        // commander focus.
        jt.requestFocus();
    }

    private void saveTreeState() {
        tss.saveTreeState(jt);
    }

    /**
     * saves and restores the expansion state of the bookmarks tree
     */
    TreeExpansionStateSaver tss=new TreeExpansionStateSaver(
        new File(AppProperties.getInstance().getPrefsDirectory(),"bookmarktreestate.xml"),true);

    /**
     * Hides the root, so its children appear as top-level entries. Allows a single selection only,
     * because every action reads exactly one selected node.
     */
    private void setupTree(JTree jt) {
        jt.setRootVisible(false);
        jt.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        jt.setAutoscrolls(true);
        
        // Draws each node from its Bookmark rather than from toString. super is passed a null
        // value, so the default text is empty until a Bookmark supplies a name.
        jt.setCellRenderer(new DefaultTreeCellRenderer() {
            // Three-pixel left inset in front of each label.
            final Border b=BorderFactory.createEmptyBorder(0,3,0,0);
            public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
                   boolean expanded, boolean leaf, int row, boolean hasFocus) {
                DefaultMutableTreeNode dmtn=(DefaultMutableTreeNode)value;
                JLabel jl=(JLabel)super.getTreeCellRendererComponent(tree, null, sel,
                        expanded, leaf, row, hasFocus);
                jl.setBorder(b);
                // Opaque is needed for setColors' background to be painted behind the text.
                jl.setOpaque(true);
                if(dmtn!=null) {
                    Bookmark b=getBookmark(dmtn);
                    // b is null only when the node's user object is null; such a node keeps the
                    // empty text and the default font.
                    if(b!=null) { // TreeNode is not necessarily Bookmark
                        jl.setText(b.getName());
                        // Folders are bold and have no icon. Multi-panel view bookmarks get the
                        // bookmark icon with the text on its right. All others are plain with no
                        // icon.
                        if(b.isDirectory()) {
                            jl.setFont(boldFont);
                            jl.setText(jl.getText());
                            jl.setIcon(null);
                        } else if(b.isViewBookmark() && !b.isSinglePanelBookmark()) {
                            jl.setIcon(bookmarkIcon);
                            jl.setFont(plainFont);
                            jl.setVerticalTextPosition(SwingConstants.CENTER);
                            jl.setHorizontalTextPosition(SwingConstants.RIGHT);
                        } else {
                            jl.setIcon(null);
                            jl.setFont(plainFont);
                        }
                    }
                }
                setColors(jl, sel);
                return jl;
            }

            private void setColors(JLabel jl,boolean isSelected) {
                // Until setColors has supplied all three theme colours, the default renderer
                // colours are left as they are.
                if(backColor==null || foreColor==null || selColor==null) return;
                if(isSelected) {
                    jl.setBackground(selColor);
                    // A selected row inverts the theme: the selection colour fills the cell and
                    // the background colour becomes the text colour.
                    jl.setForeground(backColor);
                } else {
                    jl.setBackground(backColor);
                    jl.setForeground(foreColor);
                }
            }
            });


        jt.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // A double click opens in the current frame; a single click only selects.
                if(e.getClickCount()==2) {
                    openSelectedBookmark(false);
                }
            }
        });

        // These keyboard actions work on the selection, like the popup actions, but are kept
        // separate from them and bound by name below.
        AbstractAction delAction=new AbstractAction("delete") {
            public void actionPerformed(ActionEvent e) { delete(); }
        };
        AbstractAction openAction=new AbstractAction("open") {
            public void actionPerformed(ActionEvent e) { openSelectedBookmark(false); }
        };
        AbstractAction openInNewFrameAction=new AbstractAction("open_new_frame") {
            public void actionPerformed(ActionEvent e) { openSelectedBookmark(true); }
        };

        // This map is used while the tree or any component inside it has focus. The ctrl mask
        // comes from AppProperties rather than being fixed.
        InputMap im = jt.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap am = jt.getActionMap();
        am.put("deleteaction", delAction);
        am.put("openaction", openAction);
        am.put("open_new_frame", openInNewFrameAction);
        
        // Backspace and Delete both ask to delete the selected node; the deletion still needs
        // confirmation.
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), "deleteaction");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "deleteaction");

        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,0), "openaction");
        // Ctrl+Enter opens a multi-panel view bookmark in a new frame; for other kinds the flag is
        // ignored.
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,AppProperties.getInstance().getCtrlMask()), "open_new_frame");
        jt.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_F2,0), "none"); // F2 runs a user command, not the tree's cell editor

        setupPopup(jt);
    }

    /**
     * The popup trigger is checked on both press and release, because platforms differ in which of
     * the two events reports it.
     */
    private void setupPopup(JTree jt) {
        jt.addMouseListener(new MouseAdapter() {
            private void moused(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    JPopupMenu menu=buildMenu(e);
                    menu.show(jt, e.getX(), e.getY());
                }
            }
            public void mousePressed(MouseEvent e) { moused(e); }
            public void mouseReleased(MouseEvent e) { moused(e); }
        });
    }

    /**
     * The folder, duplicate, rename and delete entries are always present. The extra "open in new
     * window" entry depends on the bookmark under the pointer, which may differ from the selection
     * the other entries act on.
     */
    private JPopupMenu buildMenu(MouseEvent me) {
        JPopupMenu menu=new JPopupMenu();
        menu.add(mkdirAction);
        menu.addSeparator();
        menu.add(duplicateAction);
        menu.add(renameAction);
        menu.add(deleteAction);
        if(me!=null) {
            final Bookmark bm=getBookmarkAtMouse(me);
            // Only view bookmarks get the entry; it passes true so the views open in a new frame
            // whether or not they are single-panel.
            if(bm!=null && bm.isViewBookmark()) {
                menu.addSeparator();
                menu.add(new AbstractAction("Open "+bm.getName()+" in new window") {
                    public void actionPerformed(ActionEvent e) {
                        opener.restoreFrameViews(bm.getName(),bm.getEl(),true);
                    }
                });
            }
        }
        return menu;
    }

    /**
     * ask opener to open it
     */
    private void openSelectedBookmark(boolean openViewBookmarkInNewFrame) {
        // Folders and an empty selection do nothing. View bookmarks are restored as a single view
        // or as frame views. Every other bookmark opens its file list. A
        // CannotOpenBookmarkException becomes an error dialog instead of propagating.
        Bookmark b=getSelectedBookmark();
        if(b!=null && !b.isDirectory()) {
            try {
                if(b.isViewBookmark()) {
                    if(b.isSinglePanelBookmark()) {
                        opener.restoreSingleView(b.getEl());
                    } else {
                        opener.restoreFrameViews(b.getName(), b.getEl(),openViewBookmarkInNewFrame);
                    }
                } else {
                    opener.open(b.getFiles());
                }
            } catch (CannotOpenBookmarkException e) {
                JOptionPane.showMessageDialog(this, "Couldn't open bookmark:\n   "+e.getMessage(),
                        "Open bookmark", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * assume treeNode holds a Bookmark, and return it
     */
    private Bookmark getBookmark(TreeNode treeNode) {
        // Returns null when the node's user object is null. Any other non-Bookmark user object
        // makes the cast throw ClassCastException.
        log.finest("getBookmark treeNode hasparent="+(treeNode.getParent()!=null));
        return (Bookmark)((DefaultMutableTreeNode)treeNode).getUserObject();
    }

    private JButton getHomeButton() {

        // Each press opens a one-element list holding the user.home directory that was read when
        // the class loaded.
        Action homeAction=new AbstractAction("home") {
            public void actionPerformed(ActionEvent e)
            {
                    try {
                        opener.open(Collections.singletonList(homeDir));
                    } catch (CannotOpenBookmarkException e1) {
                        JOptionPane.showMessageDialog(BookmarksBar.this,
                            "Couldn't open home bookmark:\n   "+e1.getMessage()+"\n(url="+homeDir+")",
                            "Go Home", JOptionPane.ERROR_MESSAGE);
                    }
            }
        };
        homeAction.putValue(Action.SHORT_DESCRIPTION, "Open your home directory");
        // 'H' as an int is 72, the same value as KeyEvent.VK_H, so this gives an Alt+H mnemonic.
        homeAction.putValue(Action.MNEMONIC_KEY,(int)'H');
        homeAction.putValue(Action.SMALL_ICON, ImageProvider.getInstance().getIcon("icons/16/gohome.png"));
        JButton jb=new JButton(homeAction);
        // The button is not focusable, so clicking it leaves keyboard focus on the tree or panel.
        // Clearing the text leaves it showing only the icon, while the action keeps its name.
        jb.setFocusable(false);
        jb.setText("");
        return jb;
    }

    private JButton getTmpButton() {

        // Same pattern as the home button, built through ActionBuilder and opening the
        // java.io.tmpdir directory read when the class loaded.
        Action tmpAction = ActionBuilder.getInstance().init(new AbstractAction(){
            public void actionPerformed(ActionEvent e) {
                try {
                    opener.open(Collections.singletonList(tmpDir));
                } catch (CannotOpenBookmarkException e1) {
                    JOptionPane.showMessageDialog(BookmarksBar.this,
                        "Couldn't open temporary directory bookmark:\n   "+e1.getMessage()+"\n(url="+tmpDir+")",
                        "Go Home", JOptionPane.ERROR_MESSAGE);
                }
            }
        })
        .tooltip("Open Temporary Directory")
        .icon(ImageProvider.getInstance().getIcon("icons/16/file_temporary.png"))
        .name("tmp")
        .mnemonicKey(KeyEvent.VK_T)
        .get();
        JButton jb=new JButton(tmpAction);
        jb.setFocusable(false);
        jb.setText("");
        return jb;
    }

    private JButton getMkDirButton()
    {
        // The action is stored in a field because the popup menu reuses the same instance, so the
        // button and the menu share one enabled state.
        mkdirAction = ActionBuilder.getInstance().init(new AbstractAction() {
            public void actionPerformed(ActionEvent e) { mkdir(); }
        }).tooltip("New Bookmarks Folder")
            .icon(ImageProvider.getInstance().getIcon("icons/16/folder_new.png"))
            .name("Create Folder")
            .get();

        JButton jb=new JButton(mkdirAction);
        jb.setText("");
        jb.setFocusable(false);
        return jb;
    }
    
    final static Font plainFont=new Font("lucida sans",Font.PLAIN,12);
    final static Font italicPlainFont=new Font("lucida sans",Font.ITALIC,12);
    final static Font boldFont=new Font("lucida sans",Font.BOLD,12);

    /**
     * All three stay null until setColors is called; the renderer skips colouring while any of
     * them is null.
     */
    private Color backColor, foreColor, selColor;
    /**
     * Equals 2 * borderWidth, matching the total inset of the focus border so its insets match the
     * empty border's.
     */
    private static final int GAP=6;
    private final int borderWidth=3;
    private Border focusBorder;

    /**
     * Outer empty margin and inner coloured line, each borderWidth (3) thick, for a total inset of
     * 6 on every side.
     */
    private Border createFocusBorder(Color c) {
        return BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(borderWidth, borderWidth, borderWidth, borderWidth), BorderFactory.createLineBorder(c, borderWidth));
    }

    /**
     * Sets the theme colours on the tree and keeps them for the renderer. It rebuilds the focus
     * border from the selection colour, re-applies it if the bar has focus now, and repaints.
     */
    public void setColors(Color backColor, Color foreColor, Color selColor) {
        jt.setBackground(backColor);
        jt.setForeground(foreColor);
        this.backColor=backColor;
        this.foreColor=foreColor;
        this.selColor=selColor;
        focusBorder=createFocusBorder(selColor);
        if(hasCommanderFocus()) setBorder(focusBorder);
        repaint();
    }

    /**
     * Flavor for moving nodes inside the tree. Its representation class is the empty marker class
     * below, but getTransferData returns a DefaultMutableTreeNode, never an instance of that
     * class.
     */
    private static final DataFlavor bookmarkFlavor=new DataFlavor(BookmarkTransferData.class ,"CommanderBond bookmark");
    
    private void setupDnD() {
        // can drop from outside, add bookmark when this happens
        DropTargetListener dtl=new DropTargetListener() {
            // Acceptance is decided only here, since dragOver and dropActionChanged do nothing.
            // Dropped views and tree bookmarks are accepted as moves, dropped file lists as
            // copies, and anything else is rejected.
            public void dragEnter(DropTargetDragEvent evt) {
                if(evt.isDataFlavorSupported(ViewStateTransferData.dataFlavor)) {
                    evt.acceptDrag(DnDConstants.ACTION_MOVE);
                } else if(evt.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                    evt.acceptDrag(DnDConstants.ACTION_COPY);
                } else if(evt.isDataFlavorSupported(bookmarkFlavor)) {
                    evt.acceptDrag(DnDConstants.ACTION_MOVE);
                } else {
                    log.finer("reject drag supported flavors="+evt.getCurrentDataFlavorsAsList());
                    evt.rejectDrag();
                }
            }

            public void dragOver(DropTargetDragEvent dropTargetDragEvent) {
            }

            public void dragExit(DropTargetEvent dropTargetEvent) {
            }

            public void dropActionChanged(DropTargetDragEvent evt) {
            }

            // Logs whether the drop arrives on the event thread, then hands all the work to
            // onDrop.
            public void drop(final DropTargetDropEvent evt) {
                log.fine("drop isEdt="+SwingUtilities.isEventDispatchThread());
                BookmarksBar.this.onDrop(evt);
            }
        };
        jt.setDropTarget(new DropTarget(this, dtl));

        // Drags start only from the tree, are offered as moves, and show the default copy cursor.
        DragSource ds=new DragSource();
        ds.createDefaultDragGestureRecognizer(jt, DnDConstants.ACTION_MOVE, new DragGestureListener() {
            public void dragGestureRecognized(DragGestureEvent dge) {
                // The local DragSource is passed in, so the drag is started from the same source
                // that recognised the gesture.
                BookmarksBar.this.onDrag(dge, ds);
            }
        });
    }

    private void onDrag(DragGestureEvent dge, DragSource ds) {
        // With no Bookmark node selected, no drag starts; the gesture is only logged.
        Transferable t=getTransferable();
        if(t!=null) {
            log.finer("starting drag now");
            ds.startDrag(dge,DragSource.DefaultCopyDrop,t, new DragSourceListener() {
                public void dragEnter(DragSourceDragEvent dsde) {
                    log.finest("dragenter");
                }
                public void dragOver(DragSourceDragEvent dsde) {
                    log.finest("dragOver");
                }
                public void dropActionChanged(DragSourceDragEvent dsde) {
                    log.finest("dropActionChanged");
                }
                public void dragExit(DragSourceEvent dse) {
                    log.finest("dragExit");
                }
                // The move is done entirely on the drop side in dropBookmark, so the end of the
                // drag needs no clean-up here.
                public void dragDropEnd(DragSourceDropEvent dsde) {
                    log.finest("dragDropEnd");
                }
            });
        } else {
            log.fine("nothing to transfer");
        }
    }

    /**
     * Has no members and no instances; it only gives bookmarkFlavor its own class.
     */
    private static final class BookmarkTransferData {
    }

    /**
     * wrap the selected bookmark node for dragging
     * @return null if nothing suitable is selected
     */
    private Transferable getTransferable() {
        final DefaultMutableTreeNode b=getSelectedNode();
        // Folder nodes also qualify if they carry a Bookmark; nodes with any other user object
        // cannot be dragged.
        if(b!=null && b.getUserObject()!=null && b.getUserObject() instanceof Bookmark) {
            log.finer("start drag sels="+b);
            return new Transferable() {
                public DataFlavor[] getTransferDataFlavors() {
                    return new DataFlavor[] {bookmarkFlavor};
                }
                public boolean isDataFlavorSupported(DataFlavor flavor) {
                    return bookmarkFlavor.equals(flavor);
                }
                public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
                    boolean dataFlavorSupported=isDataFlavorSupported(flavor);
                    log.finer("getTransferData dataFlavorSupported="+dataFlavorSupported);
                    if(!dataFlavorSupported) {
                        throw new UnsupportedFlavorException(flavor);
                    }
                    // Hands back the dragged node itself, which dropBookmark then detaches from
                    // its current parent and reinserts.
                    return b;
                }
            };
        }
        log.warning("ignore drag as bad/no sel");
        return null;
    }

    /**
     * handle a dropped view, file list or bookmark
     */
    private void onDrop(DropTargetDropEvent evt)  {
        // Each accepted branch ends at dropComplete(true). The reject branch returns early so
        // dropComplete is never called after rejectDrop. Flavor or IO failures report the drop as
        // failed.
        try{
            log.finer("onDrop evt="+evt);
            if(evt.isDataFlavorSupported(ViewStateTransferData.dataFlavor)) {
                evt.acceptDrop(evt.getDropAction());
                log.fine("accept drop ViewStateTransferData");
                Object data=evt.getTransferable().getTransferData(ViewStateTransferData.dataFlavor);
                ViewStateTransferData transferData = (ViewStateTransferData) data;
                // The name is asked for later, on the event thread. The view is then appended at
                // the top level whatever the drop position, and a cancelled or empty name adds
                // nothing.
                final Element viewElement=transferData.getViewElement();
                // prompt for the name after the drop handler has returned
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        String name=(String)JOptionPane.showInputDialog(BookmarksBar.this,
                            "enter a name for the bookmark\n",
                            "Bookmark View",
                            JOptionPane.QUESTION_MESSAGE,
                            null, null, null);
                        if(name!=null && name.length()>0) {
                            addBookmark(viewElement, name, null, -1);
                        }
                    }
                });
            } else if(evt.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                evt.acceptDrop(DnDConstants.ACTION_COPY);
                log.fine("accept drop javafilelist");
                Object data=evt.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
                // Only the first dropped file is used; an empty list accepts the drop and adds
                // nothing.
                List<File> files=(List)data;
                if(files.size()>0) {
                    final File f=files.get(0);
                    log.finer("drop file="+f);
                    final Vfile vfile=new Vfile(f);
                    // prompt for the name after the drop handler has returned
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            // The drop point picks both the target folder and the slot, as in
                            // dropBookmark.
                            Point location=evt.getLocation();
                            createBookmark(getNearestParent(location), vfile,
                                getInsertIndex(location));
                        }
                    });
                }
            } else if(evt.isDataFlavorSupported(bookmarkFlavor)) {
                evt.acceptDrop(evt.getDropAction());
                log.fine("accept drop bookmark");
                dropBookmark(evt);
            } else {
                log.finer("no flavors supported");
                evt.rejectDrop();
                return;
            }
            evt.dropComplete(true);
        } catch(UnsupportedFlavorException e) {
            log.log(Level.WARNING, "UnsupportedFlavorException", e);
            evt.dropComplete(false);
        } catch(IOException e) {
            log.log(Level.WARNING,"IOException",e);
            evt.dropComplete(false);
        }
    }
    
    /**
     * Moves the dragged node to the folder and slot nearest the drop point. Dropping at its
     * current index, or into itself or one of its own descendants, does nothing.
     */
    private void dropBookmark(DropTargetDropEvent evt) {
        try {
            DefaultMutableTreeNode bookmarkNode=(DefaultMutableTreeNode)evt.getTransferable().getTransferData(bookmarkFlavor);
            Point dropLocation=evt.getLocation();
            DefaultMutableTreeNode newParent=getNearestParent(dropLocation);
            DefaultMutableTreeNode oldParent=(DefaultMutableTreeNode)bookmarkNode.getParent();
            log.fine("oldParent="+oldParent.getUserObjectPath()+" newP="+newParent.getUserObjectPath());
            int newIndex=getInsertIndex(dropLocation);
            int oldIndex=oldParent.getIndex(bookmarkNode);
            log.fine("move node="+bookmarkNode+" from index="+oldIndex+" to index="+newIndex);
            if(oldParent==newParent && oldIndex==newIndex) {
                log.fine("ignoring drop as is no-op");
                return;
            }
            // isNodeAncestor is also true when newParent is the dragged node, so dropping a folder
            // onto itself or below itself is ignored instead of failing in insert.
            if(newParent.isNodeAncestor(bookmarkNode)) {
                log.fine("ignoring drop as dropNode is ancestor of target node");
                return;
            }
            // getIndex returns -1 when the node is not a child of its recorded parent. The move
            // then only inserts, and no removal event is fired.
            boolean removeNodes=(oldIndex>=0);
            if(removeNodes) {
                oldParent.remove(oldIndex);
            } else {
                log.warning("couldn't remove node="+bookmarkNode+" from parent="+oldParent+" as index was="+oldIndex);
            }
            
            // getInsertIndex gives -1 only when getClosestPathForLocation found no row, meaning
            // the tree shows no rows.
            if(newIndex<0) {
                // no node near the drop so add to top of list
                newParent.insert(bookmarkNode,0);
                newIndex=0;
            } else {
                // if moving the node in the array now alters the position to insert at, fix this
                if(removeNodes && newParent==oldParent && oldIndex<newIndex) newIndex--;
                newParent.insert(bookmarkNode, newIndex);
            }
            // Both tree changes are made first; listeners then get one removal event and one
            // insertion event with the indices worked out above.
            if(removeNodes) {
                bookmarks.nodesWereRemoved(oldParent, new int[] {oldIndex}, new Object[] {bookmarkNode});
            }
            bookmarks.nodesWereInserted(newParent, new int[] {newIndex});
            
            saveTreeState();
            
            // Selecting also scrolls the moved node into view, expanding its ancestors if needed.
            selectNode(bookmarkNode);
        } catch(UnsupportedFlavorException e) {
            log.log(Level.WARNING, "UnsupportedFlavorException", e);
        } catch(IOException e) {
            log.log(Level.WARNING,"IOException",e);
        }
    }

    /**
     * Missing paths and directories can be bookmarked; an existing plain file gets an error dialog
     * instead. The name defaults to the file's name. Cancel adds nothing, but an empty name is
     * accepted here.
     */
    private void createBookmark(DefaultMutableTreeNode parent, Vfile vf, int index) {
        if(vf!=null) {
            if( !vf.exists() || vf.isDirectory() ) {
                log.finer("prompt user for create bookmark vfile="+vf);
                String name=(String)JOptionPane.showInputDialog(this,
                        "enter a name for the bookmark\n" + vf.getName(),
                        "Create Bookmark",
                        JOptionPane.WARNING_MESSAGE,
                        null, null, vf.getName());
                if(name!=null) {
                    addBookmark(name, parent, index,vf.getFile());
                }
            } else {
                JOptionPane.showMessageDialog(this, "can't bookmark files, only directories",
                    "Create Bookmark", JOptionPane.ERROR_MESSAGE);
            }
        }
    }
    
    /**
     * interface to call back to commander to open file
     */
    public static interface Opener {
        /**
         * Only open declares CannotOpenBookmarkException; callers in this class turn it into an
         * error dialog.
         */
        public void open(List<File> files) throws CannotOpenBookmarkException;
        public void restoreFrameViews(String name, Element viewBookmarks, boolean openInNewFrame);
        public void restoreSingleView(Element el);
    }

    /**
     *
     * @param name - name of the new bookmark
     * @param parent - directory node to add to, root if null
     * @param index - position in parent, appended if negative
     * @param files - files the bookmark points to
     */
    public void addBookmark(String name, DefaultMutableTreeNode parent, int index, File... files) {
        log.fine("addBookmark name="+name);
        // Bookmark.createBookmark builds the file bookmark; placement, events, saving and
        // selection are shared with the view variant below.
        Bookmark b=Bookmark.createBookmark(name,files);
        log.fine("b="+b);
        addBookmark(b,parent,index);
    }

    private void addBookmark(Bookmark b, DefaultMutableTreeNode parentNode, int index) {
        DefaultMutableTreeNode parent=(DefaultMutableTreeNode)(parentNode==null ? jt.getModel().getRoot() : parentNode);

        DefaultMutableTreeNode child=new DefaultMutableTreeNode(b);
        // Marks the node as a leaf bookmark. getNearestParent relies on this, so drops and new
        // folders aimed at it go to its parent instead.
        child.setAllowsChildren(false);

        int i;
        // A negative index appends, and i records the real position for the event. A parent with 4
        // children gets the node at 4.
        if(index<0) {
            parent.add(child);
            i=parent.getChildCount()-1;
        } else {
            parent.insert(child, index);
            i=index;
        }

        log.fine("inserted node="+child+" @"+index+" i="+i);
        bookmarks.nodesWereInserted(parent, new int[] {i});
        saveTreeState();
        selectNode(child);
    }

    /**
     * Same as the file variant, except that the bookmark wraps a saved view element instead of
     * files.
     */
    public void addBookmark(Element el, String name, DefaultMutableTreeNode parent, int index) {
        Bookmark b=Bookmark.createBookmark(name,el);
        addBookmark(b,parent,index);
    }

    /**
     * return sel if a directory bookmark or if its parent if it isn't
     * if nothing in tree selected, return its root ie. top level
     */
    private DefaultMutableTreeNode getCwd() {
        TreePath tp=jt.getSelectionPath();
        TreeNode result;
        if(tp==null) {
            result=(DefaultMutableTreeNode)jt.getModel().getRoot();
        } else {
            TreeNode sel=(TreeNode)tp.getLastPathComponent();
            result=getNearestParent(sel);
        }
        return (DefaultMutableTreeNode)result;
    }

    private DefaultMutableTreeNode getNearestParent(Point location) {
        // getClosestPathForLocation picks the nearest row even below the last one, so the root is
        // used only when the tree shows no rows.
        TreePath tp=jt.getClosestPathForLocation(location.x,location.y);
        if(tp==null) {
            // not over any item so use the root
            log.fine("not closestpath adding to root");
            return (DefaultMutableTreeNode)jt.getModel().getRoot();
        } else {
            TreeNode nearestNode=(TreeNode)tp.getLastPathComponent();
            return (DefaultMutableTreeNode)getNearestParent(nearestNode);
        }
    }

    /**
     * -1 if no node is near the location
     * parent.getChildCount if the nearest node is the directory itself
     * otherwise the index after the nearest node
     */
    private int getInsertIndex(Point insertLocation) {
        // Example: the nearest row is folder A with 5 children, so the result is 5 and the node is
        // appended inside A. If the nearest row is the leaf at index 2 of its folder, the result
        // is 3, just after it.
        TreePath tp=jt.getClosestPathForLocation(insertLocation.x,insertLocation.y);
        if(tp==null) return -1;
        TreeNode nearestNode=(TreeNode)tp.getLastPathComponent();
        DefaultMutableTreeNode parent=getNearestParent(insertLocation);
        return parent==nearestNode ? parent.getChildCount() :  parent.getIndex(nearestNode) + 1;
    }

    /**
     * get the node or its parent if it isn't a directory bookmark
     */
    private TreeNode getNearestParent(TreeNode sel) {
        // Folder and leaf are told apart by allowsChildren, not by Bookmark.isDirectory. Leaves
        // made by addBookmark refuse children; nodes made by mkdir keep the default of allowing
        // them.
        if(!sel.getAllowsChildren()) {
            return sel.getParent();
        } else {
            return sel;
        }
    }

    /**
     * delete selected dir or bookmark after the user confirms
     */
    public void delete() {
        // Deleting a folder node removes its whole subtree.
        DefaultMutableTreeNode dmtn=getSelectedNode();
        if(dmtn!=null) {
            Bookmark b=getBookmark(dmtn);
            // Any node with a Bookmark user object, folders included, gets the named message; the
            // generic directory message is used only when the user object is null.
            String message=b==null ? "Delete bookmark directory?" : "Delete bookmark "+b.getName()+" ?";
            if( JOptionPane.YES_OPTION==JOptionPane.showConfirmDialog(this, message, "Delete", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)) {
                    DefaultMutableTreeNode parent=(DefaultMutableTreeNode)dmtn.getParent();
                    if(parent!=null) {
                        Object[] nodes={dmtn};
                        // The index is read before remove, because once detached the node is no
                        // longer a child of parent and its position is lost.
                        int[] indices={bookmarks.getIndexOfChild(parent, dmtn)};
                        parent.remove(dmtn);
                        bookmarks.nodesWereRemoved(parent, indices, nodes);
                        saveTreeState();
                    } else {
                        log.warning("couddn't remove bookmark as its parent was null! bm="+dmtn);
                    }
            }
        }
    }

    /**
     * prompt user for name, create dir at selected position in tree
     * - where selection is the dirBm, or parent of fileBm
     * - if no selection, use root of tree
     */
    public void mkdir() {
        log.fine("mkdir pressed");
        String dest=(String)JOptionPane.showInputDialog(this,
                "Create Bookmarks Directory:",
                "Create Bookmarks Directory",
                JOptionPane.QUESTION_MESSAGE,
                null, null, "");
        // Blank or whitespace-only names are refused, but the name is stored untrimmed. The new
        // folder is always appended at the end of the folder getCwd picks.
        if(dest!=null && dest.trim().length()>0) {

            DefaultMutableTreeNode parent=getCwd();
            Bookmark b=new Bookmark(dest);
            DefaultMutableTreeNode child=new DefaultMutableTreeNode(b);
            parent.add(child);
            bookmarks.nodesWereInserted(parent,new int[] { parent.getChildCount()-1 });
            saveTreeState();
            
            selectNode(child);
        }
    }

    /**
     * given a TreeNode, builds tree path and selects from root
     * expands.
     */
    private void selectNode(DefaultMutableTreeNode child) {
        if(child!=null) {
            // JTree.scrollPathToVisible expands the ancestors, which fires the expansion listener
            // and so saves the tree state.
            TreePath tp=new TreePath(child.getPath());
            jt.setSelectionPath(tp);
            jt.scrollPathToVisible(tp);
        }
    }

    private Bookmark getBookmarkAtMouse(MouseEvent me) {
        // Unlike getClosestPathForLocation, this gives null when the pointer is over no row, so
        // clicking empty space adds no "open in new window" entry.
        TreePath tp=jt.getPathForLocation(me.getX(), me.getY());
        if(tp!=null) {
            DefaultMutableTreeNode dmtn=(DefaultMutableTreeNode)tp.getLastPathComponent();
            if(dmtn!=null) {
                return getBookmark(dmtn);
            }
        }
        return null;
    }

    /**
     * @return the selected bookmark, null if no selection
     */
    private Bookmark getSelectedBookmark() {
        DefaultMutableTreeNode dmtn=getSelectedNode();
        if(dmtn!=null) {
            return getBookmark(dmtn);
        } else {
            return null;
        }
    }

    /**
     *
     * @return null if none
     */
    private DefaultMutableTreeNode getSelectedNode() {
        TreePath tp=jt.getSelectionPath();
        if(tp==null) return null;
        return (DefaultMutableTreeNode)tp.getLastPathComponent();
    }

    public void rename() {
        DefaultMutableTreeNode dmtn=getSelectedNode();
        Bookmark b;
        // The Bookmark is renamed in place, so every tree sharing the model shows the new name
        // after nodeChanged. Folders can be renamed, and an empty name is accepted.
        if(dmtn!=null && (b=(Bookmark)dmtn.getUserObject())!=null) {
            String dest=(String)JOptionPane.showInputDialog(this, "rename "+b.getName()+" to:", "Rename",
                    JOptionPane.QUESTION_MESSAGE,
                    null, null, b.getName());
            if(dest!=null) {
                b.setName(dest);
                bookmarks.nodeChanged(dmtn);
            }
        }
    }

    public void duplicate() {
        DefaultMutableTreeNode dmtn=getSelectedNode();
        Bookmark b;
        // Folders cannot be duplicated; only leaf bookmarks are cloned.
        if(dmtn!=null && (b=(Bookmark)dmtn.getUserObject())!=null && !b.isDirectory()) {
            String dest=(String)JOptionPane.showInputDialog(this, "duplicate "+b.getName()+" new name:",
                    "Duplicate",
                    JOptionPane.QUESTION_MESSAGE, null, null, b.getName());
            if(dest!=null) {
                TreeNode parent=dmtn.getParent(); // could avoid down cast here
                Bookmark b2;
                try {
                    b2 = (Bookmark)b.clone();
                    b2.setName(dest);
                    // The copy goes into the original's index, so it lands just before the
                    // original: an original at 2 gets the copy at 2 and moves to 3.
                    addBookmark(b2, (DefaultMutableTreeNode)parent, parent.getIndex(dmtn));
                } catch (CloneNotSupportedException e) {
                    log.log(Level.WARNING, "exception", e);
                }
            }
        }
    }
}
