/*
 * Shows one directory from disk in a sortable CommanderTable backed by a FileTableModel, with a
 * location field, a draggable folder icon and refresh and parent buttons above it. Navigation goes
 * through openFile, which passes only existing directories on to setFile; setFile blocks input,
 * loads the model asynchronously, then fills the location field and restores a selection. Key
 * actions, the popup menu and double-clicks read the selection through getSelectedFiles or
 * getSelectedVfiles and start file operations such as open, launch, zip and tar extraction, move,
 * duplicate, mkdir and touch. Drops and pastes enter through save, which picks a handler by data
 * flavor; tree streams are written recursively by saveNode while input is blocked. Changes are
 * announced through the shared FileEventManager, and the view's state is saved as a prefix
 * followed by the directory path.
 */
package uk.co.braleria.commander.gui.file;

import com.ice.tar.TarArchive;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import ns.MacApp;
import ns.TaskTimer;
import ns.gui.SwingWorker3;

import org.jdesktop.swingx.decorator.Filter;

import spin.Spin;

import uk.co.braleria.commander.AppProperties;
import uk.co.braleria.commander.BooleanComparator;
import uk.co.braleria.commander.CannotSaveStateException;
import uk.co.braleria.commander.LongComparator;
import uk.co.braleria.commander.NameComparator;
import uk.co.braleria.commander.NotSupportedException;
import uk.co.braleria.commander.gui.CannotRestoreSavedStateException;
import uk.co.braleria.commander.gui.CannotSaveException;
import uk.co.braleria.commander.gui.CommanderFocus;
import uk.co.braleria.commander.gui.CommanderFrame;
import uk.co.braleria.commander.gui.CommanderViewPanel;
import uk.co.braleria.commander.gui.Commandule;
import uk.co.braleria.commander.gui.CommanduleContext;
import uk.co.braleria.commander.gui.CreateFileDialogBuilder;
import uk.co.braleria.commander.gui.DndHelper;
import uk.co.braleria.commander.gui.ExceptionHandler;
import uk.co.braleria.commander.gui.FileLauncher;
import uk.co.braleria.commander.gui.ProgressUpdater;
import uk.co.braleria.commander.gui.ctable.ColumnSpec;
import uk.co.braleria.commander.gui.ctable.CommanderSelectionUtilities;
import uk.co.braleria.commander.gui.ctable.CommanderTable;
import uk.co.braleria.commander.gui.ctable.DateRenderer;
import uk.co.braleria.commander.gui.ctable.MarkRenderer;
import uk.co.braleria.commander.gui.ctable.SizeRenderer;
import uk.co.braleria.commander.gui.ctable.SortDirection;
import uk.co.braleria.commander.gui.ctable.StringRenderer;
import uk.co.braleria.commander.gui.ctable.TableRenderable;
import uk.co.braleria.commander.gui.usercommands.CommandManager;
import uk.co.braleria.commander.gui.util.ActionBuilder;
import uk.co.braleria.commander.gui.util.ActionDispatcher;
import uk.co.braleria.commander.gui.util.GuiUtilities;
import uk.co.braleria.commander.gui.util.WeakListener;
import uk.co.braleria.commander.gui.zip.CannotOpenZipException;
import uk.co.braleria.commander.gui.zip.ZipPanel;
import uk.co.braleria.commander.io.FileEventManager;
import uk.co.braleria.commander.io.FileListTransferable;
import uk.co.braleria.commander.io.FileNode;
import uk.co.braleria.commander.io.FileRecognizer;
import uk.co.braleria.commander.io.FileUtils;
import uk.co.braleria.commander.io.ImageProvider;
import uk.co.braleria.commander.io.treestream.Node;
import uk.co.braleria.commander.io.treestream.TreeStream;

/**
 * the panel that can load a directory from disk and render it in a table with several sortable columns
 */
public class DirectoryPanel extends CommanderViewPanel implements DndHelper.DndHandler, FileSelector, ProgressUpdater, WindowListener {
	private static final Logger	log						= Logger.getLogger(DirectoryPanel.class.getName());
	/**
	 * Shared event hub: the file changes made here are reported through it, with deleted, created
	 * and changed lists in that order, so open views can refresh their listings.
	 */
	protected final FileEventManager	fem	= FileEventManager.getInstance();
	/**
	 * After each successful load it holds the directory's absolute path. Pressing Enter in it
	 * opens the typed path, and Up and Down are forwarded to the table.
	 */
	protected JTextField				locationField	= new JTextField();
	private final JScrollPane		jsp;
	private final FileTableModel			tableModel;
	/**
	 * Built in setupTable once the columns exist; getSelectedVfiles and getSelectedRowCount
	 * delegate to it, so selection queries must not run before setupTable.
	 */
	private CommanderSelectionUtilities<Vfile> csu;

	/**
	 * Bound to a key and also shown in the popup; the popup refreshes its enabled state on opening
	 * and forces it back on when closing.
	 */
	private final PasteToNewFileAction pasteToNewFileAction = new PasteToNewFileAction(this);
	/**
	 * Folder icon left of the location field that doubles as a drag source for the whole current
	 * directory.
	 */
	private final JLabel dirLabel;

	/**
	 * Context providing the current directory and the file selection.
	 */
	private CommanduleContext commanduleContext = new CommanduleContext() {
		// Null until a directory has been loaded, because getCurrentDirectory returns null when
		// the model holds no directory.
		public File getDirectory() {
			return DirectoryPanel.this.getCurrentDirectory();
		}
		public java.util.List<File> getSelectedFiles() {
			// Commands get the selected rows together with the marked rows, so a marked but
			// unselected file still counts.
			return DirectoryPanel.this.getSelectedFiles(true, true, false);
		}
	};

	/**
	 * constructor
	 * @param mf the commander frame
	 */
	public DirectoryPanel(CommanderFrame mf, CommanderFocus cf) {
		// The model is created inline because nothing can run before super; it is read back from
		// the table on the next line instead of being kept in a local.
		super(new BorderLayout(), cf, mf, new CommanderTable(new FileTableModel()));

		this.tableModel = (FileTableModel) table.getModel();

		this.locationField.setAutoscrolls(true);

		// Columns, sort order and the selection helper csu must exist before the drag support and
		// actions below can query the selection.
		setupTable();

		// The row header starts drags and accepts drops of RECEIVE_FLAVORS; this panel and the
		// table are extra drop targets, and this panel supplies the transferable and handles the
		// drop.
		new DndHelper.DndHelperBuilder(RECEIVE_FLAVORS, rowHeaderTable, this)
			.otherDropTargets(this, table)
			.shouldStartDragCheck(this).create();

		jsp = new JScrollPane(table);
		jsp.setRowHeaderView(rowHeaderTable);

		JPanel northPan = new JPanel(new BorderLayout(2, 2));
		final JScrollPane locScrollpane = new JScrollPane(locationField);
		// The scrollbar is always shown so that a path wider than the field can still be scrolled
		// sideways.
		locScrollpane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);

		northPan.add(locScrollpane);
		dirLabel = new JLabel(ImageProvider.getInstance().getIcon("icons/16/folder.png"));
		northPan.add(dirLabel, BorderLayout.WEST);

		dirLabel.setVerticalAlignment(JLabel.TOP);
		// Small top and left padding so that the icon lines up with the text in the field beside
		// it.
		dirLabel.setBorder(BorderFactory.createEmptyBorder(2, 1, 0,0));

		final Dimension d = new Dimension(20,20);
		dirLabel.setPreferredSize(d);
		// Not focusable, so keyboard focus moves between the field and the table without stopping
		// on the icon.
		dirLabel.setFocusable(false);
		dirLabel.setOpaque(true);

		// the directory label is a drag source for the current directory
		new DndHelper.DndHelperBuilder(new DataFlavor[]{},
			dirLabel,
			new DndHelper.DndHandler() {
			// Nothing is dropped here: the helper was given an empty flavor array, so this label
			// only acts as a drag source.
			public void drop(DropTargetDropEvent evt, final Transferable transferable) {}  //no-op as drags from here only
			// The drag carries the current directory as a one-element file list; returning null
			// when no directory is loaded means no drag takes place.
			public Transferable getTransferable(DragGestureEvent evt) {
				final File dir = getCurrentDirectory();
				if (dir==null) return null;
				return new FileListTransferable(Collections.singletonList(dir), dirLabel);
			}
		}).shouldStartDragCheck(new DndHelper.StartDrag() {
			// A drag from the icon starts only when a directory is loaded, which matches the null
			// check in getTransferable.
			public boolean shouldStartDrag(DragGestureEvent evt) {
				return getDirectory() !=null ;
			}
		}).create();

		// refreshAction and openParentAction are instance field initializers, which run after
		// super returns and before this body, so they already exist here.
		final JButton jb = GuiUtilities.createIconButton(refreshAction);
		final JButton opButton = GuiUtilities.createIconButton(openParentAction);

		Box buttonBox = new Box(BoxLayout.LINE_AXIS);
		buttonBox.add(jb);
		buttonBox.add(opButton);

		northPan.add(buttonBox, BorderLayout.EAST);
		add(northPan, BorderLayout.NORTH);
		add(jsp);

		setupActions();
		setupPopup();

