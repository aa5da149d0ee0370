/*
 * Runs a file search and shows its results as a sortable, markable table of files with their
 * paths. setParameters stores the search and labels it. find then hands the walk to a FileFinder
 * on a worker thread, blocks input with a cancel option, and loads the returned list into the
 * table model. The selection and marks, read through the CommanderSelectionUtilities built in
 * setupTable, drive opening, copying, moving, deleting, renaming, launching and dragging files
 * out. Nothing can be dropped or saved into the results. saveState encodes the search and, when
 * short enough, its results into a string that restoreState reads back.
 */
package uk.co.braleria.commander.gui.search;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

import ns.gui.SwingWorker3;

import org.jdesktop.swingx.decorator.Filter;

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
import uk.co.braleria.commander.gui.DndHelper;
import uk.co.braleria.commander.gui.FileLauncher;
import uk.co.braleria.commander.gui.InputBlocker;
import uk.co.braleria.commander.gui.ProgressUpdater;
import uk.co.braleria.commander.gui.SearchForm;
import uk.co.braleria.commander.gui.ctable.ColumnSpec;
import uk.co.braleria.commander.gui.ctable.CommanderSelectionUtilities;
import uk.co.braleria.commander.gui.ctable.CommanderTable;
import uk.co.braleria.commander.gui.ctable.DateRenderer;
import uk.co.braleria.commander.gui.ctable.MarkRenderer;
import uk.co.braleria.commander.gui.ctable.SizeRenderer;
import uk.co.braleria.commander.gui.ctable.SortDirection;
import uk.co.braleria.commander.gui.ctable.StringRenderer;
import uk.co.braleria.commander.gui.ctable.TableRenderable;
import uk.co.braleria.commander.gui.file.CopyContentsAction;
import uk.co.braleria.commander.gui.file.CopyMoveOperation;
import uk.co.braleria.commander.gui.file.CopyNamesAction;
import uk.co.braleria.commander.gui.file.CopyPathsAction;
import uk.co.braleria.commander.gui.file.DeleteAction;
import uk.co.braleria.commander.gui.file.DirectoryPanel;
import uk.co.braleria.commander.gui.file.FileListTableModel;
import uk.co.braleria.commander.gui.file.FileSelector;
import uk.co.braleria.commander.gui.file.MoveOperation;
import uk.co.braleria.commander.gui.file.RenameAction;
import uk.co.braleria.commander.gui.usercommands.CommandManager;
import uk.co.braleria.commander.gui.util.ActionBuilder;
import uk.co.braleria.commander.gui.util.ActionDispatcher;
import uk.co.braleria.commander.io.FileListTransferable;
import uk.co.braleria.commander.io.ImageProvider;

/**
 * the panel that searches directory trees for files (name, contents, date) and shows the files found,
 * with their paths, in a table like the directory view's
 */
public class FileSearchPanel extends CommanderViewPanel implements DndHelper.DndHandler, FileSelector, ProgressUpdater {
	private static final Logger	log	= Logger.getLogger(FileSearchPanel.class.getName());
	private final JScrollPane		jsp;
	private final FileListTableModel	tableModel;
	/**
	 * Assigned in setupTable, so any code reading the selection must run after it.
	 */
	private CommanderSelectionUtilities<File> csu;
	/**
	 * Shows the text built by setParameters above the results.
	 */
	private final JLabel searchLabel = new JLabel(ImageProvider.getInstance().getIcon("icons/16/find.png"));

	/** the parameters of the search shown here, null until set */
	private SearchForm.SearchParameters sp;

	/**
	 * Context providing the directory of the first selected file and the file selection.
	 */
	private CommanduleContext commanduleContext = new CommanduleContext() {
		// Returns the parent of the first selected or marked file, or null when nothing is
		// selected or marked; shell and usercommand hand this context to the command manager.
		public File getDirectory() {
			final List<File> l = FileSearchPanel.this.getSelectedFiles(true, true, false);
			return l.isEmpty()?null:l.get(0).getParentFile();
		}
		public List<File> getSelectedFiles() {
			return FileSearchPanel.this.getSelectedFiles(true, true, false);
		}
	};

