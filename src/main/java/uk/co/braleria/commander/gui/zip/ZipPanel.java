/*
 * Shows one folder of a zip file as a sortable, markable table and edits the zip through a tree of
 * ZipNode objects. openFile reads every entry into a fresh tree and keeps the ZipFile open, and
 * data is read from it for extracting, dragging and rewriting. Each edit changes the tree first,
 * then calls writeZip. writeZip writes every node to a temp file off the event thread, swaps it in
 * for the zip and opens the zip again. A failed write reopens the zip, discarding unwritten tree
 * changes.
 */
package uk.co.braleria.commander.gui.zip;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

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
import uk.co.braleria.commander.gui.DefaultTransferable;
import uk.co.braleria.commander.gui.DndHelper;
import uk.co.braleria.commander.gui.FileLauncher;
import uk.co.braleria.commander.gui.ctable.ColumnSpec;
import uk.co.braleria.commander.gui.ctable.CommanderSelectionUtilities;
import uk.co.braleria.commander.gui.ctable.CommanderTable;
import uk.co.braleria.commander.gui.ctable.DateRenderer;
import uk.co.braleria.commander.gui.ctable.MarkRenderer;
import uk.co.braleria.commander.gui.ctable.SizeRenderer;
import uk.co.braleria.commander.gui.ctable.SortDirection;
import uk.co.braleria.commander.gui.ctable.StringRenderer;
import uk.co.braleria.commander.gui.ctable.TableRenderable;
import uk.co.braleria.commander.gui.util.ActionBuilder;
import uk.co.braleria.commander.gui.util.ActionDispatcher;
import uk.co.braleria.commander.gui.util.GuiUtilities;
import uk.co.braleria.commander.io.FileEventManager;
import uk.co.braleria.commander.io.FileNode;
import uk.co.braleria.commander.io.FileUtils;
import uk.co.braleria.commander.io.ImageProvider;
import uk.co.braleria.commander.io.TempFileManager;
import uk.co.braleria.commander.io.treestream.Node;
import uk.co.braleria.commander.io.treestream.TreeStream;

/**
 * the panel that shows one folder of a zip file in a table, like a directory panel.
 * changes are made to the tree of zip nodes, which is then written back to the zip file.
 */
public class ZipPanel extends CommanderViewPanel implements DndHelper.DndHandler {
	private static final Logger	log						= Logger.getLogger(ZipPanel.class.getName());
	/**
	 * Told about the zip file after each successful write.
	 */
	protected final FileEventManager	fem	= FileEventManager.getInstance();
	private final JTextField			locationField	= new JTextField();
	private final JScrollPane		jsp;
	private final ZipTableModel			tableModel;
	private CommanderSelectionUtilities<ZipNode> csu;
	private final FileLauncher fl = new FileLauncher();

	/** the zip file shown, opened, and the root of its tree of entries */
	private File zipFile;
	/**
	 * Stays open while this zip is shown and is closed when another replaces it; extraction, drags
	 * and rewrites all read entry data through it.
	 */
	private ZipFile zf;
	private ZipNode root;

	/**
	 * constructor
	 * @param mf the commander frame
	 */
	public ZipPanel(CommanderFrame mf, CommanderFocus cf) {
		super(new BorderLayout(), cf, mf, new CommanderTable(new ZipTableModel()));

		this.tableModel = (ZipTableModel) table.getModel();

		setupTable();

		// Drops of a TreeStream or a file list are accepted on the row header, the panel and the
		// table; RECEIVE_FLAVORS is static, so it is set before this constructor runs.
		new DndHelper.DndHelperBuilder(RECEIVE_FLAVORS, rowHeaderTable, this)
			.otherDropTargets(this, table)
			.shouldStartDragCheck(this).create();

		jsp = new JScrollPane(table);
		jsp.setRowHeaderView(rowHeaderTable);

		final JPanel northPan = new JPanel(new BorderLayout(2, 2));
		// The field only displays the location that setDirectory writes into it.
		locationField.setEditable(false);
		northPan.add(locationField);
		northPan.add(new JLabel(ImageProvider.getInstance().getIcon("icons/16/ark.png")), BorderLayout.WEST);
		northPan.add(GuiUtilities.createIconButton(openParentAction), BorderLayout.EAST);
		add(northPan, BorderLayout.NORTH);
		add(jsp);

		table.registerAction(markAction, openParentAction, deleteAction, escapeAction, enterAction);
		setupPopup();

		init();
	}