		// Enter in the location field opens the typed path; openFile shows a dialog for a missing
		// path or a plain file, so a typo never loads anything.
		locationField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				File f = AppProperties.getFile(locationField.getText());
				openFile(f);
			}
		});

		//integrate locationfield with commander table navigation
		final ActionMap am = locationField.getActionMap();
		// Up and Down in the location field run the table's own Up and Down actions, so the
		// selection moves while the caret stays in the field.
		InputMap im = locationField.getInputMap(WHEN_FOCUSED);
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "up");
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "down");
		am.put("up", table.getForwardAction(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0)));
		am.put("down", table.getForwardAction(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0)));

		init();
		// The panel listens to its frame so that each window activation makes the model check the
		// disk for changes.
		log.fine("adding windowactivation listener");

		// weakly registered so the frame doesn't keep this panel alive
		WeakListener wl = new WeakListener(this, WindowListener.class) {
			// Runs once the panel itself is no longer reachable: the proxy removes itself from the
			// frame and the event is dropped, so the frame does not keep calling a dead listener.
			public Object onNullObserver() {
				log.fine("null observer!");
				commanderFrame.removeWindowListener((WindowListener) getProxy());
				return null;
			}
		};
		// The frame holds only the proxy, so registering the panel this way does not keep the
		// panel alive.
		commanderFrame.addWindowListener((WindowListener) wl.getProxy());
	}

	/**
	 * returns the filename of the specified view row.
	 * @param viewRow
	 * @return
	 */
	public String getRowName(int viewRow) {
		// The view index must be converted because sorting and filtering reorder rows; for example
		// view row 0 may be model row 7 after a sort by size. Returns null when the model has no
		// element at that row.
		final int modelRow = table.convertRowIndexToModel(viewRow);
		Vfile file = getModel().getElement(modelRow);
		return (file==null) ?	null: file.getName();
	}

	/**
	 * Same view-to-model conversion as getRowName; a missing element counts as not a directory
	 * rather than throwing.
	 */
	public boolean isDirectory(int viewRow) {
		final int modelRow = table.convertRowIndexToModel(viewRow);
		final Vfile file = getModel().getElement(modelRow);
		return file==null?false:file.isDirectory();
	}

	private void setupTable() {
		// Shared by all column renderers: directories are drawn bold and plain files in the normal
		// font, with rows converted to model order first.
		final TableRenderable tr = new TableRenderable() {
			FileRecognizer fr = FileRecognizer.getInstance();
			public void setupRenderLabel(JLabel jl, int viewRow, int viewColumn) {
				final int modelRow = table.convertRowIndexToModel(viewRow);
				final Vfile fn = getModel().getElement(modelRow);
				if (fn !=null) jl.setFont(fn.isDirectory()?AppProperties.boldFont:AppProperties.plainFont);
			}
		};
		// assign renderers
		final ColumnSpec[] columns = {
				ColumnSpec.createColumnSpec(FileTableModel.MARK, "mark_column_w", 5).setRenderer(new MarkRenderer(tr)).comparator( new BooleanComparator(), SortDirection.descending),
				ColumnSpec.createColumnSpec(FileTableModel.NAME, "name_column_w", 200).setRenderer(new StringRenderer(tr)).comparator( new NameComparator(), SortDirection.ascending),
				ColumnSpec.createColumnSpec(FileTableModel.SIZE, "size_column_w", 50).setRenderer(new SizeRenderer(tr) {
					// A size of -1 is shown as <DIR>; any other value goes to the normal size
					// formatting. The cast expects the SIZE column to hold Long values.
					public Object getAttributeValue(Object attributeValue, int row, int column) {
						if (((Long)attributeValue).longValue()==-1L) return "<DIR>";
						return super.getAttributeValue(attributeValue, row, column);
					}
				}).comparator(new LongComparator(), SortDirection.descending),
				ColumnSpec.createColumnSpec(FileTableModel.DATE, "date_column_w", 120).setRenderer(new DateRenderer(tr)).comparator( new LongComparator(), SortDirection.descending),
				ColumnSpec.createColumnSpec(FileTableModel.EXT, "ext_column_w", 50).setRenderer(new StringRenderer(tr)).comparator( new NameComparator(), SortDirection.ascending)
			};
		//add a post filter built from the directory filter
		table.addPostFilter(new CommanderTable.FilterFactory() {
			// The table asks this factory for a filter built by createDirectoryFilter over the
			// SIZE column, and applies it after its own filters.
			public Filter getFilter() { return createDirectoryFilter(FileTableModel.SIZE); }
		});
		// Column order follows the array: mark, name, size, date, extension. Each spec carries its
		// saved-width key, default width, renderer and the sort direction used when its header is
		// first clicked.
		table.configureColumns(Arrays.asList(columns));
		table.setCommanderFocusOwner(cf, this);
		csu = new CommanderSelectionUtilities<Vfile>(table, cf, this);
		// The initial sort is by name; the NAME spec makes that ascending.
		table.setSort(FileTableModel.NAME);
	}

	/**
	 * set the colors
	 * @param backColor
	 * @param foreColor
	 * @param selColor
	 */
	public void setColors(Color backColor,  Color foreColor, Color selColor) {
		// The viewport and row header are painted too, so the empty area under a short listing
		// matches the table background.
		log.fine("setting colors.. back="+backColor+" fore="+foreColor+" sel="+selColor);
		super.setColors(backColor, foreColor, selColor);
		this.setBackground(backColor);
		jsp.getViewport().setBackground(backColor);
		jsp.getRowHeader().setBackground(backColor);
		locationField.setBackground(backColor);
		locationField.setForeground(foreColor);
	}

	private void setupActions() {
		// Each action's keystroke and command name are bound on the table, so the shortcuts work
		// while the table has focus.
		table.registerAction(findAction, refreshAction, browseNewViewAction, copyPathsAction, copyNamesAction,
				copyContentsAction, markAction, openParentAction, openChildAction, deleteAction, escapeAction,
				enterAction, locationFieldAction, jumpDownAction, jumpUpAction, pasteToNewFileAction);
		// backspace also deletes
		table.getInputMap(WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), deleteAction.getValue(Action.ACTION_COMMAND_KEY));
	}

/**
 * Renames the selected and marked files whose names contain spaces, after one confirmation that
 * also says how many target names already exist. Only successful renames are reported and selected
 * afterwards.
 */