	/**
	 * constructor
	 * @param mf the commander frame
	 */
	public FileSearchPanel(CommanderFrame mf, CommanderFocus cf) {
		// The table is built around a fresh FileListTableModel, which the next line reads back
		// through table.getModel, so the cast there always holds.
		super(new BorderLayout(), cf, mf, new CommanderTable(new FileListTableModel()));

		this.tableModel = (FileListTableModel) table.getModel();

		setupTable();

		// the results are a drag source only: there is no directory here to drop into
		new DndHelper.DndHelperBuilder(new DataFlavor[]{}, rowHeaderTable, this)
			.shouldStartDragCheck(this).create();

		// The row header table sits beside the main table inside the same scroll pane.
		jsp = new JScrollPane(table);
		jsp.setRowHeaderView(rowHeaderTable);

		searchLabel.setHorizontalAlignment(JLabel.LEADING);
		searchLabel.setBorder(BorderFactory.createEmptyBorder(2, 1, 2, 1));
		searchLabel.setOpaque(true);
		add(searchLabel, BorderLayout.NORTH);
		add(jsp);

		setupActions();
		setupPopup();

		init();
	}

	/**
	 * View rows differ from model rows once the table is sorted or filtered, so the row is
	 * converted before the file is looked up; a row with no file gives null.
	 */
	public String getRowName(int viewRow) {
		final int modelRow = table.convertRowIndexToModel(viewRow);
		final File file = getModel().getElement(modelRow);
		return (file==null)?null:file.getName();
	}

	/**
	 * Uses the same row conversion; returns false when the row holds no file.
	 */
	public boolean isDirectory(int viewRow) {
		final int modelRow = table.convertRowIndexToModel(viewRow);
		final File file = getModel().getElement(modelRow);
		return file==null?false:file.isDirectory();
	}

	private void setupTable() {
		// Directories render in bold and other files in plain, in every column that uses these
		// renderers.
		final TableRenderable tr = new TableRenderable() {
			public void setupRenderLabel(JLabel jl, int viewRow, int viewColumn) {
				final int modelRow = table.convertRowIndexToModel(viewRow);
				final File f = getModel().getElement(modelRow);
				if (f !=null) jl.setFont(f.isDirectory()?AppProperties.boldFont:AppProperties.plainFont);
			}
		};
		// assign renderers
		final ColumnSpec[] columns = {
				ColumnSpec.createColumnSpec(FileListTableModel.MARK, "search_mark_column_w", 5).setRenderer(new MarkRenderer(tr)).comparator( new BooleanComparator(), SortDirection.descending),
				ColumnSpec.createColumnSpec(FileListTableModel.NAME, "search_name_column_w", 150).setRenderer(new StringRenderer(tr)).comparator( new NameComparator(), SortDirection.ascending),
				ColumnSpec.createColumnSpec(FileListTableModel.PATH, "search_path_column_w", 200).setRenderer(new StringRenderer(tr)).comparator( new NameComparator(), SortDirection.ascending),
				ColumnSpec.createColumnSpec(FileListTableModel.SIZE, "search_size_column_w", 50).setRenderer(new SizeRenderer(tr) {
					// A size of -1 is drawn as <DIR>; any other value is formatted by
					// SizeRenderer.
					public Object getAttributeValue(Object attributeValue, int row, int column) {
						if (((Long)attributeValue).longValue()==-1L) return "<DIR>";
						return super.getAttributeValue(attributeValue, row, column);
					}
				}).comparator(new LongComparator(), SortDirection.descending),
				ColumnSpec.createColumnSpec(FileListTableModel.DATE, "search_date_column_w", 120).setRenderer(new DateRenderer(tr)).comparator( new LongComparator(), SortDirection.descending),
				ColumnSpec.createColumnSpec(FileListTableModel.EXT, "search_ext_column_w", 50).setRenderer(new StringRenderer(tr)).comparator( new NameComparator(), SortDirection.ascending)
			};
		//add a post filter built from the directory filter
		table.addPostFilter(new CommanderTable.FilterFactory() {
			// The factory builds the filter from the SIZE column through createDirectoryFilter
			// whenever one is asked for.
			public Filter getFilter() { return createDirectoryFilter(FileListTableModel.SIZE); }
		});
		table.configureColumns(Arrays.asList(columns));
		table.setCommanderFocusOwner(cf, this);
		csu = new CommanderSelectionUtilities<File>(table, cf, this);
		// Results start out sorted by name.
		table.setSort(FileListTableModel.NAME);
	}