	public String getRowName(int viewRow) {
		final ZipNode zn = getModel().getElement(table.convertRowIndexToModel(viewRow));
		return (zn==null) ? null : zn.getName();
	}

	public boolean isDirectory(int viewRow) {
		final ZipNode zn = getModel().getElement(table.convertRowIndexToModel(viewRow));
		return zn==null?false:zn.isDirectory();
	}

	private void setupTable() {
		final TableRenderable tr = new TableRenderable() {
			public void setupRenderLabel(JLabel jl, int viewRow, int viewColumn) {
				final ZipNode zn = getModel().getElement(table.convertRowIndexToModel(viewRow));
				if (zn==null) return;
				jl.setFont(zn.isDirectory()?AppProperties.boldFont:AppProperties.plainFont);
				final int column = table.convertColumnIndexToModel(viewColumn);
				// A ratio of -1 shows as an empty cell and any other as a percentage such as 45%;
				// a time of -1 blanks the date cell.
				final int ratio = zn.getCompressedRatio();
				if (column==ZipTableModel.COMPRESSED) jl.setText(ratio==-1?"":ratio+"%");
				else if (column==ZipTableModel.DATE && zn.getTime()==-1) jl.setText("");
			}
		};
		// assign renderers, in model column order
		final ColumnSpec[] columns = {
				ColumnSpec.createColumnSpec(ZipTableModel.MARK, "mark_column_w", 5).setRenderer(new MarkRenderer(tr)).comparator( new BooleanComparator(), SortDirection.descending),
				ColumnSpec.createColumnSpec(ZipTableModel.NAME, "name_column_w", 200).setRenderer(new StringRenderer(tr)).comparator( new NameComparator(), SortDirection.ascending),
				ColumnSpec.createColumnSpec(ZipTableModel.SIZE, "size_column_w", 50).setRenderer(new SizeRenderer(tr) {
					// A size of -1 shows as <DIR> and -2 as an empty cell; other values go to
					// SizeRenderer.
					public Object getAttributeValue(Object attributeValue, int row, int column) {
						final long l = ((Long)attributeValue).longValue();
						if (l==-1L) return "<DIR>";
						if (l==-2L) return "";
						return super.getAttributeValue(attributeValue, row, column);
					}
				}).comparator(new LongComparator(), SortDirection.descending),
				ColumnSpec.createColumnSpec(ZipTableModel.COMPRESSED, "zipped_column_w", 50).setRenderer(new StringRenderer(tr)),
				ColumnSpec.createColumnSpec(ZipTableModel.DATE, "date_column_w", 120).setRenderer(new DateRenderer(tr)).comparator( new LongComparator(), SortDirection.descending)
			};
		// folders first
		table.addPostFilter(new CommanderTable.FilterFactory() {
			public Filter getFilter() { return createDirectoryFilter(ZipTableModel.SIZE); }
		});
		table.configureColumns(Arrays.asList(columns));
		table.setCommanderFocusOwner(cf, this);
		csu = new CommanderSelectionUtilities<ZipNode>(table, cf, this);
		table.setSort(ZipTableModel.NAME);
	}

	/**
	 * After the superclass colours, the panel, viewport and row header take the background, and
	 * the location field takes both colours.
	 */
	public void setColors(Color backColor,  Color foreColor, Color selColor) {
		super.setColors(backColor, foreColor, selColor);
		this.setBackground(backColor);
		jsp.getViewport().setBackground(backColor);
		jsp.getRowHeader().setBackground(backColor);
		locationField.setBackground(backColor);
		locationField.setForeground(foreColor);
	}

	private ZipTableModel getModel() { return tableModel; }

	/** the folder of the zip shown, or null if no zip is open */
	public ZipNode getDirectory() { return getModel().getDirectory(); }

	private List<ZipNode> getSelectedNodes(boolean includeSelected, boolean includeMarkedFiles) {
		return csu.getSelectedElements(includeSelected, includeMarkedFiles);
	}