Action replaceSpacesAction = ActionBuilder.getInstance().init(new AbstractAction() {
	// Counts the targets that already exist, for the warning only; it changes nothing and does not
	// stop the rename.
	private int findExistings(List<File> sources) {
		int i=0;
		for (File f : sources) {
			if (getTargetFile(f).exists()) i++;
		}
		return i;
	}

	private File getTargetFile(File sourceFile) {
		// The target keeps the parent directory and replaces every space, so "my old file.txt"
		// becomes "my_old_file.txt" in the same folder.
		return new File(sourceFile.getParentFile(), sourceFile.getName().replaceAll(" ","_"));
	}
	public void actionPerformed(ActionEvent e) {
		final List<File> selected = getSelectedFiles(true, true, false);
		final List<File> sources = new ArrayList<File>();
		for (File f : selected) {
			// Names without a space are left out, so selecting only such files shows no dialog at
			// all.
			if (f.getName().indexOf(' ')!=-1) sources.add(f);
		}
		if (!sources.isEmpty()) {
			final Object[] possibleValues = {"Rename", "Cancel"};
			final int existings = findExistings(sources);
			// With one file the prompt names it, otherwise it says "N files"; for example 3 files
			// with 1 existing target ask to rename 3 files and warn that 1 will be overwritten.
			final int selectedValue = JOptionPane.showOptionDialog(DirectoryPanel.this,
				"Are you sure you want to rename "+(sources.size()==1?sources.get(0).getName(): (sources.size()+" files"))+"?"+
				(existings==0?"":"\n "+existings+" file(s) will be overwritten") ,
				"Replace spaces in name(s)",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null,
				possibleValues, possibleValues[0]);
			// Index 0 is "Rename"; "Cancel" gives 1 and closing the dialog gives -1, both of which
			// skip renaming.
			if (0==selectedValue) {
				final List<File> renamedFrom = new ArrayList<File>();
				final List<File> renamedTo = new ArrayList<File>();
				for (File sourceFile : sources) {
					final File destinationFile = getTargetFile(sourceFile);
					log.fine("sourcefile="+sourceFile+" destinationFile="+destinationFile);
					// A failed rename shows its own error dialog and the loop goes on, so one bad
					// file does not stop the others.
					if (sourceFile.renameTo(destinationFile)) {
						renamedFrom.add(sourceFile);
						renamedTo.add(destinationFile);
					} else {
						JOptionPane.showMessageDialog(DirectoryPanel.this, "Couldn't rename "+sourceFile, "Rename", JOptionPane.ERROR_MESSAGE);
					}
				}
				// Both lists grow together, so this is true as soon as any rename succeeded.
				if (!(renamedFrom.isEmpty() && renamedTo.isEmpty())) {
					// The old names go in the deleted list and the new names in the created list,
					// so views drop and add rows before the new names are selected.
					FileEventManager.getInstance().fireEvent(renamedFrom, renamedTo, null);
					selectFiles(renamedTo);
				}
			}
		}

	}
}).icon(ImageProvider.getInstance().getIcon("icons/16/filesaveas.png")).name("Replace spaces in name(s)").tooltip("Rename the file(s) replacing spaces with underscores").get();



	/**
	 * Action to focus the location field for keyboard editing.
	 */
	Action locationFieldAction = ActionBuilder.getInstance().init(new AbstractAction() {
		// Selecting the text first lets typing replace the whole path at once.
		public void actionPerformed(ActionEvent e) {
			locationField.selectAll();
			locationField.requestFocus();
		}
	}).keyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_L, ctrlMask)).command("lbar").get();

	/**
	 * action to descend into the selected (or current) directory for as long
	 * as it holds a single child directory
	 */
	Action jumpDownAction = ActionBuilder.getInstance().init(new AbstractAction() {
		// Starts from the first selected directory, or the current one when none is selected, and
		// descends while a directory holds exactly one entry and that entry is a directory. For
		// example, if a holds only b and b holds only c, which has two files, it opens a/b/c.
		public void actionPerformed(ActionEvent e) {
			final File currDir = getDirectory().getFile();
			final File startDir = getFirstSelectedDirectory();
			File f = (startDir==null?currDir:startDir);
			File[] childdirs;
			// listFiles returns null for an unreadable directory or a plain file, which also ends
			// the walk.
			while ((childdirs=f.listFiles())!=null && childdirs.length==1) {
				File dir = childdirs[0];
				if (!dir.isDirectory()) break;
				f=dir;
			}
			// Nothing opens when the walk never left the current directory, for example when the
			// start directory already has several entries.
			if (!f.equals(currDir)) openFile(f);
			else log.fine("ignoring jumpdown f="+f);
		}
	}).keyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, ctrlMask)).icon(ImageProvider.getInstance().getIcon("icons/16/2rightarrow.png")).name("Jump over empty dirs").command("jumpdown").tooltip("jump to first descendant directory that has children").get();

	/**
	 * action to jump up to the first directory that contains
	 * more than one file
	 */
	Action jumpUpAction = ActionBuilder.getInstance().init(new AbstractAction() {
		// Climbs the parents of the current directory and stops at the first one with more than
		// one entry. For /x/y/z where y holds only z and x holds y and w, it opens /x. If no
		// ancestor qualifies, it stops at the root.
		public void actionPerformed(ActionEvent e) {
			File currDir = getDirectory().getFile();
			File f = currDir;
			File parent;
			while ((parent=f.getParentFile())!=null) {
				f = parent;
				final String[] names = f.list();
				// list returns null for an unreadable directory, and such a directory does not
				// stop the climb.
				if (names!=null && names.length>1) break;
			}
			if (!f.equals(currDir)) openFile(f);
			else log.fine("ignoring jumpup f="+f);
		}
	}).keyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, ctrlMask)).icon(ImageProvider.getInstance().getIcon("icons/16/2leftarrow.png")).command("selectancestor").name("Jump over empty dirs").tooltip("jump to first ancestor directory that has children").get();

	DeleteAction deleteAction = new DeleteAction(this, this, this);
	/**
	 * Static, so it is set when the class is initialised, before the instance field initializers
	 * that pass it to keyStroke run.
	 */
	static final int ctrlMask = AppProperties.getInstance().getCtrlMask();
	/**
	 * Ctrl+Enter opens the single selected entry in a new panel instead of this one.
	 */
	Action browseNewViewAction = ActionBuilder.getInstance().init(new AbstractAction() {
		public void actionPerformed(ActionEvent e) { browseInNewView(); }
	}).keyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, ctrlMask)).command("browsenewview").get();


	/**
	 * Ctrl+R reloads the current directory from disk.
	 */
	Action refreshAction = ActionBuilder.getInstance().init(new AbstractAction("") {
		public void actionPerformed(ActionEvent e) { refresh(); }
	}).icon(ImageProvider.getInstance().getIcon("icons/16/reload.png")).tooltip("Reload current directory from filesystem").keyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_R, AppProperties.getInstance().getCtrlMask())).command("refresh").get();

	/**
	 * action to open the parent dir
	 */
	Action openParentAction = ActionBuilder.getInstance().init(new AbstractAction("") {
		// The directory being left is passed as the selection, so after going up its row is
		// selected in the parent listing. Nothing happens at a filesystem root or with no
		// directory loaded.
		public void actionPerformed(ActionEvent e) {
			Vfile vf = getDirectory();
			if (vf!=null) {
				Vfile parent = vf.getParentFile();
				if (parent!=null) openFile(parent, vf);
				else log.fine("ignoring openparent as parent==null");
			} else log.fine("ignoring openparent as dir==null");
		}
	}).icon(ImageProvider.getInstance().getIcon("icons/16/1uparrow.png")).keyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0)).command("openparent").tooltip("Open parent directory").get();

	/**
	 * Plain Enter goes through onEnter, which decides by the number and type of the selected
	 * entries.
	 */
	Action enterAction = ActionBuilder.getInstance().init(new AbstractAction("") {
		public void actionPerformed(ActionEvent e) { onEnter(); }
	}).keyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0)).command("enter").get();

	/**
	 * action to open the first selected entry
	 */
	Action openChildAction = ActionBuilder.getInstance().init(new AbstractAction("") {
		// Uses only the first selected row and ignores marked rows; openFile shows an error
		// instead when that row is a plain file.
		public void actionPerformed(ActionEvent e) {
			List<Vfile> files = getSelectedVfiles(true, false, false);
			if (!files.isEmpty()) {
				final Vfile child = files.get(0);
				if (child!=null) openFile(child, null);
				else log.fine("ignoring openparent as child==null");
			} else {
				log.fine("ignoring openchild 0 files selected");
			}
		}
	}).keyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0)).command("openchild").tooltip("Open child directory").get();
	/**
	 * the find action
	 */
	private FindAction findAction = new FindAction(this);

	/**
	 * Like the delete and list-tar actions, it receives this panel three times, once for each role
	 * the panel fills.
	 */
	private RenameAction renameAction = new RenameAction(this, this, this);

	/**
	 * actions to copy a selection of files to the clipboard as names/paths/contents
	 */
	private Action copyPathsAction = new CopyPathsAction(this, this);
	private Action copyNamesAction = new CopyNamesAction(this, this);
	private Action copyContentsAction = new CopyContentsAction(this, this);

	/**
	 * opens the selection in a new view
	 */
	private void browseInNewView() {
		// Works only when exactly one entry is selected or marked; the new panel is added next to
		// this one, opens that entry and takes the focus.
		List<Vfile> f = getSelectedVfiles(true, false, true);
		if (f.size()==1) {
			DirectoryPanel zp = new DirectoryPanel(commanderFrame, cf);
			commanderFrame.addTabule(this, zp, 0);
			zp.openFile(f.get(0), null);
			zp.getFocus();
		} else {
			log.fine("ignoring browseInNewView as "+f.size()+" selected files");
		}
	}

	/**
	 * Reloads the same directory through openFile with no entry to select, so the selection goes
	 * back to the first row.
	 */
	private void refresh() {
		final Vfile directory = getDirectory();
		if (directory!=null) openFile(directory, null);

	}

	public CommanderFocus getCommanderFocus() { return cf; }
	public 	CommanderFrame getCommanderFrame() { return commanderFrame; }
	/**
	 * called by row/table mouse listener or action perform
	 * @param f
	 */
	private void onSingleFileClicked(File f) {
		// Decides what a single chosen entry does: on a Mac an .app directory asks to launch or
		// browse, other directories open here, zip files ask to browse, extract or launch, tar
		// files go to onTar, and anything else is launched.
		if (f.isDirectory()) {
			if (MacApp.isMac() && f.getName().endsWith(".app")) {
				Object[] possibleValues = {"Launch", "Browse", "Cancel"};
				int selectedValue = JOptionPane.showOptionDialog(DirectoryPanel.this, "What do want to do with the Application?","Application", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,null, possibleValues, possibleValues[0]);
				// Index 0 launches and 1 browses; "Cancel" and closing the dialog (-1) do nothing.
				if (0==selectedValue) {
					fl.tryLaunch(f);
				} else if (1==selectedValue) {
					openFile(Vfile.getVfile(f), null);
				}
			} else {
				openFile(Vfile.getVfile(f), null);
				log.fine("adding to history");
			}
		} else {
			FileRecognizer fileRecognizer = FileRecognizer.getInstance();
			if (FileRecognizer.isZipFile(f)) {
				log.fine("onEnter with zipfile="+f);
				Object[] possibleValues = {"Browse in CB", "Extract", "Launch", "Cancel"};
				int selectedValue = JOptionPane.showOptionDialog(DirectoryPanel.this, "What do want to do with the zip file?","Zip file found..", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,null, possibleValues, possibleValues[0]);
				// Index 0 browses in a new panel, 1 extracts, 2 launches; 3 or -1 from closing do
				// nothing.
				if (0==selectedValue) {
					browseZip(f);
				} else if (1==selectedValue) {
					final Vfile cwd = getDirectory();
					// The extract dialog starts in the user's home directory when no directory is
					// loaded.
					final File dir = (cwd==null)?new File(System.getProperty("user.home")):cwd.getFile();
					final String title = "Extract zip contents";
					// Null means the user cancelled, and then nothing is extracted.
					final File destinationDir = new CreateFileDialogBuilder().withTitle(title).withMessage("Extract to:").withOkText("Extract").showDialogForFile(DirectoryPanel.this, dir);
					log.fine("destinationdir="+destinationDir);
					if (destinationDir!=null) {
						// The result of mkdirs is not checked here; the isDirectory test that
						// follows catches both a failed mkdirs and a path that names a plain file.
						if (!destinationDir.exists()) destinationDir.mkdirs();
						if (destinationDir.isDirectory()) {
							try {
								// Input is blocked with a cancel option, and the inner finally
								// unblocks it whether extraction succeeds or throws.
								blockInputWithCancel("Extracting:\n "+f);
								try {
									// Spin.off returns a proxy for this interface; calls through
									// it run off the event thread while the GUI keeps painting,
									// and the result comes back here. Only extractZip is used on
									// this path.
									final TarStractor ts = (TarStractor) Spin.off(new TarStractor() {	public List<File> extractTar(File tar, File to) { return null; }
									public List<File> extractZip(File f, File destinationDir) throws IOException { return extractZipfile(f, destinationDir); }});

									final java.util.List<File> toplevels = ts.extractZip(f, destinationDir);
									log.finer("extracted toplevels="+toplevels);
									// Only the top-level extracted entries are reported, one per
									// first-level name in the archive.
									fem.fireAdded(toplevels.toArray(new File[toplevels.size()]));
									final Vfile cdir = getDirectory();
									final File currDir = (cdir==null)?null:cdir.getFile();
									// The new entries are selected only when the archive was
									// extracted into the directory on show, since other folders
									// have no rows here.
									if (destinationDir.equals(currDir)) {
										log.finer("selecting files="+toplevels);
										selectFiles(toplevels);
									}
								} finally {
									unblockInput();
								}
							} catch (Exception e) {
								log.log(Level.WARNING, "couldn't extract zip", e);
								JOptionPane.showMessageDialog(DirectoryPanel.this,"Couldn't extract "+f, "Extract zip contents", JOptionPane.ERROR_MESSAGE);
							}
						} else {
							JOptionPane.showMessageDialog(DirectoryPanel.this,"Destination must be a directory!\n ("+destinationDir+" is a file)", "Extract zip contents", JOptionPane.ERROR_MESSAGE);
						}
					}
				} else if (2==selectedValue) {
					fl.tryLaunch(f);
				}
			} else {
				if (fileRecognizer.isTarFile(f, true)) {
					onTar(f);
				} else {
					fl.tryLaunch(f);
				}
			}
		}
	}

	/**
	 * Opens the archive in a new zip panel placed next to this one; an archive that cannot be read
	 * as a zip produces an error dialog.
	 */
	private void browseZip(File f) {
		ZipPanel zp = new ZipPanel(commanderFrame, cf);
		commanderFrame.addTabule(this, zp, 0);
		try {
			zp.openFile(f, null);
			zp.getFocus();
		} catch (CannotOpenZipException e) {
			log.log(Level.WARNING, "exception", e);
			JOptionPane.showMessageDialog(DirectoryPanel.this, "Cannot open zip file\n  " + e.getMessage(), "Browse zip file", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Writes every entry of the archive under destinationDir and returns the distinct top-level
	 * files and directories it touched. The ZipFile is closed in the finally whether or not an
	 * entry fails.
	 */
	private List<File> extractZipfile(File zipFile, File destinationDir) throws IOException {
		final ZipFile zf = new ZipFile(zipFile, ZipFile.OPEN_READ);


		try {
			final Enumeration<? extends ZipEntry> entries = zf.entries();
			int written=0;
			final Set<File> toplevels = new HashSet<File>();
			// Canonical paths resolve ".." and links, so the check below compares real locations.
			final String destinationPath = destinationDir.getCanonicalPath();
			while (entries.hasMoreElements()) {
				ZipEntry ze = entries.nextElement();
				String entryName = ze.getName();

				final File newFile = new File(destinationDir, entryName);
				// refuse entries that would end up outside the destination directory
				final String newPath = newFile.getCanonicalPath();
				// For destination /tmp/out, the entry "a/b.txt" resolves to /tmp/out/a/b.txt and
				// passes, while "../x.txt" resolves to /tmp/x.txt and throws. The trailing
				// separator keeps /tmp/outer from matching /tmp/out.
				if (!newPath.equals(destinationPath) && !newPath.startsWith(destinationPath + File.separator)) {
					throw new IOException("zip entry outside destination directory: " + entryName);
				}
				if (ze.isDirectory()) {
					// mkdirs returns false when the directory already exists, so the result is
					// only logged.
					boolean b = newFile.mkdirs();
					log.finer("mkdir="+newFile.getAbsolutePath()+" success="+b);
				} else {
					InputStream is = zf.getInputStream(ze);
					try {
						// Parent directories are created first because an archive may list a file
						// before, or without, an entry for its folder.
						newFile.getParentFile().mkdirs();
						OutputStream os = new FileOutputStream(newFile);
						try {
							byte buf[] = new byte[1024];
							int bytes=0;
							// Copies in 1024-byte chunks until read returns -1 and counts the
							// bytes for the log.
							for (int i; (i=is.read(buf))!=-1;) {
								os.write(buf, 0, i);
								bytes+=i;
							}
							log.finer("wrote "+bytes+" bytes to file="+newFile.getAbsolutePath());
						} finally {
							os.close();
						}
					} finally {
						is.close();
					}
					// Counts file entries only, so the progress message ignores directory entries.
					++written;
				}



				//go back up tree until we get to top of tree
				File f = newFile;
				// Climbs from the new file to the child of destinationDir. For destination /d and
				// entry a/b/c.txt it goes from /d/a/b/c.txt to /d/a. File.equals compares paths,
				// and this matches because newFile was built from destinationDir itself.
				File parent;
				while (!destinationDir.equals(parent=f.getParentFile())) f=parent;
				//f is now the top-level file
				toplevels.add( f);
				// The blocking dialog shows progress after every entry.
				updateBlockMessage("wrote "+written+" entries");
			}
			// The set removes duplicates, so many entries under a/ yield a single a.
			return new ArrayList<File>(toplevels);
		} finally {
			zf.close();
		}


	}

	/**
	 * One selected or marked entry is handled by onSingleFileClicked; several are handed to the
	 * launcher together.
	 */
	public void onEnter() {
		final List<File> l = getSelectedFiles(true, true, true);
		if (l.isEmpty()) {
			// An Enter with nothing selected is ignored; the stack trace is recorded only at
			// FINEST so the caller can be found.
			if (log.isLoggable(Level.FINEST)) log.log(Level.FINEST, "enter on zero files -where did this come from?", new Throwable());
			return;
		}
		log.fine("onEnter, " + l.size() + " files selected");
		final File f = l.get(0);
		if (l.size()==1) {
			onSingleFileClicked(f);
		} else {
			fl.tryLaunch(l);
		}
	}

	/**
	 * Asks whether to extract, list or launch the tar file; extraction always goes into the
	 * current directory.
	 */
	private void onTar(final File f) {
		Object[] possibleValues = {"Extract", "List", "Launch", "Cancel"};
		final int selectedValue = JOptionPane.showOptionDialog(DirectoryPanel.this, "What do want to do with the tar file?","TAr file found..", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,null, possibleValues, possibleValues[0]);
		// Index 0 extracts, 1 lists, 2 launches; "Cancel" and -1 from closing do nothing.
		if (0==selectedValue) {
			try {
				blockInputWithCancel("Extracting " + f);
				try {
					// Run through a Spin proxy like the zip case; only extractTar is used here,
					// and it extracts into the current directory.
					TarStractor ts = (TarStractor) Spin.off(new TarStractor() {
						public List<File> extractTar(File f, File targetDir) throws IOException {return extractTarChive(f, getCurrentDirectory());}
						public List<File> extractZip(File zipFile, File destinationDir) { return Collections.emptyList(); }
					});

					List<File> topLevelFiles = ts.extractTar(f, getCurrentDirectory());
					// The top-level entries are reported as added and then selected when there are
					// any.
					fem.fireAdded(topLevelFiles.toArray(new File[topLevelFiles.size()]));
					if (!topLevelFiles.isEmpty()) {
						selectFiles(topLevelFiles);
					}
				} finally {
					unblockInput();
				}
			} catch (Exception e) {
				log.log(Level.WARNING, "exception", e);
				// The error dialog uses the "Extract" option label as its title.
				JOptionPane.showMessageDialog(DirectoryPanel.this, "Couldn't extract TAr file\n  " + e.getMessage(), (String)possibleValues[0], JOptionPane.ERROR_MESSAGE);
			}
		} else if (1==selectedValue) {
			listTarAction.listTar(f);
		} else if (2==selectedValue) {
			fl.tryLaunch(f);

		}
	}

	/**
	 * These overloads all end in selectFiles(List), converting between File and Vfile as needed.
	 */
	private void selectFile(File f) { selectFiles(f); }
	private void selectFile(Vfile f) { selectFiles(f); }
	private void selectFiles(File... files) { selectFiles(Arrays.asList(files)); }

	private void selectFiles(Vfile... files) { setSelectedFiles(Arrays.asList(files)); }

	private void setSelectedFilesList(List<File> d) { setSelectedFiles(Vfile.getVfiles(d)); }

	/**
	 * A null list is ignored, and a list is converted to Files before selecting.
	 */
	private void setSelectedFiles(List<Vfile> d) {
		log.finer("select file=" + d);
		if (d==null) return;
		selectFiles(Vfile.getFiles(d));
	}

	/**
	 * Finds each file's model row, drops those not in the current listing, converts the rest to
	 * view rows and selects them all, with the last one becoming the lead row. For example, a.txt
	 * at model row 4 and a missing b.txt select only the view row of a.txt. An empty result leaves
	 * the selection unchanged.
	 */
	public void selectFiles(List<File> files) {
		log.finest("select files="+files);
		final List<Vfile> l = Vfile.getVfiles(files);
		//convert to rows
		final List<Integer> ll = new ArrayList<Integer>(l.size());
		FileTableModel fsm = getModel();
		// No model means there is nothing to select.
		if (fsm==null) return;
		for (Vfile f : l) {
			final int row = fsm.indexOf(f);
			if (row>-1){
				log.finest("mrow="+row);
				ll.add(table.convertRowIndexToView(row));
			}
		}
		log.finest("table.select vrows="+ll);
		if (!ll.isEmpty()) table.selectRows(ll, ll.get(ll.size()-1));
	}

	/**
	 * The model is created once in the constructor and kept for the panel's whole life.
	 */
	private FileTableModel getModel() { return tableModel; }

	/**
	 * Opens the tar stream through FileUtils and extracts it into toDir, overwriting existing
	 * files because keepOldFiles is false. The panel is passed in as it implements
	 * ProgressUpdater, and only the top-level extracted entries are returned for selection.
	 */
	private List<File> extractTarChive(final File tarFile, final File toDir) throws IOException {
		log.fine("extracting tarfile from "+ tarFile+" to "+ toDir);
		FileUtils fileUtils = FileUtils.getInstance();
		InputStream in = fileUtils.getTarInputStream(tarFile);
		try {
			final TaskTimer tt = new TaskTimer();
			final TarArchive ta = new TarArchive(in);
			ta.setKeepOldFiles(false);
			final List<File> allFiles = ta.extractContents(toDir, this, TarArchive.ListMode.topLevelOnly);
			ta.closeArchive();
			// The size is divided by 1000, so a 2,500,000-byte archive logs as 2500k.
			log.fine("extracted "+allFiles.size()+" files took: "+tt.stopString()+" "+(tarFile.length()/1000)+"k");
			if (log.isLoggable(Level.FINER)) log.finer("extracted: "+allFiles);
			return allFiles;
		} finally {
			in.close();
		}
	}

	/**
	 * Shared by the popup menu and the List option of onTar.
	 */
	final ListTarAction listTarAction = new ListTarAction(this, this, this);

	/**
	 * Builds the popup menu and one mouse listener for both tables; the listener switches
	 * selection-based items on or off each time the popup opens and handles double-clicks.
	 */
	private void setupPopup() {
		final JPopupMenu popup = new JPopupMenu();

		// The frame-wide commander commands come first, followed by this panel's own actions.
		popup.add(ActionDispatcher.getInstance().createCommanderMenu(this));
		popup.addSeparator();

		popup.add(jumpDownAction);
		popup.add(jumpUpAction);
		popup.addSeparator();

		popup.add(findAction);

		// Sets the last-modified time of each selected and marked file to now, then reports them
		// all as changed so the date column refreshes. With nothing selected it shows a message
		// instead.
		Action touchAction = ActionBuilder.getInstance().init(new AbstractAction("Touch") {
				public void actionPerformed(ActionEvent e) {
					final List<File> sel = getSelectedFiles(true, true, false);
					if (!sel.isEmpty()) {
						for (File f : sel) {
							f.setLastModified(System.currentTimeMillis());
						}
						fem.fireEvent(null, null, sel);
					} else {
						JOptionPane.showMessageDialog(DirectoryPanel.this, "Please select a file");
					}
				}
			}).tooltip("Set the file(s)' last modified times to the current system time").get();
		popup.add(touchAction);
		popup.add(replaceSpacesAction);
		popup.add(new CreateEmptyFileAction(this));
		popup.add(pasteToNewFileAction);
		popup.add(new CreateZipAction(this, commanduleContext, this, this));
		// Treats the first selected or marked file as a zip whatever its extension; ZipPanel
		// reports a file it cannot read as a zip.
		Action openZip = ActionBuilder.getInstance().init(new AbstractAction("Browse zip file") {
				public void actionPerformed(ActionEvent e) {
					final List<File> sel = getSelectedFiles(true, true, false);
					if (!sel.isEmpty()) {
						browseZip(sel.get(0));
					} else {
						JOptionPane.showMessageDialog(DirectoryPanel.this, "Please select a file");
					}
				}
			}).icon(ImageProvider.getInstance().getIcon("icons/16/ark.png")).tooltip("Browse the first selected file (treat it like a .zip file)").get();
		popup.add(openZip);

		final CreateTarAction mkTar = new CreateTarAction(this, commanduleContext, this, this);
		popup.add(mkTar);
		popup.add(listTarAction);
		popup.addSeparator();
		popup.add(copyNamesAction);
		popup.add(copyPathsAction);
		popup.add(copyContentsAction);

		popup.addSeparator();
		final CreateDigestAction md5 = new CreateDigestAction(this, "MD5");
		popup.add(md5);
		final CreateDigestAction sha = new CreateDigestAction(this, "SHA");
		popup.add(sha);
		MouseAdapter ml = new MouseAdapter() {
			// The popup trigger is checked on press and on release because platforms raise it on
			// different events. The items that need a selection are enabled only when selected or
			// marked rows exist.
			private void mouse(MouseEvent e) {if (e.isPopupTrigger()) {
				boolean isSelection = table.isSelectedFiles(true, true);
				listTarAction.setEnabled(isSelection);
				mkTar.setEnabled(isSelection);
				md5.setEnabled(isSelection);
				sha.setEnabled(isSelection);
				copyNamesAction.setEnabled(isSelection);
				copyPathsAction.setEnabled(isSelection);
				pasteToNewFileAction.setEnabledState();
				popup.show(table, e.getX(), e.getY());
			}}
			public void mousePressed(MouseEvent e) {mouse(e);}
			public void mouseReleased(MouseEvent e) {mouse(e);}
			// A double-click acts on the first selected row only and ignores marked rows.
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					final List<File> l = getSelectedFiles(true, false, false);
					if (!l.isEmpty()) onSingleFileClicked(l.get(0));
				}
			}
		};
		// The row header gets the same listener, so the popup and double-click work on the mark
		// column too.
		table.addMouseListener(ml);
		rowHeaderTable.addMouseListener(ml);
		// the menu disables actions for what it shows; their keys (Ctrl+C, Ctrl+Shift+C, Ctrl+V) work again once it is gone
		popup.addPopupMenuListener(new PopupMenuListener() {
			// Cancelling or choosing an item hides the menu, and both paths re-enable the copy and
			// paste actions whose shortcuts also work outside the popup.
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				copyNamesAction.setEnabled(true);
				copyPathsAction.setEnabled(true);
				pasteToNewFileAction.setEnabled(true);
			}
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {}
			public void popupMenuCanceled(PopupMenuEvent e) {}
		});
	}

	// D R A G   A N D   D R O P
	private static final DataFlavor[] RECEIVE_FLAVORS = { TreeStream.DATAFLAVOR, DataFlavor.javaFileListFlavor,	DataFlavor.getTextPlainUnicodeFlavor() };
	/**
	 * A null event means a clipboard copy: the selected and marked files are used. For a real drag
	 * the row under the drag origin decides: if that row is neither selected nor marked only its
	 * file is dragged, otherwise the whole selection is. For example, with rows 2 and 3 selected,
	 * a drag from row 5 carries one file and a drag from row 3 carries both.
	 */
	public FileListTransferable getTransferable(final DragGestureEvent dge)  {
		if (dge==null) {
			List<File> sel = getSelectedFiles(true, true, false);
			if (sel.isEmpty()) {log.fine("ignore drag as sel.length==0");  return null; }
			return new FileListTransferable(sel, this);
		} else {
			final Point p = dge.getDragOrigin();
			int ro = table.rowAtPoint(p);
			if (ro>=0) {
				final int modelRow = table.convertRowIndexToModel(ro);
				if (!table.isRowSelected(ro) && !getModel().isMarked(modelRow)) {
					File f = getModel().getElement(modelRow).getFile();
					List<File> l = Collections.singletonList(f);
					return new FileListTransferable(l, this);
				} else {
					return getTransferable(null);
				}
			}
		}
		// Reached when the drag starts below the last row.
		log.fine("returning null transferable as x coord is not a row");
		return null;
	}

	/**
	 * The window is brought forward so the confirmation dialog is seen. YES_OPTION and OK_OPTION
	 * are both 0, so answering Yes saves, while No and Cancel do nothing.
	 */
	public void drop(DropTargetDropEvent evt, final Transferable transferable) {
		windowToFront();
		if ( JOptionPane.OK_OPTION == JOptionPane.showConfirmDialog(this, "Save dragged data here?", "Drop data", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE)) {
			try {
				save(evt.getTransferable(), true);
			} catch (NotSupportedException e) {
				log.log(Level.WARNING, "exception", e);
				JOptionPane.showMessageDialog(DirectoryPanel.this, "This window does not allow saving!", "Save", JOptionPane.ERROR_MESSAGE);
			} catch (CannotSaveException e) {
				log.log(Level.WARNING, "exception", e);
				JOptionPane.showMessageDialog(DirectoryPanel.this, "Couldn't save:\n " + e.getMessage(), "Save", JOptionPane.ERROR_MESSAGE);
			}
		}
	}


	/**
	 * returns the current directory
	 * or null if none
	 * @return
	 */
	public File getCurrentDirectory() {
		// Unwraps the model's Vfile, so the result is null whenever no directory is loaded.
		final Vfile vf = getDirectory();
		return (vf==null)?null:vf.getFile();
	}

	/**
	 * prompts the user what to do when a file of the same name already exists
	 * @return the chosen copy mode, or null if the dialog was closed
	 */
	public CopyMoveOperation.CopyMode promptForCopyMode(int overwrites, Vfile destDir, String title) {
		// The dialog shows every CopyMode value as a button with the default mode preselected; the
		// clicked index maps back to the enum, and closing the dialog (-1) gives null, which
		// callers treat as cancel.
		CopyMoveOperation.CopyMode[] options = CopyMoveOperation.CopyMode.values();

		int i = JOptionPane.showOptionDialog(DirectoryPanel.this,
					"What do you want to do when a file already exists?",
					title,
					JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.QUESTION_MESSAGE, null,
					options, CopyMoveOperation.CopyMode.defaultCopyMode());
		if (i>-1) return options[i];
		else  return null;
	}

	/**
	 * moves off the event thread while the view's input is blocked, then tells the views and reports failures
	 */
	public static <V extends CommanderViewPanel & FileSelector & ProgressUpdater> void performMove(final MoveOperation mo, final CopyMoveOperation.CopyMode cm, final V view) {
		// Runs the move on a SwingWorker3 thread while the view is blocked; finished runs on the
		// event thread, unblocks, reports deleted, created and overwritten files, and reports
		// failures. One failure shows the file name and reason; several show only a count, for
		// example "couldn't move 3 files". The source files of failed moves are selected again.
		view.blockInput("Move "+mo.getSchedule().size()+" file(s)", 100);

		mo.setProgressUpdater(view);
		final SwingWorker3 core = new SwingWorker3() {     //as this code can take a while we use a swingworker rather than the gui thread
			public Object construct() {
				mo.move(cm);
				return null;
			}
			public void finished() { //note this gets run on the event thread, see swingworker docu
				view.unblockInput();
				FileEventManager.getInstance().fireEvent(mo.getDeletedFiles(), mo.getCreatedFiles(), mo.getOverwrittenFiles());
				if (mo.wereFailures()) {
					final List<CopyMoveOperation.CopyFailure> failures = mo.getFailures();
					final String lastmess = failures.get(failures.size()-1).getReason();
					final String message = "couldn't move "+((failures.size()>1)?(failures.size()+" files"):(failures.get(0).getCopyDescriptor().getFrom().getName()+"\n[" + lastmess + "]"));
					JOptionPane.showMessageDialog(view, message, "Move", JOptionPane.WARNING_MESSAGE);
					view.getFocus();
					final List<File> l=new ArrayList<File>(failures.size());
					for (CopyMoveOperation.CopyFailure f : failures) l.add(f.getCopyDescriptor().getFrom());
					view.selectFiles(l);
				} else {
					view.getFocus();
				}

			}
		};
		core.start();
	}

	/**
	 * loads the specified directory into the table, then selects selectFile
	 * (or the first row if selectFile is null)
	 * @param dir
	 */
	private void setFile(final Vfile dir, final Vfile selectFile) {
		// dir must be non-null since its name goes into the blocking message. Input stays blocked
		// until the asynchronous load calls back, and both the success and the error callbacks
		// unblock it.
		pushState();
		blockInput("Loading directory: " + dir.getName(), 100);
		getModel().setDirAsync(dir, new Runnable() {
			public void run() {
				unblockInput();
				if (dir!=null) {
					final String path = dir.getAbsolutePath();
					locationField.setText(path);
				} else {
					locationField.setText("");
				}
				// The given entry is selected, for example the directory just left when going up;
				// otherwise the first row is selected if the listing is not empty.
				if (selectFile!=null) selectFile(selectFile);
				else if (table.getRowCount()>0) table.selectRow(0);
			}
		}, new ExceptionHandler(){
			public void handleException(Exception e) {
				// An inaccessible directory gets its own message naming the directory; any other
				// error shows the exception text.
				if (!(e instanceof FileTableModel.CannotAccessDirectoryException)) {
					JOptionPane.showMessageDialog(DirectoryPanel.this, "Cannot open file:\n  " + e, "Open Directory", JOptionPane.ERROR_MESSAGE);
				} else {
					final FileTableModel.CannotAccessDirectoryException ee = (FileTableModel.CannotAccessDirectoryException) e;
					JOptionPane.showMessageDialog(DirectoryPanel.this, "Cannot access directory:\n  "+ee.getDir(), "Open Directory", JOptionPane.ERROR_MESSAGE);
				}
				unblockInput();
			}
		});
	}
	/**
	 * Returns the model's loaded directory, which is null before the first successful load.
	 */
	public Vfile getDirectory() { return getModel().getDirectory(); }
	/**
	 * Looks at selected rows only, not marked ones, and returns the first directory in selection
	 * order, or null when none is a directory.
	 */
	public File getFirstSelectedDirectory() {
		final List<File> fs = getSelectedFiles(true, false, false);
		if (!fs.isEmpty()) {
			for (File f : fs) {
				if (f.isDirectory()) return f;
			}
		}
		return null;
	}
	/**
	 * returns the list of selected files
	 * @param includeSelected if true will include currently selected files
	 * @param includeMarkedFiles if true will include marked files
	 * @return the list of files
	 */
	public List<File> getSelectedFiles(boolean includeSelected, boolean includeMarkedFiles, boolean includeParents) {
		// Same selection as getSelectedVfiles, converted to plain File objects.
		return Vfile.getFiles(getSelectedVfiles(includeSelected, includeMarkedFiles, includeParents));
	}

	List<Vfile> getSelectedVfiles(boolean includeSelected, boolean includeMarkedFiles, boolean includeParents) {
		return csu.getSelectedElements(includeSelected, includeMarkedFiles);
	}


	/**
	 * returns the number of selected lines, (either the selection or marked)
	 * @param includeSelected if true will include currently selected files
	 * @param includeMarkedFiles if true will include marked files
	 * @return the number of selected rows
	 */
	public int getSelectedRowCount(boolean includeSelected, boolean includeMarkedFiles) {
		// Counts the same rows that getSelectedFiles would return for these flags.
		return csu.getSelectedRowCount(includeSelected, includeMarkedFiles);
	}
	/**
	 * Exactly one entry gives its name; any other count, including zero, gives "N files", for
	 * example "3 files".
	 */
	private String getString(List<Vfile> l) { return (l.size()!=1)?(l.size()+" files"):(l.get(0).getName()); }

	private String getName(List<File> l) { return (l.size()!=1)?(l.size()+" files"):(l.get(0).getName()); }

	/**
	 * Copies the selected and marked files to the next view, the same set a clipboard transferable
	 * would hold; nothing happens when none are selected.
	 */
	public void copy() {
		final FileListTransferable t = getTransferable(null);
		if (t==null) {
			log.fine("ignoring copy as no transferable files");
			return;
		}
		copyToNextView(t, t.getFileCount());
	}

	/**
	 * Shows the save summary in the frame status bar and then turns off the status updater's
	 * focus-driven updates.
	 */
	private void updateStatusWithSaveResult(SaveTreeStreamResult stsr) {
		String statusText = stsr.getResultStatusText();
		commanderFrame.setFrameStatusText(statusText);
		statusUpdater.setDisableFocusStatusUpdate(true);
	}

	/**
	 * saves the given files into the destination directory
	 * @return save result, or null if the destination is not a usable directory
	 */
	private SaveTreeStreamResult copyOrMove(final List<Vfile> files, Vfile destinationDir, String operationTitle) {
		// A missing destination or one that is not a directory shows an error and returns null. An
		// empty list returns an empty result without saving, and otherwise the files are streamed
		// into the destination with this panel as the source.
		if (!destinationDir.exists()) { JOptionPane.showMessageDialog(this, "Destination directory "+destinationDir+" doesn't exist!", operationTitle, JOptionPane.ERROR_MESSAGE); }
		else if (destinationDir.isDirectory()) {
			if (files.isEmpty()) {
				log.warning("savelist empty returning empty result and aborting");
				return new SaveTreeStreamResult();
			}
			File[] filesArr = Vfile.getFilesArray(files);
			List<Node> roots = FileNode.getFileNodes(filesArr);
			// This panel is named as the stream's source, which save checks when a stream is
			// dropped back here.
			return saveTreeStream(destinationDir, new TreeStream(roots, this), true); //the source is us of course
		} else JOptionPane.showMessageDialog(this, "Destination "+destinationDir+" isn't a directory!\n" + "please type a directory name", operationTitle, JOptionPane.ERROR_MESSAGE);
		return null;
	}



	/**
	 * deletes the selection via the delete action
	 */
	public void delete() {
		// The delete action works from the current selection, so it is called with no event.
		deleteAction.actionPerformed(null);
	}

	/**
	 * Copies the single selected file to a new name entered by the user.
	 */
	public void duplicate() {
		// Works only on exactly one selected or marked entry. The default name appends ".1", so
		// notes.txt is offered as notes.txt.1, and an existing target name is refused.
		final List<Vfile> l = getSelectedVfiles(true, true, false);
		if (l.size()>0) {
			if (l.size()==1) {
				final Vfile sourceVfile = l.get(0);
				final File sourceFile = sourceVfile.getFile();
				String s = sourceVfile.getName();
				String dest = (String) JOptionPane.showInputDialog(this, "Duplicate " + s + " to:", "Duplicate", JOptionPane.QUESTION_MESSAGE, null, null, s + ".1");
				if (dest != null) {
					final File destinationFile = new File(getCurrentDirectory(), dest);
					if (!destinationFile.exists()) {
						try {
							final List<Node> roots = new ArrayList<Node>(1);
							// saveNode names the target after getName, so overriding it writes the
							// copy under the entered name in the current directory.
							roots.add(new FileNode(sourceFile) {
								public String getName() { return destinationFile.getName(); }
							});
							// Raises CannotSaveException when no directory is loaded.
							updateStatusWithSaveResult(saveTreeStream(new TreeStream(roots, this), true));
							// selected once the view has taken in the save's file event, queued before this
							SwingUtilities.invokeLater(new Runnable() { public void run() { selectFile(destinationFile); } });
						} catch (CannotSaveException e) {
							log.log(Level.WARNING, "exception", e);
							JOptionPane.showMessageDialog(this, "Error saving:\n " + e.getMessage(), "Duplicate", JOptionPane.ERROR_MESSAGE);
						} catch (IOException e) {
							log.log(Level.WARNING, "exception", e);
							JOptionPane
								.showMessageDialog(this, "IO Error saving:\n " + e.getMessage(), "Duplicate", JOptionPane.ERROR_MESSAGE);
						}

					} else {
						JOptionPane.showMessageDialog(this, "couldn't duplicate:\n"+destinationFile.getName()+" already exists!", "Duplicate", JOptionPane.ERROR_MESSAGE);
					}
				}
			} else {
				JOptionPane.showMessageDialog(this, "you can only duplicate 1 file at a time\nplease select a single file", "Duplicate", JOptionPane.ERROR_MESSAGE);
			}
		}

	}

	public void shell() {
		log.fine("runscript");
		final CommandManager cm = CommandManager.getInstance();
		// The context gives the command the current directory and the selected plus marked files.
		cm.launchShellCommand(commanderFrame, commanduleContext);
	}

	public void usercommand() {
		log.fine("usercommand");
		final CommandManager cm = CommandManager.getInstance();
		cm.showSelector(commanderFrame, commanduleContext);
	}




	/**
	 * Shared launcher used by Enter, double-click, the zip and tar prompts and launch.
	 */
	FileLauncher fl = new FileLauncher();

	/**
	 * launches the selected files, prompting the user for how
	 */
	public void launch() {
		// Launches selected and marked files after prompting for how, then returns focus to this
		// panel.
		fl.launchWithPrompt(this, getSelectedFiles(true, true, true));
		getFocus();
	}

	/**
	 * The entered name may contain separators, and mkdirs creates every missing level. Blank or
	 * cancelled input does nothing.
	 */
	public void mkdir() {
		Vfile directory = getDirectory();
		if (directory==null) return;
		String dest = (String) JOptionPane.showInputDialog(this, "Create Directory (parent is " + directory.getName() + "):", "Create Directory:", JOptionPane.QUESTION_MESSAGE, null, null, "");
		if (dest!=null && (dest.trim()).length()>0) {
			Vfile d = new Vfile(directory, dest);
			if (!d.exists()) {
				if (d.mkdirs()) {
					// fire an event for each created directory up to the current one
					while(true) {
						fem.fireEvent(new FilesChangedEvent(null, Collections.singletonList(d.getFile()), null));
						final Vfile parent = d.getParentFile();
						if (parent.equals(directory)) break;
						d=parent;
					}
					selectFile(d);
				} else
					JOptionPane.showMessageDialog(this, "couldn't create directory", "Create Directory", JOptionPane.ERROR_MESSAGE);
			} else {
				// An existing path only warns, and the panel tries to select it.
				JOptionPane.showMessageDialog(this, d + " already exists", "Create Directory", JOptionPane.WARNING_MESSAGE);
				selectFile(d);
			}
			getFocus();
		}
	}

	/**
	 * returns the directory of the next commandule, or null if it isn't a directory panel
	 */
	private Vfile getTargetDir() {
		// Null when the next commandule is not a directory panel or has no directory loaded.
		Commandule c = commanderFrame.getNextCommandule();
		if (c instanceof DirectoryPanel) {
			DirectoryPanel dp = (DirectoryPanel) c;
			return dp.getDirectory();
		}
		return null;
	}


	/**
	 * Prompts for a destination, prefilled with the next panel's directory. A directory
	 * destination runs a MoveOperation with a prompted copy mode through performMove. A
	 * non-directory destination renames a single selected entry when nothing exists at that path,
	 * and anything else shows an error.
	 */
	public void moveOld() {
		List<Vfile> l = getSelectedVfiles(true, true, false);
		if (!l.isEmpty()){
			Commandule c = commanderFrame.getNextCommandule();
			if (c instanceof DirectoryPanel) {
				DirectoryPanel dp = (DirectoryPanel) c;
				Vfile destDir = dp.getDirectory();
				String s = getString(l);
				String dest = (String) JOptionPane.showInputDialog(this, "move " + s + " to:", "Move", JOptionPane.QUESTION_MESSAGE, null, null, destDir.getAbsolutePath());
				if (dest != null) {
					final Vfile d = new Vfile(dest);
					if (d.isDirectory()) {
						if (d.exists()) {
							MoveOperation co = new MoveOperation(d.getFile(), Vfile.getFiles(l), this);
							CopyMoveOperation.CopyMode cm = co.getCopyModeWithPrompt("Move");
							// Closing the copy-mode dialog abandons the move before anything is
							// blocked.
							if (cm==null) { log.fine("abandoning move as cm==null"); return; }

							performMove(co, cm, this);
						} else {
							JOptionPane.showMessageDialog(this, "destination directory "+d +" doesn't exist!", "Move", JOptionPane.ERROR_MESSAGE);
						}
					} else if (l.size()==1) {
						if (!d.exists()) {
							Vfile vfile = l.get(0);
							if (vfile.renameTo(d)) {
								fem.fireEvent(new FilesChangedEvent(Collections.singletonList(vfile.getFile()),Collections.singletonList(d.getFile()), null));
								getFocus();
								// The renamed entry is selected only when it stayed in the
								// directory on show.
								if (d.getParentFile().equals(getDirectory())) {
									selectFile(d); //selects d assuming it's parent dir is the current displayed
								}
								return;
							} else {
								JOptionPane.showMessageDialog(this, "Couldn't move " + vfile, "Move", JOptionPane.ERROR_MESSAGE);
							}
						} else {
							JOptionPane.showMessageDialog(this, "destination file "+d+" already exists!", "Move", JOptionPane.ERROR_MESSAGE);
						}
					} else {
						JOptionPane.showMessageDialog(this, "cannot rename more than 1 file to a new file name\n" +
								"either type a new directory name, or make sure only 1 file is selected", "Move", JOptionPane.ERROR_MESSAGE);
					}
				}
				getFocus();
			}
		}
	}

	/**
	 * moves all selected files to a target directory.
	 * prompts for the target, defaulting to the next panel's directory
	 */
	public void move() {
		final List<File> l = getSelectedFiles(true, true, false);
		if (!l.isEmpty()){
			final Commandule c = commanderFrame.getNextCommandule();
			if (c instanceof DirectoryPanel) {
				final DirectoryPanel dp = (DirectoryPanel) c;
				final File destDir = dp.getDirectory().getFile();
				final String s = getName(l);
				final String dest = (String) JOptionPane.showInputDialog(this, "move " + s + " to:", "Move", JOptionPane.QUESTION_MESSAGE, null, null, destDir.getAbsolutePath());
				if (dest != null) {
					final File d = new File(dest);
					if (!d.exists() || d.isDirectory()) {
						final List<File> created = new ArrayList<File>();
						final List<File> deleted = new ArrayList<File>();
						List<File> changed = new ArrayList<File>();
						List<File> failed = new ArrayList<File>();
						// The new directory is reported as created only when mkdirs succeeded.
						if (!d.exists() && d.mkdirs()) created.add(d); // a new destination directory is made first
						for (File f : l) {
							final File newFile = new File(d, f.getName());
							final boolean exists = newFile.exists();
							// A target that already existed is reported as changed and not as
							// created.
							if (FileUtils.getInstance().moveRecursive(f, newFile)) {
								deleted.add(f);
								if (exists) changed.add(newFile);
								else created.add(newFile);
							} else failed.add(f);
						}
						// One event covers the whole batch, successes only.
						fem.fireEvent(deleted,created,changed);
						if (!failed.isEmpty()) {
							final StringBuilder sb = new StringBuilder();
							for (File f : failed) sb.append("  "+f.getName()+"\n");
							// Each failed file is named on its own line.
							JOptionPane.showMessageDialog(this, "Error moving "+failed.size()+" of the selected files:\n" + sb.toString(), "Move", JOptionPane.ERROR_MESSAGE);
							//reset the selection
							setSelectedFilesList(l);
						}
					} else {
						// An existing plain file cannot be the destination, so nothing is moved
						// and focus is not restored.
						JOptionPane.showMessageDialog(this, "Please select a destination directory", "Move", JOptionPane.WARNING_MESSAGE);
						return;
					}
				}
				getFocus();
			}
		}
	}

	/**
	 * renames the selected file
	 */
	public void rename() {
		// Works from the current selection like delete.
		renameAction.actionPerformed(null);
	}

	/**
	 * Opens with no entry preselected, so the first row is selected after loading.
	 */
	public void openFile(File f) { openFile(new Vfile(f), null); }

	/**
	 * An existing directory loads; a missing path offers to open its nearest existing directory
	 * ancestor; an existing plain file only shows an error.
	 */
	private void openFile(Vfile f, Vfile select) {
		if (f==null) {
			log.warning("openfile f=null, ignoring");
			return;
		}
			if (f.exists() && f.isDirectory()) {
				setFile(f, select);
				return;
			}
		if (!f.exists()) {
			// The stack trace at FINE shows which caller asked for the missing path.
			log.log(Level.FINE, "can't open f", new Throwable());
			Object[] options = {"open first extant ancestor", "cancel"};
			int i = JOptionPane.showOptionDialog(this,
					"can't open "+ f.getAbsolutePath()+" as it doesn't exist",
					"Open",
					JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.WARNING_MESSAGE,
					null, options, options[0]);
			if (0==i) {
				log.fine("opening first extant ancestor");
				// For a missing /a/b/c with /a/b also missing and /a present, this climbs to /a
				// and opens it. Running out of parents returns silently.
				do {
					f=f.getParentFile();
					if (f==null) return;
				} while (!f.exists() || !f.isDirectory());
				openFile(f,null);
			}
		} else {
			log.fine("ignoring open on file="+f);
			JOptionPane.showMessageDialog(this, "Cannot open \n"+f.getAbsolutePath()+" as it is a file, not a directory", "Open", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Handles a tree stream first, then a file list, then plain text; any other transferable
	 * raises NotSupportedException. force applies only to tree streams, where it decides whether
	 * existing files are overwritten.
	 */
	public void save(Transferable t, boolean force) throws NotSupportedException, CannotSaveException {
		if (t.isDataFlavorSupported(TreeStream.DATAFLAVOR)) {
			log.fine("TreeStream.DATAFLAVOR supported");
			try {
				TreeStream ts = (TreeStream) t.getTransferData(TreeStream.DATAFLAVOR);
				// we should NEVER save to OURSELVES!!!
				if (this==ts.getSource()) {
					log.fine("ignoring drop as I am the vendor of these data");
				} else {
					SaveTreeStreamResult stsr = saveTreeStream(ts, force);

					// Only results whose parent is the directory on show are kept, since only they
					// have rows to select. getDirectory is non-null here because saveTreeStream
					// throws when no directory is loaded.
					final List<File> createdAndOverwritten = stsr.getCreatedAndOverwritten();
					for (Iterator<File> it = createdAndOverwritten.iterator(); it.hasNext();) {
						File file = it.next();
						if (!file.getParentFile().equals(getDirectory().getFile())) {
							it.remove();
						}
					}
					setSelectedFilesList(createdAndOverwritten);
					updateStatusWithSaveResult(stsr);
				}

			} catch (UnsupportedFlavorException e) {
				 log.log(Level.WARNING, "exception", e);
				 throw new CannotSaveException("Cannot save this datatype here");
			} catch (IOException e) {
			    log.log(Level.WARNING, "exception", e);
			    throw new CannotSaveException(e.getMessage(), e);
			}

		} else {
			if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				log.fine("javaFileListFlavor supported");
				try {
					Object data = t.getTransferData(DataFlavor.javaFileListFlavor);
					@SuppressWarnings("unchecked")
					List<File> files = new ArrayList<File>((List<File>)data);
					saveFiles(files);
				} catch (UnsupportedFlavorException e) {
					log.log(Level.WARNING, "UnsupportedFlavorException", e);
				} catch (IOException e) {
					log.log(Level.WARNING, "IOException", e);
				}

			} else if (t.isDataFlavorSupported(DataFlavor.getTextPlainUnicodeFlavor())) {
				// Dropped text is saved only when a directory is loaded. The user names the file,
				// with droptext.txt suggested, and an existing file is replaced only after
				// confirmation.
				final Vfile currentDirectory = getDirectory();
				if (currentDirectory != null) {
					windowToFront();
					String input = JOptionPane.showInputDialog(this, "Enter name for new file containing dropped text:", "droptext.txt");
					if (input != null) {
						try {
							Reader r = DataFlavor.getTextPlainUnicodeFlavor().getReaderForText(t);
							final File f = new File(
								currentDirectory.getFile(), input);
							boolean newfile = true;
							if (f.exists()) {
								Object[] possibleValues = {
									"Replace", "Cancel" };
								if (0 != JOptionPane.showOptionDialog(
									this,
									"Replace existing file?",
									"Create new file",
									JOptionPane.OK_CANCEL_OPTION,
									JOptionPane.QUESTION_MESSAGE,
									null, possibleValues,
									possibleValues[0])) {
									log.fine("aborting drop as user doesn't want to replace existing file="+ f);
									// The reader is closed here because this early return never
									// reaches the finally that closes it further down.
									r.close();
									return;
								} else {
									newfile = false;
								}
							}
							try {
								// FileWriter writes with the platform's default character
								// encoding.
								final FileWriter fw = new FileWriter(f);
								try {
									char[] buf = new char[1024];
									for (int i; (i = r.read(buf, 0, buf.length)) != -1;) {
										fw.write(buf, 0, i);
									}
								} finally { fw.close(); }
							} finally { r.close(); }
							// A new file is reported as added and a replaced one as changed, so
							// the listing adds a row or refreshes one.
							if (newfile) {
								fem.fireAdded(f);
							} else {
								fem.fireChanged(f);
							}
							selectFile(new Vfile(f));
						} catch (UnsupportedFlavorException e) {
							log.log(Level.WARNING, "exception", e);
						} catch (IOException e) {
							log.log(Level.WARNING, "exception", e);
							JOptionPane.showMessageDialog(this, "Couldn't create file:\n  " + e.getMessage(),
								"Create new file",
								JOptionPane.ERROR_MESSAGE);
						}
						getFocus();
					}
				}
			} else throw new NotSupportedException();
		}
	}

	/**
	 * Copies dropped files into the current directory on a worker thread. Files already in it, and
	 * the directory itself, are removed first; for example with /p on show, dropping /p/x and /q/y
	 * copies only /q/y.
	 */
	private void saveFiles(List<File> files) {
		log.finer("save " + files.size() + " files");
		//weed files
		final Vfile currDir = getDirectory();
		if (currDir!=null) { //eliminate files that are the current dir or that have current dir as parent
			for (Iterator<File> it = files.iterator(); it.hasNext();) {
				File f = it.next();
				if (currDir.getFile().equals(f.getParentFile())) {
					log.finer("weeding f=" + f + " as parent is currdir");
					it.remove();
				} else if (currDir.getFile().equals(f)) {
					log.finer("weeding f=" + f + " as equals currdir");
					it.remove();
				}
			}
			// If nothing is left after removing those, focus is restored and nothing is copied.
			if (files.size() < 1) {
				log.finer("ignoring drop as 0 files (after weeding)");
				getFocus();
				return;
			}
		}
		CopyOperation co = new CopyOperation(getDirectory().getFile(), files, this);
		// Closing the copy-mode prompt cancels the drop before input is blocked.
		CopyMoveOperation.CopyMode cm = co.getCopyModeWithPrompt("Copy (drop)");
		if (cm==null) { log.fine("abandoning drop-copy as cm==null"); return; }

		 blockInputWithCancel("Copy (drop) "+co.getSchedule().size()+" file(s)");

		co.setProgressUpdater(this);
		final SwingWorker3 core = new SwingWorker3() {     //as this code can take a while we use a swingworker rather than the gui thread
			public Object construct() {
				// Exceptions are only logged; the created, overwritten and failure lists gathered
				// so far are still reported in finished.
				try { co.copy(cm, DirectoryPanel.this); } catch (Exception e) {log.log(Level.WARNING, "exception ", e);}
				return null;
			}
			public void finished() { //note this gets run on the event thread, see swingworker docu
				unblockInput();
				// Runs on the event thread after the copy, reporting what was created or
				// overwritten, even on partial failure.
				fem.fireEvent(new FilesChangedEvent(null, co.getCreatedFiles(), co.getOverwrittenFiles()));
				if (co.wereFailures()) {
					final List<CopyMoveOperation.CopyFailure> failures = co.getFailures();

					// One failure shows the file name and the reason; several show only the count.
					final String lastmess = failures.get(failures.size()-1).getReason();
					final String message = "couldn't copy "+((failures.size()>1)?(failures.size()+" files"):(failures.get(0).getCopyDescriptor().getFrom().getName()+"\n[" + lastmess + "]"));
					JOptionPane.showMessageDialog(DirectoryPanel.this, message, "copy (drop)", JOptionPane.WARNING_MESSAGE);
				} else {
					// On full success the created and overwritten files are selected.
					final List<File> copied = co.getCreatedFiles();
					copied.addAll(co.getOverwrittenFiles());
					setSelectedFilesList(copied);
				}
				getFocus();
			}
		};
		core.start();
	}

	/**
	 * saves to the current dir
	 * @param ts treestream to save
	 * @return SaveTreeStreamResult holding info on the files
	 * saved
	 * @throws CannotSaveException
	 */
	public SaveTreeStreamResult saveTreeStream(TreeStream ts, boolean force) throws CannotSaveException, IOException {
		// Needs a loaded directory and throws CannotSaveException without one.
		Vfile currDir = getDirectory();
		if (currDir==null) throw new CannotSaveException("No current directory");
		return saveTreeStream(currDir, ts, force);
	}

	/**
	 * Runs saveTs through a Spin proxy while input is blocked with a cancel option; the finally
	 * unblocks input even when saving throws.
	 */
	private SaveTreeStreamResult saveTreeStream(final Vfile targetDir, final TreeStream ts, final boolean force) {
		final List<? extends Node> roots = ts.getRoots();
		 blockInputWithCancel("Saving "+ roots.size() + " files");
		 try {
				TreeStreamSaver tss = new TreeStreamSaver() {
					public SaveTreeStreamResult saveTs(List<? extends Node> roots,
						Vfile currDir,
						TreeStream ts,
						boolean force) {
						return DirectoryPanel.this.saveTs(roots, currDir, ts, force);
					}

				};
				tss = (TreeStreamSaver) Spin.off(tss);

				return tss.saveTs(roots, targetDir, ts, force);
		 } finally {
			 unblockInput();
		 }
	}

	/**
	 * Saves each root in order. The finally closes the stream and fires one event with the created
	 * and overwritten files, even when a root throws. The first non-null result is selected: for
	 * roots x, skipped because it exists and force is false, and y, the selection is y.
	 */
	private SaveTreeStreamResult saveTs(final List<? extends Node> roots, Vfile currDir, TreeStream ts, boolean force) {
		 final SaveTreeStreamResult result = new SaveTreeStreamResult();
		 File firstSaved = null;
		 try {
			 for (Node n : roots) {
				 final File f = saveNode(currDir.getFile(), n, result, force);
				 if (firstSaved==null) firstSaved=f;
			 }
		 } finally {
			 ts.close();
			 List<File> empty = Collections.emptyList();
			 fem.fireEvent(empty, result.created, result.overwritten);
		 }
		 if (firstSaved!=null) selectFile(firstSaved);
		 return result;
	 }


	/**
	 * Returns the written file or directory, or null when the save was cancelled, skipped or
	 * failed. Cancellation is checked once per node, so a cancel takes effect at the next node.
	 */
	private File saveNode(File currDir, Node n, SaveTreeStreamResult stsr, boolean force) {
		if (wasCancelled()) {
			return null;
		}
		File destinationFile = new File(currDir, n.getName());
		// Without force an existing target is skipped silently, without being counted as a
		// failure.
		if (!force && destinationFile.exists()) { log.fine("ignoring file="+destinationFile+" as !force and exists"); return null; }
		if (n.hasInputStream()) {
			try {
				updateBlockMessage(getSaveUpdateMessage(stsr, destinationFile));
				log.finer("save to file destinationFile=" + destinationFile);
				// Checked before writing so the result can tell an overwrite from a new file.
				final boolean existed = destinationFile.exists();

				if (n instanceof FileNode) {
					log.finer("writing treestream file");
					final FileNode fn = (FileNode) n;
					// File-backed nodes are copied by FileUtils instead of through the stream loop
					// below.
					FileUtils.getInstance().copyTo(fn.getFile(), destinationFile);
				} else {
					InputStream is = n.getInputStream();
					try {
						OutputStream os = new BufferedOutputStream(new FileOutputStream(destinationFile));
						try {
							byte buf[] = new byte[1024];
							// Other nodes are copied from their stream in 1024-byte chunks.
							for (int i; (i = is.read(buf)) != -1;) {
								os.write(buf, 0, i);
							}
						} finally {
							try {
								os.close();
							} catch (IOException e) {
								log.log(Level.WARNING, "exception", e);
							}
						}

					} finally {
						if (is != null) {
							try {
								is.close();
							} catch (IOException e) {
								log.log(Level.WARNING, "exception", e);
							}
						}
					}
				}
				if (existed) {
					stsr.overwritten.add(destinationFile);
					return destinationFile;
				}
				else  {
					stsr.created.add(destinationFile);
					return destinationFile;
				}
			} catch (FileNotFoundException e) {
				log.log(Level.WARNING, "exception", e);
				stsr.addFailure(destinationFile, "Invalid file", e);
			} catch (IOException e) {
				log.log(Level.WARNING, "exception", e);
				stsr.addFailure(destinationFile, "IO Exception writing file", e);
			}
		} else {
			// Nodes without a stream are directories: a missing one is created, and an existing
			// plain file of that name is a failure.
			if (!destinationFile.exists()) {
				if (!destinationFile.mkdirs()) { stsr.addFailure(destinationFile, "Couldn't create directory"); return null; }
				else {
					log.finer("created dir="+destinationFile);
					stsr.created.add(destinationFile);
				}
			} else if (!destinationFile.isDirectory()) { stsr.addFailure(destinationFile, "File exists, but is not a directory"); return null;  }
			final List<Node> kids = n.getChildren();
			// Children are always saved with force true, so once a directory is reached, existing
			// files inside it are overwritten even when the top-level call passed false.
			for (Node kid : kids) saveNode(destinationFile, kid, stsr, true);
			return destinationFile;
		}
		return null;
	}

	private String getSaveUpdateMessage(SaveTreeStreamResult stsr, File f) {
		// Counts created plus overwritten files, so 3 new and 2 replaced give "Saved 5 files",
		// followed by a failure count when there are failures.
		String s = "Saved "+( stsr.created.size() + stsr.overwritten.size())+" files";
		if (stsr.wereFailures()) {
			s+="\n "+stsr.getFailures().size()+" failures\n ";
		}
		return s;
	}

	/**
	 * Prefix of saved state; the directory path follows it with no separator.
	 */
	public static final String MAGIC = "uk.co.braleria.commander.treeplugin.file.DirectoryPanel";
	/**
	 * A second prefix that restoreState also accepts.
	 */
	private static final String OLDMAGIC = "DIRECTORY";

	/**
	 * The clone starts empty with no directory loaded; only the frame and focus owner are shared.
	 */
	public Commandule createClone() {
		return new DirectoryPanel(commanderFrame, cf);
	}

	/**
	 * Produces MAGIC immediately followed by the absolute path, for example MAGIC +
	 * "/home/u/docs". Throws when no directory is loaded, since there is nothing to restore.
	 */
	public String saveState() throws CannotSaveStateException {
		final StringBuilder sb = new StringBuilder();
        sb.append(MAGIC);
        final Vfile vf = getDirectory();
		if (vf==null) throw new CannotSaveStateException();
		sb.append(vf.getAbsolutePath());
		return sb.toString();
	}

	/**
	 * Takes everything after the matching prefix as the path and opens it, so a directory that no
	 * longer exists gets the usual missing-path dialog.
	 */
	public void restoreState(String state) throws CannotRestoreSavedStateException {
		final boolean newM = state.startsWith(MAGIC);
		final boolean oldM = state.startsWith(OLDMAGIC);
		if (!newM && !oldM) throw new CannotRestoreSavedStateException(state, "bad magic number");
		final String pathName = state.substring(newM?MAGIC.length():OLDMAGIC.length());
		final File f = new File(pathName);
		openFile(Vfile.getVfile(f), null);
	}

	public void windowActivated(WindowEvent e) {
		log.finest("windowActivated, telling model to check for changes");
		// Each activation of the frame makes the model check the loaded directory for changes made
		// outside this program.
		getModel().checkForChanges();
	}
	/**
	 * The other window events need no action.
	 */
	public void windowOpened(WindowEvent e) { }
	public void windowClosing(WindowEvent e) { }
	public void windowClosed(WindowEvent e) { }
	public void windowIconified(WindowEvent e) { }
	public void windowDeiconified(WindowEvent e) { }
	public void windowDeactivated(WindowEvent e) { }

	/**
	 * Exists so saveTs can be called through a Spin proxy, which works on interfaces.
	 */
	public interface TreeStreamSaver {
		SaveTreeStreamResult saveTs(final List<? extends Node> roots, Vfile currDir,	TreeStream ts, boolean force);
	}
	/**
	 * Interface for running an extraction through a Spin proxy; each caller implements the method
	 * it uses and stubs the other.
	 */
	public interface TarStractor {
		public List<File> extractTar(File tar, File to) throws IOException;
		public List<File> extractZip(File zipFile, File destinationDir) throws IOException;
	}


}