	/**
	 * After the superclass colours, the panel, viewport and row header take the background too, so
	 * the area below the last row and beside the header matches the rows; the search label takes
	 * both colours.
	 */
	public void setColors(Color backColor,  Color foreColor, Color selColor) {
		super.setColors(backColor, foreColor, selColor);
		this.setBackground(backColor);
		jsp.getViewport().setBackground(backColor);
		jsp.getRowHeader().setBackground(backColor);
		searchLabel.setBackground(backColor);
		searchLabel.setForeground(foreColor);
	}

	private void setupActions() {
		// The backspace binding below reuses the delete action's command key, so it finds the
		// action registered here and both keys delete.
		table.registerAction(enterAction, markAction, escapeAction, deleteAction, copyNamesAction, copyPathsAction, copyContentsAction);
		// backspace also deletes
		table.getInputMap(WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), deleteAction.getValue(Action.ACTION_COMMAND_KEY));
	}

	/**
	 * Bound to Enter and also reached through the popup menu and double-click, all of which go
	 * through onEnter.
	 */
	Action enterAction = ActionBuilder.getInstance().init(new AbstractAction("Open directory") {
		public void actionPerformed(ActionEvent e) { onEnter(); }
	}).keyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0)).command("enter").tooltip("Open the directory of the selected file in a new view").get();



	private final DeleteAction deleteAction = new DeleteAction(this, this, this);
	private final RenameAction renameAction = new RenameAction(this, this, this);

	/**
	 * actions to copy a selection of files to the clipboard as names/paths/contents
	 */
	private final Action copyPathsAction = new CopyPathsAction(this, this);
	private final Action copyNamesAction = new CopyNamesAction(this, this);
	private final Action copyContentsAction = new CopyContentsAction(this, this);

	private void setupPopup() {
		final JPopupMenu popup = new JPopupMenu();

		popup.add(ActionDispatcher.getInstance().createCommanderMenu(this));
		popup.addSeparator();
		popup.add(enterAction);
		popup.addSeparator();
		popup.add(copyNamesAction);
		popup.add(copyPathsAction);
		popup.add(copyContentsAction);
		MouseAdapter ml = new MouseAdapter() {
			// isPopupTrigger is tested on both press and release because platforms differ in which
			// of the two events signals a popup.
			private void mouse(MouseEvent e) {if (e.isPopupTrigger()) {
				// Each time the menu opens, the copy items are enabled only if some file is
				// selected or marked.
				boolean isSelection = table.isSelectedFiles(true, true);
				copyNamesAction.setEnabled(isSelection);
				copyPathsAction.setEnabled(isSelection);
				copyContentsAction.setEnabled(isSelection);
				popup.show(table, e.getX(), e.getY());
			}}
			public void mousePressed(MouseEvent e) {mouse(e);}
			public void mouseReleased(MouseEvent e) {mouse(e);}
			// A double-click opens the file's directory, the same as Enter.
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) onEnter();
			}
		};
		// Registered on both tables so the menu and double-click also work over the row header.
		table.addMouseListener(ml);
		rowHeaderTable.addMouseListener(ml);
	}

	/**
	 * sets the search to run (and shown in the label above the results)
	 */
	public void setParameters(SearchForm.SearchParameters sp) {
		// find reads sp, so this must run first. Example: pattern *.txt, contents foo and roots /a
		// and /b on a Unix-like system give the label "*.txt" containing "foo" in /a:/b, quotes
		// included. The containing part is left out when every content matches.
		this.sp = sp;
		final StringBuilder sb = new StringBuilder("\""+sp.searchPattern+"\"");
		if (!sp.matchesAllContents()) sb.append(" containing \""+sp.containsPattern+"\"");
		sb.append(" in ");
		for (int i=0; i<sp.searchRoots.size(); i++) sb.append((i>0?File.pathSeparator:"")+sp.searchRoots.get(i).getPath());
		searchLabel.setText(sb.toString());
	}

	/**
	 * walks the search roots off the event thread, then shows the files found and their count in the status bar
	 */
	public void find() {
		// The FileFinder is built from sp on the calling thread, so its patterns are compiled
		// once, before the walk starts.
		final FileFinder ff = new FileFinder(sp);
		blockInputWithCancel("Searching..");
		final SwingWorker3 core = new SwingWorker3() {     //as the search can take a while we use a swingworker rather than the gui thread
			public Object construct() {
				// The panel is passed in as the InputBlocker, through which the finder shows
				// progress and checks for cancellation.
				return ff.find(FileSearchPanel.this);
			}
			public void finished() { //note this gets run on the event thread, see swingworker docu
				// A cancelled walk still returns what it had found so far, so those files are
				// shown and the status notes the cancel.
				final boolean cancelled = wasCancelled();
				unblockInput();
				@SuppressWarnings("unchecked")
				final List<File> found = (List<File>) get();
				setResults(found);
				// take the commander focus now, so that no other view writes over the count before the focus event arrives
				cf.giveFocus(FileSearchPanel.this);
				// For example, one file gives "Found 1 file", and three files after a cancel give
				// "Found 3 files (search cancelled)".
				commanderFrame.setFrameStatusText("Found "+(found.size()==1?"1 file":(found.size()+" files"))+(cancelled?" (search cancelled)":""));
				statusUpdater.setDisableFocusStatusUpdate(true);
			}
		};
		core.start();
	}

	private void setResults(List<File> files) {
		// Replaces the whole result list; the first view row is then selected if there is one.
		getModel().setFiles(files);
		if (table.getRowCount()>0) table.selectRow(0);
	}

	/**
	 * finds the files under the search roots that match the search parameters
	 */
	static class FileFinder {
		private final SearchForm.SearchParameters sp;
		/** null when every name matches */
		private final Pattern namePattern;
		/** null when every content matches */
		private final Pattern containsPattern;

		/**
		 * Patterns are compiled once per search; each is left null when the parameters match
		 * everything, and matches tests for null before using it.
		 */
		FileFinder(SearchForm.SearchParameters sp) {
			this.sp = sp;
			namePattern = sp.matchesAllNames()?null:sp.createSearchPattern();
			containsPattern = sp.matchesAllContents()?null:sp.createContainsPattern();
		}

		/**
		 * walks the roots (not following links to directories) until done or cancelled
		 * @return the matching files found
		 */
		List<File> find(InputBlocker ib) {
			// A root that is a directory is walked but not tested itself; any other root is tested
			// and added if it matches.
			final List<File> found = new ArrayList<File>();
			for (File root : sp.searchRoots) {
				if (root.isDirectory()) findIn(root, found, ib);
				else if (matches(root)) found.add(root);
			}
			log.fine("found "+found.size()+" files for "+sp);
			return found;
		}

		private void findIn(File dir, List<File> found, InputBlocker ib) {
			// The message shows the directory being entered and the running count, updated once
			// per directory.
			ib.updateBlockMessage("Searching "+dir.getPath()+"\n found "+found.size()+" file(s)");
			final File[] children = dir.listFiles();
			// listFiles gives null when the directory can't be read, so that subtree is skipped.
			if (children==null) { log.fine("couldn't list dir="+dir); return; }
			for (File f : children) {
				// Cancellation is checked before each entry; after this returns, each enclosing
				// call sees the same flag at its next entry and returns too.
				if (ib.wasCancelled()) return;
				if (matches(f)) found.add(f);
				// A directory is both tested as a match and descended into; symbolic links to
				// directories are not followed, so a link back up the tree can't make the walk
				// loop.
				if (f.isDirectory() && !Files.isSymbolicLink(f.toPath())) findIn(f, found, ib);
			}
		}

		/**
		 * @return true if the file's date, name and contents satisfy the parameters
		 */
		boolean matches(File f) {
			final long lastModified = f.lastModified();
			// Both date bounds are exclusive: with after at 1000, a file modified at 1000 is
			// rejected and one at 1001 passes. The cheap date and name tests run before any file
			// is read.
			if (sp.hasAfter() && lastModified<=sp.after) return false;
			if (sp.hasBefore() && lastModified>=sp.before) return false;
			if (namePattern!=null && !namePattern.matcher(f.getName()).matches()) return false;
			if (containsPattern==null) return true;
			// Only regular files are read, so directories never match when a contents pattern is
			// set.
			return f.isFile() && contains(f);
		}

		private boolean contains(File f) {
			try {
				// FileReader decodes with the platform's default charset.
				final BufferedReader r = new BufferedReader(new FileReader(f));
				try {
					for (String line; (line = r.readLine()) != null;) {
						// find matches anywhere within a line, but each line is tested alone, so a
						// pattern can't match across a line break; reading stops at the first
						// matching line.
						if (containsPattern.matcher(line).find()) return true;
					}
				} finally {
					r.close();
				}
			} catch (IOException e) {
				// A file that can't be read counts as not matching.
				log.log(Level.FINE, "couldn't read f="+f, e);
			}
			return false;
		}
	}

	/**
	 * opens the directory of the first selected file (or the selected directory) in a new directory view
	 */
	private void onEnter() {
		// Only selected rows count here, not marked ones, and only the first file is used.
		final List<File> l = getSelectedFiles(true, false, false);
		if (l.isEmpty()) {
			log.fine("ignoring enter on zero files");
			return;
		}
		final File f = l.get(0);
		final DirectoryPanel dp = new DirectoryPanel(commanderFrame, cf);
		commanderFrame.addTabule(this, dp, 0);
		// A directory opens itself; any other file opens its parent.
		dp.openFile(f.isDirectory()?f:f.getParentFile());
		dp.getFocus();
	}

	private FileListTableModel getModel() { return tableModel; }

	/**
	 * returns the list of selected files
	 * @param includeSelected if true will include currently selected files
	 * @param includeMarkedFiles if true will include marked files
	 * @return the list of files
	 */
	public List<File> getSelectedFiles(boolean includeSelected, boolean includeMarkedFiles, boolean includeParents) {
		// Returns the selected and/or marked files, as the first two flags choose, through csu.
		return csu.getSelectedElements(includeSelected, includeMarkedFiles);
	}

	public void selectFiles(List<File> files) {
		// Each file is looked up in the model and its row converted to a view row; files not among
		// the results are skipped, and nothing changes when none is found.
		final List<Integer> ll = new ArrayList<Integer>(files.size());
		for (File f : files) {
			final int row = getModel().indexOf(f);
			if (row>-1) ll.add(table.convertRowIndexToView(row));
		}
		if (!ll.isEmpty()) table.selectRows(ll, ll.get(ll.size()-1));
	}

	// D R A G   A N D   D R O P
	public FileListTransferable getTransferable(final DragGestureEvent dge)  {
		// With no gesture, as for a keyboard copy, the transferable holds every selected and
		// marked file, or is null when there is none.
		if (dge==null) {
			List<File> sel = getSelectedFiles(true, true, false);
			if (sel.isEmpty()) {log.fine("ignore drag as sel.length==0");  return null; }
			return new FileListTransferable(sel, this);
		} else {
			final Point p = dge.getDragOrigin();
			int ro = table.rowAtPoint(p);
			if (ro>=0) {
				final int modelRow = table.convertRowIndexToModel(ro);
				// Dragging a row that is neither selected nor marked drags just that file;
				// dragging from a selected or marked row drags the whole selection.
				if (!table.isRowSelected(ro) && !getModel().isMarked(modelRow)) {
					return new FileListTransferable(Collections.singletonList(getModel().getElement(modelRow)), this);
				} else {
					return getTransferable(null);
				}
			}
		}
		log.fine("returning null transferable as x coord is not a row");
		return null;
	}

	public void drop(DropTargetDropEvent evt, final Transferable transferable) {}  //no-op as drags from here only

	/**
	 * the results are no directory to save into
	 */
	public void save(Transferable t, boolean force) throws NotSupportedException, CannotSaveException {
		throw new NotSupportedException();
	}

	/**
	 * One file gives its name; any other count, zero included, gives "N files".
	 */
	private String getName(List<File> l) { return (l.size()!=1)?(l.size()+" files"):(l.get(0).getName()); }

	public void copy() {
		// Uses the no-gesture path of getTransferable, so copy takes the selected and marked
		// files.
		final FileListTransferable t = getTransferable(null);
		if (t==null) {
			log.fine("ignoring copy as no transferable files");
			return;
		}
		copyToNextView(t, t.getFileCount());
	}

	/**
	 * moves the selected files to a directory, defaulting to the next panel's directory
	 */
	public void move() {
		final List<File> l = getSelectedFiles(true, true, false);
		if (l.isEmpty()) return;
		final Commandule c = commanderFrame.getNextCommandule();
		// The suggested destination is the next view's current directory when that view is a
		// DirectoryPanel; otherwise the field starts empty.
		final File destDir = (c instanceof DirectoryPanel)?((DirectoryPanel) c).getCurrentDirectory():null;
		final String dest = (String) JOptionPane.showInputDialog(this, "move " + getName(l) + " to:", "Move", JOptionPane.QUESTION_MESSAGE, null, null, (destDir==null)?"":destDir.getAbsolutePath());
		// null means the dialog was cancelled.
		if (dest == null) return;
		final File d = new File(dest);
		if (!d.isDirectory()) {
			JOptionPane.showMessageDialog(this, "Please select a destination directory", "Move", JOptionPane.WARNING_MESSAGE);
			return;
		}
		final MoveOperation mo = new MoveOperation(d, l, this);
		final CopyMoveOperation.CopyMode cm = mo.getCopyModeWithPrompt("Move");
		// null means the user gave up at the copy-mode prompt.
		if (cm==null) { log.fine("abandoning move as cm==null"); return; }

		DirectoryPanel.performMove(mo, cm, this);
	}

	/**
	 * deletes the selection via the delete action
	 */
	public void delete() {
		// The action is invoked directly, with a null event.
		deleteAction.actionPerformed(null);
	}

	/**
	 * renames the selected file
	 */
	public void rename() {
		renameAction.actionPerformed(null);
	}

	FileLauncher fl = new FileLauncher();

	/**
	 * launches the selected files, prompting the user for how
	 */
	public void launch() {
		fl.launchWithPrompt(this, getSelectedFiles(true, true, true));
		getFocus();
	}

	public void mkdir() {
		log.fine("ignoring mkdir as search results have no directory");
	}

	public void duplicate() {
		log.fine("ignoring duplicate as search results have no directory");
	}

	public void shell() {
		log.fine("runscript");
		CommandManager.getInstance().launchShellCommand(commanderFrame, commanduleContext);
	}

	public void usercommand() {
		log.fine("usercommand");
		CommandManager.getInstance().showSelector(commanderFrame, commanduleContext);
	}

	/**
	 * Prefix that starts every state string this panel writes; restoreState rejects any other.
	 */
	public static final String MAGIC = "uk.co.braleria.commander.gui.search.FileSearchPanel";
	/** the results are kept in the state only up to this length, as the saved layout lives in a preference value (8k at most); longer, they are searched again on restore */
	private static final int MAX_STATE_LENGTH = 4000;

	/**
	 * The clone starts empty: no search parameters or results are carried over.
	 */
	public Commandule createClone() {
		return new FileSearchPanel(commanderFrame, cf);
	}

	public String saveState() throws CannotSaveStateException {
		// Nothing can be saved before setParameters has run.
		if (sp==null) throw new CannotSaveStateException();
		// Pairs follow the prefix directly, each starting with '&', for example
		// MAGIC&pattern=...&root=/a&found=2&file=/a/x.txt&file=/a/y.txt.
		final StringBuilder sb = new StringBuilder(MAGIC);
		append(sb, "pattern", sp.searchPattern);
		append(sb, "wildcard", String.valueOf(sp.wildcardSelected));
		append(sb, "case", String.valueOf(sp.caseSensitiveSelected));
		append(sb, "contains", sp.containsPattern);
		append(sb, "containscase", String.valueOf(sp.containsCaseSensitive));
		append(sb, "containswildcard", String.valueOf(sp.containsWildcardSelected));
		append(sb, "before", String.valueOf(sp.before));
		append(sb, "after", String.valueOf(sp.after));
		for (File f : sp.searchRoots) append(sb, "root", f.getPath());
		final int rows = getModel().getRowCount();
		append(sb, "found", String.valueOf(rows));
		// Marks where the file entries begin, so they can be cut off as a whole.
		final int withoutResults = sb.length();
		for (int i=0; i<rows; i++) append(sb, "file", getModel().getElement(i).getPath());
		// The cut keeps the found count but drops every file entry, so restoreState sees a
		// mismatch and searches again. For example, 300 results making 6000 characters are cut
		// back to end at &found=300.
		if (sb.length()>MAX_STATE_LENGTH) sb.setLength(withoutResults);
		return sb.toString();
	}

	/**
	 * URLEncoder escapes '&' and '=' inside values, so no value can break the pair format. For
	 * example, a b/c&d is written as a+b/c%26d, which URLDecoder reads back as a b/c&d.
	 */
	private static void append(StringBuilder sb, String key, String value) {
		// slashes stay readable: the decoder leaves them alone
		sb.append('&').append(key).append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8).replace("%2F", "/"));
	}

	public void restoreState(String state) throws CannotRestoreSavedStateException {
		if (!state.startsWith(MAGIC)) throw new CannotRestoreSavedStateException(state, "bad magic number");
		// The root list starts empty and is filled by the root pairs in the order they were saved.
		final SearchForm.SearchParameters p = new SearchForm.SearchParameters(new ArrayList<File>());
		final List<File> files = new ArrayList<File>();
		int found = -1;
		// The text after the prefix starts with '&', so the first piece of the split is empty; it
		// has no '=' and is skipped, as is any other piece without one.
		for (String pair : state.substring(MAGIC.length()).split("&")) {
			final int i = pair.indexOf('=');
			if (i==-1) continue;
			final String key = pair.substring(0, i);
			// Keys not listed below are ignored.
			final String value = URLDecoder.decode(pair.substring(i+1), StandardCharsets.UTF_8);
			if ("pattern".equals(key)) p.searchPattern = value;
			else if ("wildcard".equals(key)) p.wildcardSelected = Boolean.parseBoolean(value);
			else if ("case".equals(key)) p.caseSensitiveSelected = Boolean.parseBoolean(value);
			else if ("contains".equals(key)) p.containsPattern = value;
			else if ("containscase".equals(key)) p.containsCaseSensitive = Boolean.parseBoolean(value);
			else if ("containswildcard".equals(key)) p.containsWildcardSelected = Boolean.parseBoolean(value);
			else if ("before".equals(key)) p.before = Long.parseLong(value);
			else if ("after".equals(key)) p.after = Long.parseLong(value);
			else if ("root".equals(key)) p.searchRoots.add(new File(value));
			else if ("found".equals(key)) found = Integer.parseInt(value);
			else if ("file".equals(key)) files.add(new File(value));
		}
		// Parameters are set before the possible find, which reads them.
		setParameters(p);
		// found stays -1 when no count was saved, so that case searches again, as does a state
		// whose results were cut.
		if (found!=files.size()) {
			log.fine("searching again as the state holds no results");
			find();
			return;
		}
		// Saved results that no longer exist are dropped without searching again, so the table can
		// show fewer files than the saved count.
		for (Iterator<File> it = files.iterator(); it.hasNext();) {
			if (!it.next().exists()) it.remove();
		}
		setResults(files);
	}
}