	/**
	 * opens the zip file and shows the folder pathInZip in it
	 * @param f the zip file
	 * @param pathInZip the folder, relative to the root of the zip; null or "" for the root
	 * @throws CannotOpenZipException if f can't be read as a zip or has no such folder
	 */
	public void openFile(File f, String pathInZip) throws CannotOpenZipException {
		// The new zip is opened, read into a tree and checked for the folder before anything
		// current is touched, so on either failure the panel keeps showing its current zip, with
		// that ZipFile still open.
		final ZipFile newZf;
		try {
			newZf = new ZipFile(f);
		} catch (IOException e) {
			log.log(Level.FINE, "couldn't open zip f="+f, e);
			throw new CannotOpenZipException(f, pathInZip, e.getMessage(), e);
		}
		// Fresh root for the new tree; each entry's name is resolved below it through
		// getOrCreateDescendant, and the entry is attached to the node found.
		final ZipNode newRoot = new ZipNode(null, new String[0], true);
		for (Enumeration<? extends ZipEntry> entries = newZf.entries(); entries.hasMoreElements();) {
			final ZipEntry ze = entries.nextElement();
			newRoot.getOrCreateDescendant(ze.getName()).setZipEntry(ze);
		}
		// null or "" means the root; a path that doesn't resolve gives null and fails the check
		// below, as does a path naming a file.
		final ZipNode dir = (pathInZip==null || pathInZip.length()==0)?newRoot:newRoot.getDescendant(pathInZip);
		if (dir==null || !dir.isDirectory()) {
			// The zip just opened is closed before throwing, so a failed open leaves no extra
			// ZipFile open.
			closeZip(newZf);
			throw new CannotOpenZipException(f, pathInZip, "There is no folder "+pathInZip+" in "+f.getName());
		}
		pushState();
		// On the first open zf is still null, which closeZip ignores.
		closeZip(zf);
		zipFile = f;
		zf = newZf;
		root = newRoot;
		setDirectory(dir, null);
	}

	/**
	 * Closing failures are only logged.
	 */
	private void closeZip(ZipFile z) {
		if (z==null) return;
		try {
			z.close();
		} catch (IOException e) {
			log.log(Level.FINE, "exception", e);
		}
	}

	/**
	 * shows the folder dir, then selects the entry select (or the first row if select is null)
	 */
	private void setDirectory(ZipNode dir, ZipNode select) {
		getModel().setZipNode(dir);
		// The location is the zip's absolute path, then "!/", then the folder's path relative to
		// the root, the same form saveState writes.
		locationField.setText(zipFile.getAbsolutePath()+"!/"+dir.getPathRelativeToRoot());
		if (select!=null) selectNames(select.getName());
		else if (table.getRowCount()>0) table.selectRow(0);
	}

	private void selectNames(String... names) {
		final List<String> l = Arrays.asList(names);
		final List<Integer> ll = new ArrayList<Integer>(l.size());
		// Every model row whose name is among names is selected through its view row; nothing
		// changes when none matches.
		for (int row = 0; row<getModel().getRowCount(); row++) {
			if (l.contains(getModel().getElement(row).getName())) ll.add(table.convertRowIndexToView(row));
		}
		if (!ll.isEmpty()) table.selectRows(ll, ll.get(ll.size()-1));
	}

	private void open(ZipNode zn) {
		// A folder is entered after pushState; a file is extracted to a temp file and launched,
		// and a failure is reported by couldNot, which also reopens the zip.
		if (zn.isDirectory()) {
			pushState();
			setDirectory(zn, null);
		} else {
			try {
				fl.tryLaunch(extract(Collections.singletonList(zn)));
			} catch (IOException e) {
				couldNot("Launch", e);
			}
		}
	}

	/**
	 * extracts the file entries of nodes to temp files
	 * @return the temp files
	 */
	private List<File> extract(List<ZipNode> nodes) throws IOException {
		final List<File> files = new ArrayList<File>(nodes.size());
		for (ZipNode zn : nodes) {
			// Folders are skipped, so the returned list may be shorter than nodes.
			if (zn.isDirectory()) continue;
			final String name = zn.getName();
			final int dot = name.lastIndexOf('.');
			// Splitting at the last dot keeps the extension as the suffix: notes.txt gives prefix
			// zip-notes and suffix .txt. A name with no dot, or whose only dot is the first
			// character as in .profile, becomes the whole prefix with a null suffix.
			final File f = (dot>0)?TempFileManager.createTempFile("zip-"+name.substring(0, dot), name.substring(dot)):TempFileManager.createTempFile("zip-"+name, null);
			final InputStream is = zn.getInputStream(zf);
			try {
				final OutputStream os = new BufferedOutputStream(new FileOutputStream(f));
				try {
					// Copies in 1024-byte chunks until read returns -1.
					byte buf[] = new byte[1024];
					for (int i; (i = is.read(buf)) != -1;) {
						os.write(buf, 0, i);
					}
				} finally {
					// The output is closed before the input, and each is closed even when copying
					// fails.
					os.close();
				}
			} finally {
				is.close();
			}
			files.add(f);
		}
		return files;
	}

	/**
	 * action to open the parent folder
	 */
	Action openParentAction = ActionBuilder.getInstance().init(new AbstractAction("") {
		public void actionPerformed(ActionEvent e) {
			// At the root getParent is null and nothing happens; otherwise the folder just left is
			// passed as select, so it is highlighted in its parent.
			final ZipNode dir = getDirectory();
			if (dir!=null) {
				final ZipNode parent = dir.getParent();
				if (parent!=null) {
					pushState();
					setDirectory(parent, dir);
				}
				else log.fine("ignoring openparent as parent==null");
			} else log.fine("ignoring openparent as dir==null");
		}
	}).icon(ImageProvider.getInstance().getIcon("icons/16/1uparrow.png")).keyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0)).command("openparent").tooltip("Open parent folder").get();

	Action enterAction = ActionBuilder.getInstance().init(new AbstractAction("") {
		public void actionPerformed(ActionEvent e) {
			// Opens only the first selected row; marks are ignored here.
			final List<ZipNode> l = getSelectedNodes(true, false);
			if (!l.isEmpty()) open(l.get(0));
		}
	}).keyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0)).command("enter").get();


	Action deleteAction = ActionBuilder.getInstance().init(new AbstractAction("") {
		public void actionPerformed(ActionEvent e) { delete(); }
	}).keyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0)).command("delete").get();


	private void setupPopup() {
		final JPopupMenu popup = new JPopupMenu();
		popup.add(ActionDispatcher.getInstance().createCommanderMenu(this));
		MouseAdapter ml = new MouseAdapter() {
			// The popup trigger is tested on both press and release because platforms differ in
			// which event signals it.
			private void mouse(MouseEvent e) {if (e.isPopupTrigger()) popup.show(table, e.getX(), e.getY());}
			public void mousePressed(MouseEvent e) {mouse(e);}
			public void mouseReleased(MouseEvent e) {mouse(e);}
			public void mouseClicked(MouseEvent e) {
				// A double-click opens the first selected entry, the same as Enter.
				if (e.getClickCount() == 2) {
					final List<ZipNode> l = getSelectedNodes(true, false);
					if (!l.isEmpty()) open(l.get(0));
				}
			}
		};
		table.addMouseListener(ml);
		rowHeaderTable.addMouseListener(ml);
	}

	// D R A G   A N D   D R O P
	private static final DataFlavor[] RECEIVE_FLAVORS = { TreeStream.DATAFLAVOR, DataFlavor.javaFileListFlavor };

	public Transferable getTransferable(final DragGestureEvent dge) {
		if (dge==null) {
			final List<ZipNode> sel = getSelectedNodes(true, true);
			if (sel.isEmpty()) {log.fine("ignore drag as sel.length==0");  return null; }
			return createTransferable(sel);
		} else {
			final Point p = dge.getDragOrigin();
			int ro = table.rowAtPoint(p);
			if (ro>=0) {
				final int modelRow = table.convertRowIndexToModel(ro);
				if (!table.isRowSelected(ro) && !getModel().isMarked(modelRow)) {
					return createTransferable(Collections.singletonList(getModel().getElement(modelRow)));
				} else {
					return getTransferable(null);
				}
			}
		}
		log.fine("returning null transferable as x coord is not a row");
		return null;
	}

	/** the entries as a TreeStream, so that a directory panel saves them as files */
	private Transferable createTransferable(List<ZipNode> nodes) {
		return new DefaultTransferable(TreeStream.DATAFLAVOR, new TreeStream(getStreamNodes(nodes), this));
	}

	/**
	 * Each node is paired with the ZipFile open now, from which its data is read later.
	 */
	private List<Node> getStreamNodes(List<ZipNode> nodes) {
		final List<Node> roots = new ArrayList<Node>(nodes.size());
		for (ZipNode zn : nodes) roots.add(new ZipFileStreamNode(zf, zn));
		return roots;
	}

	public void drop(DropTargetDropEvent evt, final Transferable transferable) {
		windowToFront();
		// The Yes button returns YES_OPTION, which equals OK_OPTION, so Yes saves; No, Cancel and
		// closing the dialog do nothing.
		if ( JOptionPane.OK_OPTION == JOptionPane.showConfirmDialog(this, "Save dragged data here?", "Drop data", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE)) {
			try {
				// force true: dropped items replace entries of the same name.
				save(transferable, true);
			} catch (NotSupportedException e) {
				log.log(Level.WARNING, "exception", e);
				JOptionPane.showMessageDialog(ZipPanel.this, "This window does not allow saving!", "Save", JOptionPane.ERROR_MESSAGE);
			} catch (CannotSaveException e) {
				log.log(Level.WARNING, "exception", e);
				JOptionPane.showMessageDialog(ZipPanel.this, "Couldn't save:\n " + e.getMessage(), "Save", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	private String getName(List<ZipNode> l) { return (l.size()!=1)?(l.size()+" files"):(l.get(0).getName()); }

	/**
	 * The selected and marked entries go to the next view as a TreeStream.
	 */
	public void copy() {
		final List<ZipNode> sel = getSelectedNodes(true, true);
		if (sel.isEmpty()) {
			log.fine("ignoring copy as no entries selected");
			return;
		}
		copyToNextView(createTransferable(sel), sel.size());
	}

	/**
	 * adds the files or nodes to the folder shown and writes the zip file
	 */
	public void save(Transferable t, boolean force) throws NotSupportedException, CannotSaveException {
		final List<? extends Node> roots;
		try {
			// When both flavours are offered, the TreeStream is taken.
			if (t.isDataFlavorSupported(TreeStream.DATAFLAVOR)) {
				final TreeStream ts = (TreeStream) t.getTransferData(TreeStream.DATAFLAVOR);
				// we should NEVER save to OURSELVES!!!
				if (this==ts.getSource()) {
					log.fine("ignoring drop as I am the vendor of these data");
					return;
				}
				roots = ts.getRoots();
			} else if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				@SuppressWarnings("unchecked")
				final List<File> files = (List<File>) t.getTransferData(DataFlavor.javaFileListFlavor);
				// Files from a file list are wrapped as FileNode roots.
				roots = FileNode.getFileNodes(files.toArray(new File[files.size()]));
			} else throw new NotSupportedException();
		} catch (UnsupportedFlavorException e) {
			log.log(Level.WARNING, "exception", e);
			// An UnsupportedFlavorException is turned into a CannotSaveException.
			throw new CannotSaveException("Cannot save this datatype here");
		} catch (IOException e) {
			log.log(Level.WARNING, "exception", e);
			throw new CannotSaveException(e.getMessage(), e);
		}
		final ZipNode dir = getDirectory();
		if (dir==null) throw new CannotSaveException("No zip file open");
		final String[] names = new String[roots.size()];
		// The root names are passed on so the new entries are selected after the zip is reopened.
		for (int i = 0; i < names.length; i++) names[i] = roots.get(i).getName();
		try {
			writeZip(dir, roots, force, names);
		} catch (IOException e) {
			log.log(Level.WARNING, "exception", e);
			// Reading the zip again drops any nodes saveNode had added to the tree before the
			// write failed.
			reopen();
			throw new CannotSaveException(e.getMessage(), e);
		}
	}

	/**
	 * adds node n to the folder dir as a synthetic zip node; folders are merged with existing ones
	 */
	private void saveNode(ZipNode dir, Node n, boolean force) throws IOException {
		// A node with an input stream becomes a new entry filled from that stream; with force
		// false it is skipped when the folder already has a child of that name.
		if (n.hasInputStream()) {
			if (!force && dir.getChild(n.getName())!=null) { log.fine("ignoring entry="+n.getName()+" as !force and exists"); return; }
			final ZipNode zn = new ZipNode(dir, ZipNode.getPath(dir, n.getName()), false);
			final InputStream is = n.getInputStream();
			try {
				zn.setSyntheticNode(is, false);
			} finally {
				is.close();
			}
		} else {
			// A node without a stream is a folder: it is merged into an existing child folder of
			// that name or created, and its children are saved with force true, so the name check
			// applies only to top-level entries.
			final ZipNode zn = dir.getOrCreateChild(n.getName());
			for (Node kid : n.getChildren()) saveNode(zn, kid, true);
		}
	}

	/** runs off the event thread while input is blocked */
	public interface ZipWriter {
		/**
		 * Typed as an interface so that Spin.off can wrap the writer in a proxy.
		 */
		void write(ZipNode dir, List<? extends Node> roots, boolean force) throws IOException;
	}

	/**
	 * saves roots into the folder dir, writes the tree of entries to a temp file that then replaces the zip file,
	 * and shows the zip again with the entries called select selected
	 */
	private void writeZip(ZipNode dir, List<? extends Node> roots, boolean force, String... select) throws IOException {
		// Input stays blocked until the write ends, whether it succeeds or fails.
		blockInput("Writing zip file: "+zipFile.getName(), 100);
		try {
			ZipWriter zw = new ZipWriter() {
				public void write(ZipNode dir, List<? extends Node> roots, boolean force) throws IOException {
					// Runs inside the Spin call, so the new nodes join the tree off the event
					// thread.
					for (Node n : roots) saveNode(dir, n, force);
					// The temp file is made in the zip's own directory, beside the file it will
					// replace.
					final File tmp = File.createTempFile("cbzip", ".tmp", zipFile.getAbsoluteFile().getParentFile());
					try {
						final ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)));
						try {
							// Every node of the tree is written, with unchanged entries read from
							// zf, so zf must still be open here.
							for (ZipNode zn : root.getDescendants()) zn.write(zf, zos);
						} finally {
							zos.close();
						}
						// zf is closed before the zip file is replaced, and is usable again only
						// once openFile reads the new file.
						zf.close();
						if (!FileUtils.getInstance().moveFile(tmp, zipFile)) throw new IOException("Couldn't replace "+zipFile);
					} finally {
						// Runs on both success and failure: after a successful move the temp file
						// is gone; otherwise the partial copy is deleted.
						tmp.delete();
					}
				}
			};
			zw = (ZipWriter) Spin.off(zw);
			// The call through the proxy returns when the write is done, and an IOException thrown
			// inside reaches the caller.
			zw.write(dir, roots, force);
		} finally {
			unblockInput();
		}
		// Listeners hear of the change only after a successful write.
		fem.fireChanged(zipFile);
		try {
			// getDirectory still gives the folder shown before the write, so the same folder is
			// shown again from the rewritten file.
			openFile(zipFile, getDirectory().getPathRelativeToRoot());
		} catch (CannotOpenZipException e) {
			throw new IOException(e.getMessage(), e);
		}
		// With no names given, the first row that openFile selected stays selected.
		selectNames(select);
	}

	/** reads the zip file again, dropping changes to the entries that weren't written */
	private void reopen() {
		try {
			openFile(zipFile, getDirectory().getPathRelativeToRoot());
		} catch (CannotOpenZipException e) {
			log.log(Level.WARNING, "exception", e);
		}
	}

	/**
	 * Reports the error, then reopens the zip so the tree matches the file again.
	 */
	private void couldNot(String title, Exception e) {
		log.log(Level.WARNING, "exception", e);
		JOptionPane.showMessageDialog(this, "Couldn't change "+zipFile.getName()+":\n " + e.getMessage(), title, JOptionPane.ERROR_MESSAGE);
		reopen();
	}

	private void notInZip(String title) {
		JOptionPane.showMessageDialog(this, title+" is not available inside a zip file", title, JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * removes the selected entries from the zip, after asking
	 */
	public void delete() {
		// Takes the selected and marked entries.
		final List<ZipNode> l = getSelectedNodes(true, true);
		if (l.isEmpty()) return;
		Object[] possibleValues = {"Delete", "Cancel"};
		// With these custom options, Delete returns index 0, which equals OK_OPTION; Cancel or
		// closing the dialog leaves the zip unchanged.
		if (JOptionPane.OK_OPTION==JOptionPane.showOptionDialog(this, "Delete "+getName(l)+" from "+zipFile.getName()+"?", "Delete",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, possibleValues, possibleValues[0])) {
			// Entries are removed from the tree first; writing the tree with no new roots then
			// leaves them out of the file.
			for (ZipNode zn : l) zn.removeFromParent();
			try {
				writeZip(getDirectory(), Collections.<Node>emptyList(), false);
			} catch (IOException e) {
				couldNot("Delete", e);
			}
		}
		getFocus();
	}

	public void rename() { cloneSelected("Rename", true); }

	public void duplicate() { cloneSelected("Duplicate", false); }

	/**
	 * copies the single selected entry (with what is in it) to a name entered by the user,
	 * removing the original on rename
	 */
	private void cloneSelected(String title, boolean rename) {
		final List<ZipNode> l = getSelectedNodes(true, true);
		// Exactly one entry is needed: more shows an error, none does nothing.
		if (l.size()>1) {
			JOptionPane.showMessageDialog(this, "Cannot "+title.toLowerCase()+": must select 1 file", title, JOptionPane.ERROR_MESSAGE);
		} else if (l.size()==1) {
			final ZipNode zn = l.get(0);
			final String s = zn.getName();
			// Rename suggests the current name; duplicate suggests it with .1 added, such as
			// a.txt.1.
			final String dest = (String) JOptionPane.showInputDialog(this, title+" " + s + " to:", title, JOptionPane.QUESTION_MESSAGE, null, null, rename?s:s + ".1");
			if (dest != null) {
				try {
					// The clone is made before the original is removed on a rename.
					final ZipNode clone = zn.cloneWithNewName(dest, zf);
					if (rename) zn.removeFromParent();
					// The original's children are streamed into the clone, and the new name is
					// selected after writing.
					writeZip(clone, getStreamNodes(zn.getChildren()), true, dest);
				} catch (CannotCreateEntryException e) {
					couldNot(title, e);
				} catch (IOException e) {
					couldNot(title, e);
				}
			}
		}
		getFocus();
	}

	public void mkdir() {
		final ZipNode directory = getDirectory();
		if (directory==null) return;
		// At the root the prompt names the zip file as the parent; otherwise it names the current
		// folder.
		String dest = (String) JOptionPane.showInputDialog(this, "Create Directory (parent is " + (directory.getParent()==null?zipFile.getName():directory.getName()) + "):", "Create Directory:", JOptionPane.QUESTION_MESSAGE, null, null, "");
		// A cancelled or blank name does nothing.
		if (dest!=null && (dest.trim()).length()>0) {
			// An existing name gets a warning and is selected instead of created.
			if (directory.getChild(dest)==null) {
				directory.getOrCreateChild(dest);
				try {
					writeZip(directory, Collections.<Node>emptyList(), false, dest);
				} catch (IOException e) {
					couldNot("Create Directory", e);
				}
			} else {
				JOptionPane.showMessageDialog(this, dest + " already exists", "Create Directory", JOptionPane.WARNING_MESSAGE);
				selectNames(dest);
			}
			getFocus();
		}
	}

	/**
	 * extracts the selected files to temp files and launches them, after asking
	 */
	public void launch() {
		try {
			// Selected folders are skipped by extract, so only files are launched.
			fl.launchWithPrompt(this, extract(getSelectedNodes(true, true)));
		} catch (IOException e) {
			log.log(Level.WARNING, "exception", e);
			JOptionPane.showMessageDialog(this, "Couldn't extract:\n " + e.getMessage(), "Launch", JOptionPane.ERROR_MESSAGE);
		}
		getFocus();
	}

	/**
	 * These commands only show a notice inside a zip.
	 */
	public void move() { notInZip("Move"); }

	public void shell() { notInZip("Shell"); }

	public void usercommand() { notInZip("Command"); }

	public static final String MAGIC = "uk.co.braleria.commander.gui.zip.ZipPanel";

	public Commandule createClone() {
		return new ZipPanel(commanderFrame, cf);
	}

	/** the zip file's path and the folder shown, as in a jar url: MAGIC/path/to/file.zip!/folder */
	public String saveState() throws CannotSaveStateException {
		final ZipNode dir = getDirectory();
		if (dir==null) throw new CannotSaveStateException();
		return MAGIC+zipFile.getAbsolutePath()+"!/"+dir.getPathRelativeToRoot();
	}

	public void restoreState(String state) throws CannotRestoreSavedStateException {
		if (!state.startsWith(MAGIC)) throw new CannotRestoreSavedStateException(state, "bad magic number");
		// The first "!/" after the prefix divides file from folder: MAGIC followed by
		// /data/a.zip!/docs opens /data/a.zip at folder docs, and an empty folder part opens the
		// root.
		final int i = state.indexOf("!/", MAGIC.length());
		if (i==-1) throw new CannotRestoreSavedStateException(state, "no folder in the zip");
		try {
			openFile(new File(state.substring(MAGIC.length(), i)), state.substring(i+2));
		} catch (CannotOpenZipException e) {
			throw new CannotRestoreSavedStateException(state, e.getMessage(), e);
		}
	}
}
