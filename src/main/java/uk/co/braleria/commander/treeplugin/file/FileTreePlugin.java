/*
 * Builds the file-browsing pane of a two-pane commander: a CommanderTree over a FileModel with
 * mark, name, size, date and extension columns, plus key bindings, mouse handling, drag and drop,
 * a popup menu and the file operations copy, move, delete, duplicate, mkdir, rename and launch.
 * createFileTreePlugin constructs the plugin and runs init, whose order matters because
 * initCommanderTree must create smh, css and ch before the column renderers, actions and mark
 * listener use them. The host frame arrives later through install, and every operation that blocks
 * input, reports status or returns focus goes through it. Long operations run in a SwingWorker3
 * with input blocked, then report deleted, created and overwritten files to the shared
 * FileEventManager and reselect files in the tree.
 */
package uk.co.braleria.commander.treeplugin.file;

import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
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
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import ns.gui.SwingWorker3;

import uk.co.braleria.commander.CancelledCallback;
import uk.co.braleria.commander.CannotConvertUrlToFileException;
import uk.co.braleria.commander.CannotOpenUrlException;
import uk.co.braleria.commander.Main;
import uk.co.braleria.commander.NumberFormatter;
import uk.co.braleria.commander.Url;
import uk.co.braleria.commander.gui.ActionHelper;
import uk.co.braleria.commander.gui.HostFrame;
import uk.co.braleria.commander.gui.HtmlDialog;
import uk.co.braleria.commander.io.FileUtils;
import uk.co.braleria.commander.tree.CommanderTree;
import uk.co.braleria.commander.tree.CtreeModel;
import uk.co.braleria.commander.tree.DefaultColumnSpec;
import uk.co.braleria.commander.tree.DefaultCommanderCellRenderer;
import uk.co.braleria.commander.tree.SortDirection;
import uk.co.braleria.commander.tree.SpecialValues;
import uk.co.braleria.commander.treeplugin.AutocompleteJumper;
import uk.co.braleria.commander.treeplugin.CannotSaveException;
import uk.co.braleria.commander.treeplugin.ColorHandler;
import uk.co.braleria.commander.treeplugin.ColumnSizeSaver;
import uk.co.braleria.commander.treeplugin.FileLauncher;
import uk.co.braleria.commander.treeplugin.NotSupportedException;
import uk.co.braleria.commander.treeplugin.SelectionMarkHandler;
import uk.co.braleria.commander.treeplugin.StatusUpdater;
import uk.co.braleria.commander.treeplugin.TreePlugin;
import uk.co.braleria.commander.treeplugin.TreeStream;

/**
 * The public instance methods are the TreePlugin operations the host calls; all of them act on the
 * tree built in init and on the directory it currently shows.
 */
public class FileTreePlugin implements TreePlugin {
	
	/**
	 * Public and static so the anonymous workers and actions below can log through
	 * FileTreePlugin.log.
	 */
	public static final Logger log = Logger.getLogger(FileTreePlugin.class.getName());
	
	
	/**
	 * Built in init and returned by createTree; every row index produced by smh is turned back
	 * into a Vfile through this tree's getNode.
	 */
	protected CommanderTree ct;
	
	/**
	 * Shared singleton that receives the deleted, created and overwritten files once an operation
	 * here has finished.
	 */
	protected final FileEventManager fem =
		FileEventManager.getInstance();
	
	
	/**
	 * Set only by install, so anything that blocks input, shows status or restores focus needs
	 * install to have run first.
	 */
	private HostFrame hf;
	/**
	 * Updated by the node listener in init with the parent the tree just left; showPreviousFile
	 * reopens it.
	 */
	private Vfile previousFile = null;


	/**
	 * Built by setupPopup and shown at the mouse position whenever a popup-trigger event reaches
	 * the tree.
	 */
	protected JPopupMenu popup;

	/**
	 * Persists the five column widths under the keys given in initCommanderTree; createColumnSpec
	 * reads them back.
	 */
	private ColumnSizeSaver css;

	/**
	 * Colours every rendered label from its selected and marked state.
	 */
	protected ColorHandler ch;
	
	/**
	 * Checked in this order by dragEnter and onDrop; save also tries TreeStream first and only
	 * then falls back to a plain file list.
	 */
	private static final DataFlavor[] RECEIVE_FLAVORS = {
		TreeStream.DATAFLAVOR,
		DataFlavor.javaFileListFlavor
	};
	protected FileModel model;
	
    /**
     * Package-private; createFileTreePlugin is the path that also calls init, and nothing here
     * works before init has run.
     */
    FileTreePlugin() {}

    /**
     * Wires the plugin: model back-reference, tree, node listener, then initCommanderTree, which
     * has to come before setupActions, setupDnD, setupPopup and the mark listener because all of
     * them read smh.
     */
    protected void init(FileModel model) {
        // createFileTreePlugin already passes the plugin to the FileModel constructor; this call
        // sets the same back-reference again.
        model.setFileTreePlugin(this);
        this.model= model;
        this.ct = new CommanderTree(model);
        ct.addNodeListener(new CommanderTree.NodeListener() {
            public void parentNodeChanged(Object newParent, Object prevParent) {
                // Every node in this tree is a Vfile, so the previous parent can be cast directly.
                previousFile= (Vfile) prevParent;
            }
        });
		initCommanderTree();
		setupActions();
		setupDnD();
		setupPopup();
        // When marks change, the affected rows are sent to the model as changed so the tree
        // repaints their "*" in the mark column and their mark colours.
        smh.addSelectionMarkListener(new SelectionMarkHandler.SelectionMarkListener() {
            public void selectionMarkChanged(int[] selectedFiles) {
                List<Vfile> nodes= new ArrayList<Vfile>(selectedFiles.length);
                for (int i : selectedFiles) {
                    nodes.add((Vfile) ct.getNode(i));
                }
                model.fireNodesChanged(CtreeModel.ChangeListener.ChangeType.changed, nodes);
            }
        });

    }

    /**
     * Creates the helpers that createColumnSpec and the renderers depend on, so it must run before
     * ct.setColumnSpec below.
     */
    protected void initCommanderTree() {
        smh= new SelectionMarkHandler<Vfile>(ct);
        // The keys map in order to columns 0 to 4 (mark, name, size, date, extension), the same
        // indices the renderers in createColumnSpec use.
        css= new ColumnSizeSaver(ct,
				"mark_column_w",
				"name_column_w",
				"size_column_w",
				"date_column_w",
				"ext_column_w"
				);
		ch= new ColorHandler(ct);
		ct.setColumnSpec(createColumnSpec());
		// Sorts by column 1, the name column, ascending by default; the same index is registered
		// as the name column for the tree.
		ct.setDefaultComparison(1,SortDirection.ascending);
		ct.setNameColumnIndex(1);
		ct.setDirColumnIndex(2);
	}

	/**
	 * Shared by all renderers: bold for directories and special values, plain for ordinary files.
	 */
	static final Font plainFont= new Font("lucida sans", Font.PLAIN,12);
  static final Font italicPlainFont= new Font("lucida sans", Font.ITALIC,12);
	static final Font boldFont= new Font("lucida sans", Font.BOLD,12);
	

	/**
	 * Widths fall back to 5, 200, 50, 120 and 50 pixels when css has nothing saved for a column;
	 * each renderer then formats its raw attribute value and calls setupLabel for font and
	 * colours.
	 */
	protected DefaultColumnSpec createColumnSpec() {
		DefaultColumnSpec cs= new DefaultColumnSpec(model);
		cs.setWidth(0,css.getColWidth(0,5));
		cs.setWidth(1,css.getColWidth(1,200));
		cs.setWidth(2,css.getColWidth(2,50));
		cs.setWidth(3,css.getColWidth(3,120));
		cs.setWidth(4,css.getColWidth(4,50));

		cs.setRenderer(0, new DefaultCommanderCellRenderer() {
			public Component getRendererComponent(CommanderTree ct, Object attributeValue, Object node, boolean isSelected, boolean hasFocus) {
					// The mark attribute is a Boolean: true shows "*", while false or null shows
					// an empty cell.
					JLabel jl= (JLabel) super.getRendererComponent(ct,attributeValue==null ? "" : ((Boolean)attributeValue).booleanValue() ? "*" : "", node, isSelected, hasFocus);
					setupLabel(node,jl,isSelected);
					return jl;
				}
			});
			cs.setRenderer(1, new DefaultCommanderCellRenderer() {
			// Special values in the name column are always bold and coloured with the row's mark
			// state, whether or not the node is a directory.
			public Component getSpecialRendererComponent(CommanderTree ct, SpecialValues value, Object node, boolean isSelected, boolean hasFocus) {
					JLabel jl= (JLabel) super.getSpecialRendererComponent(ct, value, node, isSelected, hasFocus);
					jl.setFont(boldFont);
					ch.setColors(jl,isSelected,smh.isMarked((Vfile)node));
					return jl;
				}
			public Component getRendererComponent(CommanderTree ct, Object attributeValue, Object node, boolean isSelected, boolean hasFocus) {
					JLabel jl= (JLabel) super.getRendererComponent(ct,attributeValue, node, isSelected, hasFocus);
					setupLabel(node,jl,isSelected);
                return jl;

				}
			});
			cs.setRenderer(2, new DefaultCommanderCellRenderer() {
                // One formatter per renderer instance, reused for every size cell.
                NumberFormatter nf = new NumberFormatter();
                public Component getSpecialRendererComponent(CommanderTree ct, SpecialValues value, Object node, boolean isSelected, boolean hasFocus) {
					JLabel jl= (JLabel) super.getSpecialRendererComponent(ct, value, node, isSelected, hasFocus);
					jl.setFont(boldFont);
					ch.setColors(jl,isSelected,smh.isMarked((Vfile)node));
					return jl;
				}
			public Component getRendererComponent(CommanderTree ct, Object attributeValue, Object node, boolean isSelected, boolean hasFocus) {
                    // The size attribute is a Long byte count passed through
                    // NumberFormatter.formatBytes; a null size leaves the cell empty.
                    JLabel jl= (JLabel) super.getRendererComponent(ct,
						attributeValue==null ? "" : nf.formatBytes(((Long) attributeValue).longValue()),
						node, isSelected, hasFocus);
					setupLabel(node,jl,isSelected);
						return jl;
				}
			});
			cs.setRenderer(3, new DefaultCommanderCellRenderer() {
                // Pattern gives a two-digit day, short month name, two-digit year, then 24-hour
                // hours and minutes; the attribute is a Long of epoch milliseconds.
                private final DateFormat df= new SimpleDateFormat("dd-MMM-yy HH:mm");
                public Component getRendererComponent(CommanderTree ct, Object attributeValue, Object node, boolean isSelected, boolean hasFocus) {
					JLabel jl= (JLabel) super.getRendererComponent(ct, attributeValue==null ? "" : df.format(new Date(((Long)attributeValue).longValue())), node, isSelected, hasFocus);
					setupLabel(node,jl,isSelected);
					return jl;
				}
			});
			//ext
			cs.setRenderer(4, new DefaultCommanderCellRenderer() {
			public Component getRendererComponent(CommanderTree ct, Object attributeValue, Object node, boolean isSelected, boolean hasFocus) {
					JLabel jl= (JLabel) super.getRendererComponent(ct,attributeValue, node, isSelected, hasFocus);
					setupLabel(node,jl,isSelected);
					return jl;
				}
			});

			return cs;

			
		}


		/**
		 * Directories get the bold font and files the plain one; a null node keeps its current
		 * font and is coloured as unmarked.
		 */
		protected void setupLabel(Object node, JLabel jl, boolean isSelected) {
		Vfile file= (Vfile)node;
		boolean marked=false;
		if (file != null) {
				if (file.isDirectory()) {
						jl.setFont(boldFont);
					} else {
						jl.setFont(plainFont);
					}
				marked = smh.isMarked(file);
			}
		ch.setColors(jl,isSelected,marked);
	}

	/**
	 * Returns the single tree built in init rather than creating a new one on each call.
	 */
	public CommanderTree createTree() {
		return ct;
	}

	/**
	 * The StatusUpdater is constructed with the tree, host and mark handler and is not kept in a
	 * field.
	 */
	public void install(HostFrame hostFrame) {
		this.hf= hostFrame;
		new StatusUpdater(ct,hf,smh);
	}
	

	



	/**
	 * Binds Ctrl+C and the Copy key to copying names, Space to mark, Escape to clear marks and
	 * Enter to EnterAction, and adds type-to-jump by file name plus popup and double-click mouse
	 * handling.
	 */
	private void setupActions() {
		Action copyNamesAction= ActionHelper.setupAction(new AbstractAction("copynames") {
			public void actionPerformed(ActionEvent e) {
				// Only the selected row is used here: marked files and parents are excluded.
				List<Vfile> l = getSelectedFiles(true, false, false);
				if (l.size()>0) {
					// Names are joined with newlines, so selecting a.txt and b.txt puts
					// "a.txt\nb.txt" on the clipboard.
					StringBuffer sb= new StringBuffer();
					for (Vfile vf: l) {
						if (sb.length()>0) {
							sb.append("\n");
						}
						sb.append(vf.getName());
					}
					try {
						// Any exception from the system clipboard is logged as a warning and
						// nothing is shown to the user.
						Clipboard cb= Toolkit.getDefaultToolkit().getSystemClipboard();
						cb.setContents(new StringSelection(sb.toString()),
							new ClipboardOwner() {
								public void lostOwnership(Clipboard clipboard, Transferable contents) {
								}
							});
					} catch (Exception ex) {
						log.log(Level.WARNING,"couldn't copy "+sb.toString()+" to clipboard",ex);
					}
				}
			}
			
		}, KeyStroke.getKeyStroke(KeyEvent.VK_C,Main.ctrl_mask), "copy"
		);
		ct.registerAction("copynames", copyNamesAction);	
		// Both the Ctrl+C chord and the dedicated Copy key resolve to the same "copynames" action.
		ct.registerInput(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, KeyStroke.getKeyStroke(KeyEvent.VK_C,Main.ctrl_mask), "copynames");
		ct.registerInput(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, KeyStroke.getKeyStroke(KeyEvent.VK_COPY, 0), "copynames");


		// Typed characters are matched against each row's file name when jumping.
		new AutocompleteJumper(ct, new AutocompleteJumper.RowIdentifier() {
			public String getRowId(Object node) {
				return ((Vfile)node).getName();
			}
		});	
		ct.registerAction("mark",
						  smh.getMarkAction()
			);
		ct.registerInput(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "mark");
		ct.registerAction("clear",
						  smh.getClearAction()
			);
		ct.registerInput(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "clear");
		ct.registerAction("launch", EnterAction);
		ct.registerInput(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "launch");

		// Press and release both go through mouse() because AWT reports isPopupTrigger on press on
		// some platforms and on release on others.
		ct.addMouseListener(new MouseAdapter() {
				private void mouse(MouseEvent e) {
					if (e.isPopupTrigger()) {
						popup.show(ct, e.getX(), e.getY());
					} else {
						if (e.getClickCount()==2) {
							// A null event is passed; EnterAction never reads its argument.
							EnterAction.actionPerformed(null);
						}
					}
				}
				public void mousePressed(MouseEvent e) {
					mouse(e);
				}
				public void mouseReleased(MouseEvent e) {
					mouse(e);
				}
			});
	}

	/**
	 * Acts only when exactly one node is selected and it is not a directory: .zip and .jar names
	 * are opened in the host as URLs, and every other file goes to launchFiles for confirmation.
	 */
	private Action EnterAction=new AbstractAction() {
			// The Url is built from the node's own URL in external form; the urlType argument
			// plays no part in the result.
			private Url getArchiveUrl(String urlType,Vfile node) throws MalformedURLException {
				return Url.getUrl(node.toURL().toExternalForm());
			}
			public void actionPerformed(ActionEvent e) {
				List l = ct.getSelectedNodes(true,true);
				if (l.size()==1) {
					Vfile node= (Vfile) l.get(0);
					if (!node.isDirectory()) {
						try {
							// The extension test is case-insensitive, so "Data.ZIP" also opens as
							// an archive.
							if (node.getName().toLowerCase().endsWith(".zip")) {
								Url url= getArchiveUrl("zip", node);
								hf.openUrl(url);
							} else if (node.getName().toLowerCase().endsWith(".jar")) {
								Url url= getArchiveUrl("jar", node);
								hf.openUrl(url);
							} else {
								launchFiles(Collections.singletonList(node));
							}
						} catch (MalformedURLException ex) {
							// A MalformedURLException from node.toURL is shown as a dialog; a
							// CannotOpenUrlException from the host is both logged and shown.
							JOptionPane.showMessageDialog(ct, "Couldn't convert filename into URL\n"+ex.getMessage(), "Open archive", JOptionPane.ERROR_MESSAGE);
						} catch (CannotOpenUrlException ex) {
							log.log(Level.WARNING,"coudln't open archive", ex);
							JOptionPane.showMessageDialog(ct, "Couldn't open archive\n"+ex.getMessage(), "Open archive", JOptionPane.ERROR_MESSAGE);
						}
						// Focus returns to the host after every non-directory attempt, including
						// the error paths.
						hf.getFocus();
					}
				}
			}
		};
    /**
     * Created in initCommanderTree; holds the marks and turns selection and marks into row
     * indices.
     */
    protected SelectionMarkHandler<Vfile> smh;

    /**
     * The popup has one item, which scans the chosen directories in the background and shows their
     * file counts and sizes in an HTML table.
     */
    private void setupPopup() {
		popup= new JPopupMenu();
		popup.add(new AbstractAction("harvest data") {
				public void actionPerformed(ActionEvent e) {
					// Selected, marked and parent rows are all included; only directories add
					// table rows, but every entry counts toward the status countdown.
					final List<Vfile> l = getSelectedFiles(true, true, true);
					if (l.size()>0) {
						final CancelledCallback cc= hf.getCancelledCallback();
						// Input stays blocked until finished() runs; the callback lets the user
						// cancel between directories.
						hf.blockInput("scanning "+l.size()+" dirs", cc);
						new SwingWorker3() {
                          NumberFormatter nf= new NumberFormatter();
							// Runs off the event thread and returns the HTML string on success,
							// null when cancelled, or the caught Exception, which finished() tells
							// apart.
							public Object construct() {
								try {
									StringBuffer sb= new StringBuffer();
									sb.append("<html><table>");
									sb.append("<tr>");
									sb.append("<th>");
									sb.append("name");
									sb.append("</th>");
									sb.append("<th>");
									sb.append("descendant files");
									sb.append("</th>");
									sb.append("<th>");
									sb.append("total content size");
									sb.append("</th>");
									sb.append("<th>");
									sb.append("av file size");
									sb.append("</th>");
									sb.append("</tr>");
									// Counts down remaining entries for the status line: with 3
									// entries the status reads "scanning 2 dirs" after the first
									// one.
									int i= l.size();
									for (Vfile vf: l) {
										if (vf.isDirectory()) {
											DirScanner ds= new DirScanner();
											ds.scan(vf);
											sb.append("<tr>");
											sb.append("<td>");
											sb.append(vf.getName());
											sb.append("</td>");
											sb.append("<td>");
											sb.append(ds.getFilecount());
											sb.append("</td>");
											sb.append("<td>");
											sb.append(nf.formatBytes(ds.getTotalBytes()));
											sb.append("</td>");
											sb.append("<td>");
											sb.append(nf.formatBytes(ds.getAvBytes()));
											sb.append("</td>");
											sb.append("</tr>");
										}
										hf.updateStatus("scanning "+(--i)+" dirs");
										// Cancellation is checked only after each entry is
										// scanned, so the current directory scan always runs to
										// its end.
										if (cc.wasCancelled()) {
											hf.updateStatus("cancelling...");
											return null;
										}
									}
									sb.append("</html></table>");
									return sb.toString();
								} catch (Exception ex) {
									log.log(Level.WARNING,"e1",ex);
									return ex;
								}
							}



							// Unblocks input first so every path, including cancellation and
							// errors, releases the host.
							public void finished() {
								hf.blockInput(false, null);
								if (cc.wasCancelled()) {
									return;
								}
								// An Exception returned by construct() is reported by message, and
								// no dialog of results is built.
								if (get() instanceof Exception) {
									JOptionPane.showMessageDialog(ct, "couldn't gather data:\n"+((Exception)get()).getMessage(),"harvest data", JOptionPane.ERROR_MESSAGE);
									return;
								}
								// The window ancestor is cast to Frame for HtmlDialog, so the tree
								// must sit inside a Frame.
								Window f= SwingUtilities.getWindowAncestor(ct);
								HtmlDialog td= new HtmlDialog((Frame)f,"Directory details",false);
								td.loadHtml((String)get());
								td.setSize(500,300);
								td.setLocationRelativeTo(ct);
								td.setVisible(true);
							}

						}.start();
					}
				}
			});
		
		
		
	}





	/**
	 * Makes the tree both a drop target and a copy-only drag source; drops are handed to onDrop
	 * and drag gestures to onDrag.
	 */
	private void setupDnD() {
		DropTargetListener dtl= new DropTargetListener() {
			public void dragEnter(DropTargetDragEvent evt) {
				for (DataFlavor df: RECEIVE_FLAVORS) {
					if (evt.isDataFlavorSupported(df)) {
						// Acceptance depends only on the offered flavours, not on where over the
						// tree the pointer is.
						evt.acceptDrag(DnDConstants.ACTION_COPY);
						return;
					}
				}
				evt.rejectDrag();
			}
			public void dragOver(DropTargetDragEvent evt) {
			}
			public void dragExit(DropTargetEvent evt) {
			}
			public void dropActionChanged(DropTargetDragEvent evt) {
			}
			public void drop(DropTargetDropEvent evt) {
				FileTreePlugin.this.onDrop(evt);
			}
		};
			
		ct.setDropTarget(new DropTarget(ct, dtl));

		// A single DragSource is created here and captured for every later drag gesture.
		final DragSource ds= new DragSource();
		ct.createDefaultDragGestureRecognizer(DnDConstants.ACTION_COPY, new DragGestureListener() {
				public void dragGestureRecognized(DragGestureEvent dge){
					FileTreePlugin.this.onDrag(dge, ds);
				}
			}, ds
			);
	}

    /** the selected or marked files as a file-list Transferable, or null if there are none */
	private Transferable getTransferable() {
		// Row indices are captured when the drag starts; the Files are resolved from them only on
		// the first getTransferData call and then cached, so repeated requests return the same
		// list.
		final int[] sel= getSelectedOrMarked(true, true, true);
		log.fine(sel.length+" files selected");
		if (sel.length==0) {
			log.fine("ignore drag as sel.length==0");
			return null;
		}
		log.finer("start drag sels="+printInt(sel));
		// Only javaFileListFlavor is offered; any other flavour raises UnsupportedFlavorException.
		Transferable t= new Transferable() {
			List<File> dragFilesList;
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[]{DataFlavor.javaFileListFlavor};
			}
			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return DataFlavor.javaFileListFlavor.equals(flavor);
			}
			public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
				boolean dataFlavorSupported= isDataFlavorSupported(flavor);
				log.finer("getTransferData dataFlavorSupported="+dataFlavorSupported);
				if (!dataFlavorSupported) {
					throw new UnsupportedFlavorException(flavor);
				}
				if (dragFilesList==null) {
					dragFilesList= new ArrayList<File>(sel.length);
					for (int i = 0; i < sel.length; i++) {
						Vfile vfile= (Vfile) ct.getNode(sel[i]);
						log.finer("i="+i+" directory="+vfile);
						dragFilesList.add(vfile.getFile());
					}
				}
				return dragFilesList;
			}
		};
		return t;
	}
	/**
	 * No drag starts when nothing is selected or marked; the source listener only logs drag
	 * progress.
	 */
	private void onDrag(DragGestureEvent dge, DragSource ds) {
		Transferable t= getTransferable();
		if (t!=null) {
			log.finer("starting drag now");
			ds.startDrag(dge, DragSource.DefaultCopyDrop, t, new DragSourceListener() {
					public void dragEnter(DragSourceDragEvent dsde) {log.finest("dragenter");}
					public void dragOver(DragSourceDragEvent dsde) {log.finest("dragOver");}
					public void dropActionChanged(DragSourceDragEvent dsde) {log.finest("dropActionChanged");}
					public void dragExit(DragSourceEvent dse) {log.finest("dragExit");}
					public void dragDropEnd(DragSourceDropEvent dsde) {log.finest("dragDropEnd");}
				}
				);
		} else {
			log.fine("nothing to transfer");
		}
	}

	/**
	 * The tree's current node is the directory this pane is showing.
	 */
	private Vfile getDirectory() {
		return (Vfile) ct.getNode();
	}


	/**
	 * The first supported flavour causes the drop to be accepted with the event's own action and
	 * the transferable to go to save; save failures are logged, not shown.
	 */
	private void onDrop(DropTargetDropEvent evt) {
		log.fine("src="+evt.getSource());
		for (DataFlavor df: RECEIVE_FLAVORS) {
			if (evt.isDataFlavorSupported(df)) {
				evt.acceptDrop(evt.getDropAction());
				try {
					save(evt.getTransferable());
				} catch (NotSupportedException e) {
					log.log(Level.WARNING,"exception",e);
				} catch (CannotSaveException e) {
					log.log(Level.WARNING,"exception",e);
				}
				return;
			}
		}
	}

	/**
	 * Joins row indices with commas for logging, e.g. {3, 7, 9} gives "3,7,9" and an empty array
	 * gives "".
	 */
	private String printInt(int[] sel) {
		StringBuffer sb= new StringBuffer();
		for (int i = 0; i < sel.length; i++) {
			sb.append(String.valueOf(sel[i]));
			if (i+1<sel.length) {
				sb.append(',');
			}
		}
		return sb.toString();
	}

	/**
	 * The model needs the plugin at construction, and init then builds the tree over that model.
	 */
	public static FileTreePlugin createFileTreePlugin() {
        FileTreePlugin ftp= new FileTreePlugin();
		ftp.init(new FileModel(ftp));
		return ftp;
	}


	/**
	 * Carries the files that could not be copied together with the exceptions collected for them.
	 */
	public static class CouldntCopyException extends Exception {
		private List<Vfile> failures;
		private List<Exception> reasons;


		public CouldntCopyException(List<Vfile> failures, List<Exception> reasons) {
			this.failures = failures;
			this.reasons= reasons;
		}

		public List<Vfile> getFailures() {
			return failures;
		}

		public List<Exception> getReasons() {
			return reasons;
		}


        /**
         * Returns the message of the first reason in the list, or "" when reasons is null or
         * empty.
         */
        public String getLastReason() {
            return reasons != null && reasons.size() >=1 ?
                reasons.get(0).getMessage() : "";
        }
	}


	/**
	 * Offers every CopyMode value with the default preselected; closing the dialog returns -1 from
	 * showOptionDialog, which becomes null here.
	 */
	public CopyMoveOperation.CopyMode promptForCopyMode(int overwrites, Vfile destDir, String title) {
		CopyMoveOperation.CopyMode[] options= CopyMoveOperation.CopyMode.values();
		int i= JOptionPane.showOptionDialog(ct, "What do you want to do when a file already exists?", title,
			JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
			null, options, CopyMoveOperation.CopyMode.defaultCopyMode());
		if (i>-1) {
			return options[i];
		}
		return null;
	}

	/** directory of the target pane if it is a file pane, otherwise this pane's directory */
	private Vfile getTargetDir() {
		// Returns null when the host has no target plugin at all.
		TreePlugin tp= hf.getTargetTreePlugin();
		if (tp==null) {
			return null;
		}
		if (tp instanceof FileTreePlugin) {
			FileTreePlugin ftp= (FileTreePlugin) tp;
			return ftp.getDirectory();
		}
		return getDirectory();
	}

	/**
	 * Moves on a worker thread with input blocked; no cancel callback is passed here. Afterwards
	 * events are fired and any failed sources are reselected.
	 */
	private void performMove(final MoveOperation mo, final CopyMoveOperation.CopyMode cm) {
		hf.blockInput(true, "Move "+mo.getSchedule().size()+" file(s)");
		mo.setProgressUpdater(hf);
		new SwingWorker3() {
			public Object construct() {
				mo.move(cm);
				return null;
			}
			public void finished() {
				hf.blockInput(false, null);
				// All three lists are reported, including the moved-away sources as deleted files.
				fem.fireEvent(mo.getDeletedFiles(),
							  mo.getCreatedFiles(),
							  mo.getOverwrittenFiles());
				if (mo.wereFailures()) {
					final List failures= mo.getFailures();
					// Only a single failure shows its reason: one failure gives "couldn't move
					// a.txt" followed by "[reason]" on a new line, while three give just "couldn't
					// move 3 files".
					String lastMess= ((CopyMoveOperation.CopyFailure)failures.get(failures.size()-1)).getReason();
					String message="couldn't move "+(failures.size()>1 ? failures.size()+" files" : ((CopyMoveOperation.CopyFailure)failures.get(0)).getCopyDescriptor().getFrom().getName() +
						"\n"+
						"["+lastMess+"]");
					JOptionPane.showMessageDialog(ct, message, "Move", JOptionPane.WARNING_MESSAGE);
					hf.getFocus();
					List<File> l= new ArrayList<File>(failures.size());
					for (CopyMoveOperation.CopyFailure f: (List<CopyMoveOperation.CopyFailure>)failures) {
						l.add(f.getCopyDescriptor().getFrom());
					}
					// Failed source files are wrapped as Vfiles and selected so the user can see
					// what stayed behind.
					setSelectedFilesList(l);
				} else {
					hf.getFocus();
				}
				
				
			}
		}.start();
	}




	/**
	 * Navigation is asynchronous; selectFile is passed on to the tree to select once the directory
	 * is shown.
	 */
	protected void setFile(Vfile dir, Vfile selectFile) {
		ct.setNodeAsynchronous(dir, selectFile, -1,false,null);
	}
	
	public void showPreviousFile() {
		// display the previously shown file, if there is such a thing.
		if (previousFile!=null) {
			// openFile takes care of a previous directory that has since been deleted.
			openFile(previousFile, null);
		}
	}

	/** which rows are selected or marked

	 @param includeSelected if true then include the selected row (if any)
	 @param includeMarkedFiles if true then include marked files
	 @param includeParents if true then include parents
	 @return row indices of the selected/marked nodes */
	public int[] getSelectedOrMarked(boolean includeSelected, boolean includeMarkedFiles, boolean includeParents) {
		// The flags are passed through unchanged to the mark handler.
		return smh.getSelectedOrMarked(includeSelected, includeMarkedFiles, includeParents);
	}
	
	

	/**
	 * Keeps the row order returned by the mark handler; no matching rows gives an empty list.
	 */
	public List<Vfile> getSelectedFiles(boolean includeSelected, boolean includeMarkedFiles, boolean includeParents) {
		int rows[]= getSelectedOrMarked(includeSelected, includeMarkedFiles, includeParents);
		List<Vfile> l= new ArrayList<Vfile>(rows.length);
		for (int ro: rows) {
			l.add((Vfile)ct.getNode(ro));
		}
		return l;
	}

	/**
	 * One file gives its name; any other count, zero included, gives e.g. "0 files" or "4 files".
	 */
	private String getString(List<Vfile> l) {
		return l.size() != 1 ? ""+l.size()+" files" : l.get(0).getName();
	}

	/**
	 * Used as a countdown in delete: 1 gives "Delete 1 file", 0 gives "Delete", 5 gives "Delete 5
	 * files".
	 */
	private String getText(int toCopy) {
		if (toCopy==1) {
			return "Delete 1 file";
		} else if (toCopy==0) {
			return "Delete";
		} else {
			return "Delete "+toCopy+" files";
		}
	}

	/**
	 * Wraps plain Files as Vfiles so the tree can match and select them.
	 */
	private void setSelectedFilesList(List<File> d) {
		List<Vfile> l= new ArrayList<Vfile>(d.size());
		for (File f: d) {
			l.add(new Vfile(f));
		}
		log.finer("select vfile="+l);
		ct.selectNodes(l, 0);
	}

	private void setSelectedFiles(List<Vfile> d) {
		log.finer("select vfile="+d);
		ct.selectNodes(d, 0);
	}

	private void selectFile(Vfile d) {
		ct.selectNode(d);
	}

	/**
	 * Copies the selected or marked files into a typed directory. When nothing is selected or
	 * marked, the chosen rows are instead offered as a file-list Transferable to the target
	 * plugin's save. With a selection, the copy only happens when the target pane is a file pane.
	 */
	public void copy() {
		List<Vfile> l = getSelectedFiles(true,true, false);
		// The fallback asks with includeParents true, so getTransferable can still find rows that
		// this query left out.
		if (l.size()<=0) {
			// nothing selected. try a drag-drop copy
			try {
				Transferable t= getTransferable();
				if (t!=null) {
					TreePlugin tp= hf.getTargetTreePlugin();
					tp.save(t);
				} else {
					log.fine("ignoring copy as no transferable files");
				}
				return;
			} catch (NotSupportedException e) {
				// NotSupportedException means the target pane accepts neither flavour of the
				// Transferable.
				JOptionPane.showMessageDialog(ct, "The opposite pane doesn't understand my data!", "Copy", JOptionPane.ERROR_MESSAGE);
				return;
			} catch (CannotSaveException e) {
				log.log(Level.WARNING,"exception",e);
				JOptionPane.showMessageDialog(ct,"Couldn't save those data\n"+e.getMessage(),"Copy", JOptionPane.ERROR_MESSAGE);
			}
			return;
		}
		TreePlugin other= hf.getTargetTreePlugin();
		if (other instanceof FileTreePlugin) {
				Vfile targetDir= ((FileTreePlugin)other).getDirectory();
				// The prompt is prefilled with the target pane's directory, or empty when it has
				// none; any path typed here is used instead.
				String sugTarg= targetDir == null ? "" : targetDir.getAbsolutePath();
                String s= l.size() != 1 ? ""+l.size()+" files" : l.get(0).getName();
                String dest= (String) JOptionPane.showInputDialog(ct, "Copy "+s+" to:", "Copy", JOptionPane.QUESTION_MESSAGE, null, null, sugTarg);
                if (dest != null) {
                    Vfile d= new Vfile(dest);
                    // The typed destination must already exist and be a directory; otherwise an
                    // error is shown and nothing is copied.
                    if (!d.exists()) {
                        JOptionPane.showMessageDialog(ct, "destination directory "+d+" doesn't exist!", "Copy", JOptionPane.ERROR_MESSAGE);
                     } else if (!d.isDirectory()) {
                        JOptionPane.showMessageDialog(ct, "destination "+d+" isn't a directory!\n"+
                                                      "please type a directory name", "Copy", JOptionPane.ERROR_MESSAGE);
                    } else {
                        List f= Vfile.getFiles(l);
                        final CopyOperation co = new CopyOperation(d.getFile(), f, ct);
                        // A null copy mode means the user cancelled the prompt, so the copy is
                        // abandoned before input is blocked.
                        CopyMoveOperation.CopyMode cm= co.getCopyModeWithPrompt("Copy");
                        if (cm==null) {
                            log.fine("abandoning copy as cm==null");
                            return;
                        }
                        // Copied into a final local so the anonymous worker can capture it.
                        final CopyMoveOperation.CopyMode cm2= cm;
                        final CancelledCallback cc= hf.getCancelledCallback();
                        hf.blockInput("Copy "+co.getSchedule().size()+" file(s)", cc);
                        co.setProgressUpdater(hf);
                        new SwingWorker3() {
                                public Object construct() {
                                    try {
                                        co.copy(cm2, cc);
                                    } catch (Exception e) {
                                        FileTreePlugin.log.log(Level.WARNING,"exception ",e);
                                        return e;
                                    }
                                    return null;
                                }
                                public void finished() {
                                    hf.blockInput(false, null);
                                    // Copying deletes nothing, so only created and overwritten
                                    // files are reported.
                                    fem.fireEvent(null,
                                                  co.getCreatedFiles(),
                                                  co.getOverwrittenFiles());
                                    // An exception thrown by co.copy is shown as a whole;
                                    // otherwise per-file failures are summarised, one failure with
                                    // its reason and several as a count.
                                    if (get() instanceof Exception) {
                                        JOptionPane.showMessageDialog(ct, "couldn't copy\n["+get()+"]",
                                                                      "Copy", JOptionPane.WARNING_MESSAGE);
                                        hf.getFocus();
                                    } else if (co.wereFailures()) {
                                        final List failures= co.getFailures();
                                        String lastMess= ((CopyMoveOperation.CopyFailure)failures.get(failures.size()-1)).getReason();
                                        String message="couldn't copy "+(failures.size()>1 ? failures.size()+" files" : ((CopyMoveOperation.CopyFailure)failures.get(0)).getCopyDescriptor().getFrom().getName() +
                                                                        "\n"+
                                                                        "["+lastMess+"]");
                                        JOptionPane.showMessageDialog(ct, message,
                                                                      "Copy", JOptionPane.WARNING_MESSAGE);
                                        hf.getFocus();
                                        List<Vfile> l= new ArrayList<Vfile>(failures.size());
                                        for (CopyMoveOperation.CopyFailure f: (List<CopyMoveOperation.CopyFailure>)failures) {
                                            l.add(new Vfile(f.getCopyDescriptor().getFrom()));
                                        }
                                        setSelectedFiles(l);
                                    } else {
                                        log.finer("no failures, destinationDir.queals(directory)="+
                                                  d.equals(getDirectory()));
                                        hf.getFocus();
                                        // Here l is the original selection, so a clean copy leaves
                                        // the copied sources selected.
                                        setSelectedFiles(l);
                                    }
                                }
                            }.start();
                    }
                }
            }
	}

	/**
	 * Deletes the selected or marked rows recursively after a yes/no confirmation, on a worker
	 * thread that can be cancelled between files. Successes are reported to the event manager and
	 * failures are reselected.
	 */
	public void delete() {
		final int[] selected = getSelectedOrMarked(true, true, false);
		if (selected.length>0) {
			final List failures= new ArrayList();
			final List successes= new ArrayList();
			// One row shows its name in the confirmation, any other count shows e.g. "3 files".
			String s= selected.length!=1 ? ""+selected.length+" files" : ((Vfile)ct.getNode(selected[0])).getName();
			if (JOptionPane.YES_OPTION==JOptionPane.showConfirmDialog(
												 ct,
												 "Delete "+s+" ?",
												 "delete", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE
												 )) {
											 final CancelledCallback cc= hf.getCancelledCallback();
											 hf.blockInput(getText(selected.length), cc);
									 new SwingWorker3() {
											 public Object construct() {
												 // Walks the rows from last to first, so the status
												 // counts down: with 3 rows it shows "Delete 2
												 // files", "Delete 1 file", then "Delete".
												 for (int i=selected.length-1; i>=0; --i) {
													 if (cc.wasCancelled()) {
														 hf.updateStatus("cancelled..");
														 return null;
													 }
													 hf.updateStatus(getText(i));
													 int index= selected[i];
													 Vfile f=  (Vfile)ct.getNode(index);
													 File ff=f.getFile();
													 try {
														 // successes collects Files and failures collects
														 // Vfiles; finished() passes the first to the event
														 // manager and the second to the tree selection.
														 FileUtils.getInstance().deleteRecursive(ff);
														 successes.add(ff);										   
													 } catch (DeleteFailedException e) {
														 log.warning("failed to delete f="+f+" fail="+e.getFailed());
														 failures.add(f);
													 }
												 }
												 return null;
											 }
											 public void finished() {
												 hf.blockInput(false, null);
												 log.finer("successfully delted="+successes);
												 // Fired even after a cancel, covering just the files
												 // deleted before it.
												 fem.fireEvent(successes, null, null);
												 if (failures.size()>0) {
													 String message= "couldn't delete "+(failures.size()>1 ? failures.size()+" files" : ((Vfile)failures.get(0)).getName());
													 JOptionPane.showMessageDialog(ct, message, "Delete", JOptionPane.WARNING_MESSAGE);
												 }
												 hf.getFocus();
												 if (failures.size()>0) {
													 setSelectedFiles(failures);
												 }
											 }
										 }.start();
								 }
			
		} else {
			JOptionPane.showMessageDialog(ct, "zero files selected\n"+
										  "please select/mark some files before "+
										  "pressing delete", "Delete", JOptionPane.WARNING_MESSAGE);
		}
		// Runs right after the worker starts and also when nothing was selected; finished()
		// restores focus again when the worker ends.
		hf.getFocus();
	}





	/**
	 * Works on exactly one file; the suggested name adds ".1", so "a.txt" is offered as "a.txt.1".
	 */
	public void duplicate() {
		List<Vfile> l = getSelectedFiles(true, true, false);
		if (l.size()>0) {
			if (l.size()==1) {
				Vfile sourceFile = l.get(0);
				String s= sourceFile.getName();
				String dest= (String) JOptionPane.showInputDialog(ct, "Duplicate "+s+" to:", "Duplicate", JOptionPane.QUESTION_MESSAGE, null, null, s+".1");
				if (dest != null) {
					// The typed name is resolved against this pane's current directory.
					Vfile d= new Vfile(getDirectory(), dest);
					// Copies only when the destination does not exist; an existing directory and
					// an existing file each get their own error.
					if (!d.exists()) {
						try {
							sourceFile.copyTo(d);
							// The new file is reported as created and then selected.
							fem.fireEvent(null, Collections.singletonList(d.getFile()),null);
							selectFile(d);
						} catch (IOException e1) {
							log.log(Level.WARNING,"couldn't duplicate", e1);
							JOptionPane.showMessageDialog(ct, "couldn't duplicate:\n"+e1.getMessage(), "Duplicate", JOptionPane.ERROR_MESSAGE);
						}
						 
					} else if (d.isDirectory()) {
						JOptionPane.showMessageDialog(ct, "destination "+d+" is a directory!\n"+
													  "please type a file name", "Duplicate", JOptionPane.ERROR_MESSAGE);
					} else {
						JOptionPane.showMessageDialog(ct, "couldn't duplicate:\n"+d+" already exists!", "Duplicate", JOptionPane.ERROR_MESSAGE);
					}
				}
			} else {
				JOptionPane.showMessageDialog(ct, "you can only duplicate 1 file at a time\n"+
											  "please select a single file", "Duplicate", JOptionPane.ERROR_MESSAGE);
			}
			hf.getFocus();
		}
	}

	/**
	 * Selected, marked and parent rows all go to launchFiles for one confirmation.
	 */
	public void launch() {
		List<Vfile> l = getSelectedFiles(true, true, true);
		if (l.size()>0) {
			launchFiles(l);
		}
		hf.getFocus();
	}

	/**
	 * One launcher reused for every launch from this pane.
	 */
	FileLauncher fl= new FileLauncher();
	/**
	 * Asks once for the whole list; only choosing option 0, "launch", runs it, so cancel or
	 * closing the dialog (-1) does nothing.
	 */
	private void launchFiles(List<Vfile> l) {
		String s= l.size()==1 ? l.get(0).getName() : ""+l.size()+" files";
		String[] options={"launch","cancel"};
		if (0==JOptionPane.showOptionDialog(ct,
							"launch "+s+"?","Launch",
							JOptionPane.YES_NO_CANCEL_OPTION,
							JOptionPane.QUESTION_MESSAGE,
							null,
							options,
							options[0])) {
			try {
                // The launcher receives plain Files, one per Vfile, in selection order.
                List lf= new ArrayList(l.size());
                for (Vfile vf: l) {
                    lf.add(vf.getFile());
                }
                fl.launchFiles(lf);
			} catch (IOException e) {
				log.log(Level.WARNING,"ioe",e);
				JOptionPane.showMessageDialog(ct, "Error executing external process\n["+e.getMessage()+"]", "Launch", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Empty or whitespace-only input is ignored; the name is resolved against the current
	 * directory.
	 */
	public void mkdir() {
		String dest= (String) JOptionPane.showInputDialog(ct, "Create Directory:", "Create Directory", JOptionPane.QUESTION_MESSAGE, null, null, "");
		if (dest != null && dest.trim().length()>0) {
			Vfile d= new Vfile(getDirectory(), dest);
			if (!d.exists()) {
				if (d.mkdir()) {
					// A successful mkdir is reported as one created file and the new directory is
					// selected.
					fem.fireEvent(new FilesChangedEvent(null, Collections.singletonList(d.getFile()), null));
					selectFile(d);
				} else {
					JOptionPane.showMessageDialog(ct, "couldn't create directory", "Create Directory", JOptionPane.ERROR_MESSAGE);
				}
			} else {
				// An existing path is reported and then selected, so the user lands on it.
				JOptionPane.showMessageDialog(ct, d+" already exists", "Create Directory", JOptionPane.WARNING_MESSAGE);
				selectFile(d);
			}
			hf.getFocus();
		}
		
	}

	/**
	 * An existing directory as destination moves every selected file into it; any other
	 * destination renames a single file to that path, and more than one file is refused.
	 */
	public void move() {
		List<Vfile> l = getSelectedFiles(true, true, false);
		if (l.size()>0) {
			Vfile destDir= getTargetDir();
			String s= getString(l);
			// Prefilled with the target pane's directory, or empty when getTargetDir returns null.
			String dest= (String) JOptionPane.showInputDialog(ct, "move "+s+" to:", "Move", JOptionPane.QUESTION_MESSAGE, null, null, destDir == null ? "" : destDir.getAbsolutePath());
			if (dest != null) {
				Vfile d= new Vfile(dest);
				if (d.isDirectory()) {
					if (d.exists()) {
						final MoveOperation co = new MoveOperation(d.getFile(), Vfile.getFiles(l), ct);
						// A null mode means the prompt was cancelled; nothing is moved.
						CopyMoveOperation.CopyMode cm= co.getCopyModeWithPrompt("Move");
						if (cm==null) {
							log.fine("abandoning move as cm==null");
							return;
						}
						performMove(co, cm);
					} else {
						JOptionPane.showMessageDialog(ct, "destination directory "+d+" doesn't exist!", "Move", JOptionPane.ERROR_MESSAGE);
					}
				} else if (l.size()==1){
					if (d.exists()) {
						JOptionPane.showMessageDialog(ct, "destination file "+d+" already exists!", "Move", JOptionPane.ERROR_MESSAGE);
					} else {
						Vfile vfile= l.get(0);
						// On success the old path is reported as deleted and the new one as
						// created; the file is selected only if it stayed in this pane's
						// directory.
						if (vfile.renameTo(d)) {
							fem.fireEvent(new FilesChangedEvent(Collections.singletonList(vfile.getFile()), Collections.singletonList(d.getFile()),null));
							hf.getFocus();
							if (d.getParentFile().equals(getDirectory())) {
								selectFile(d);
							}
							// Returns early because focus was already restored above.
							return;
						} else {
							JOptionPane.showMessageDialog(ct, "Couldn't move "+vfile, "Move", JOptionPane.ERROR_MESSAGE);
						}
					}
				} else {
					JOptionPane.showMessageDialog(ct,
												  "cannot rename more than 1 file to a new file name"+
												  "\n"+
												  "either type a new directory name, or make sure only 1 file is selected",
												  "Move",
												  JOptionPane.ERROR_MESSAGE);
				}
			}
			hf.getFocus();
		}
	}

	/**
	 * Renames the single selected row inside its own parent directory; marked files are not
	 * considered.
	 */
	public void rename() {
		List<Vfile> l = getSelectedFiles(true, false, false);
		if (l.size()==1) {
			Vfile sourceFile = l.get(0);
			String dest= (String) JOptionPane.showInputDialog(ct, "rename "+sourceFile.getName()+" to:", "Rename", JOptionPane.QUESTION_MESSAGE, null, null, sourceFile.getName());
			if (dest != null) {
				Vfile destinationFile= new Vfile(sourceFile.getParentFile(), dest);
				// The existence check comes first, so typing the unchanged name reports "already
				// exists".
				if (destinationFile.exists()) {
					JOptionPane.showMessageDialog(ct, "destination file "+destinationFile+" already exists!",
												  "Rename", JOptionPane.ERROR_MESSAGE);
				} else if (sourceFile.equals(destinationFile)) {
					JOptionPane.showMessageDialog(ct, "Couldn't rename "+sourceFile+"\n Sourcefile and destination file are the same!",
												  "Rename", JOptionPane.ERROR_MESSAGE);
				} else {
					
					if (sourceFile.renameTo(destinationFile)) {
						// The rename is reported as the old path deleted and the new one created.
						fem.fireEvent(Collections.singletonList(sourceFile.getFile()), Collections.singletonList(destinationFile.getFile()),null);
						selectFile(destinationFile);
					} else {
						JOptionPane.showMessageDialog(ct, "Couldn't rename "+sourceFile, "Rename", JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		} else {
			JOptionPane.showMessageDialog(ct, "Cannot rename: no file selected", "Rename", JOptionPane.ERROR_MESSAGE);
		}
		hf.getFocus();
	}

	/**
	 * Existing directories are shown; a missing path offers to open its nearest existing ancestor;
	 * an existing plain file is refused with an error.
	 */
	private void openFile(Vfile f, Vfile select) {
		if (f==null) {
			log.warning("openfile f=null, ignoring");
			return;
		}
		if (f.exists() && f.isDirectory()) {
			setFile(f, select);
		} else if (!f.exists()) {
			// The new Throwable records the caller's stack trace in the FINE log.
			log.log(Level.FINE, "can't open f",new Throwable());
			Object[] options = {"open first extant ancestor", "cancel"};
			int i= JOptionPane.showOptionDialog(ct,
												"can't open "+f+" as it doesn't exist",
												"Open",
												JOptionPane.OK_CANCEL_OPTION,
												JOptionPane.WARNING_MESSAGE,
												null,
												options,
												options[0]);
			if (i==0) {
				log.fine("opening first extant ancestor");
				// Climbs parents until one exists and is a directory: for missing /a/b/c and /a/b
				// with /a present, /a is opened; running past the root gives null and nothing
				// opens.
				do {
					f= f.getParentFile();
					if (f==null) {
						return;
					}
				} while (!f.exists() || !f.isDirectory());
				// The recursive call always hits the existing-directory branch, since the loop
				// only stops on one.
				openFile(f, null);
				return;
			}
		} else {
			log.fine("ignoring open on file="+f);
			// we have got a file
			JOptionPane.showMessageDialog(ct, "Cannot open \n"+f+" as it is a file, not a directory", "Open", JOptionPane.ERROR_MESSAGE);
		}
		
	}

	/**
	 * Only URLs that map to a local File can be opened; a null File and a failed conversion both
	 * become CannotOpenUrlException.
	 */
	public void openUrl(Url s) throws CannotOpenUrlException {
		try {
			File f= s.getFile();
			if (f==null) {
				throw new CannotOpenUrlException(s, "cannot convert into file");
			}
			Vfile vf= new Vfile(f);
			openFile(vf, null);
		} catch (CannotConvertUrlToFileException e) {
			log.log(Level.INFO,"can't open url", e);
			throw new CannotOpenUrlException(s, "unrecognised file: "+s.getFriendlySpec());
		}
	}

	/**
	 * A null node gives a null Url; otherwise the node must be a Vfile.
	 */
	public Url getUrl(Object node) {
		if (node==null) {
			return null;
		}
		return Url.getUrl((Vfile)node);
	}

	/**
	 * Copies a Transferable into this pane's directory. A file list goes through CopyOperation on
	 * a worker thread; a TreeStream is written synchronously by saveNode; anything else throws
	 * NotSupportedException.
	 */
	public void save(Transferable t) throws NotSupportedException, CannotSaveException {
		if (!t.isDataFlavorSupported(TreeStream.DATAFLAVOR)) {
			// no TreeStream; try a plain file list
			if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				log.fine("javaFileListFlavor supported");
				try
				{
					Object data=t.getTransferData(DataFlavor.javaFileListFlavor);
					// The weeding below removes entries from the very list the Transferable
					// returned, not from a copy.
					List<File> vfiles= (List<File>) data;
					log.finer("save "+vfiles.size()+" files");
					Vfile currDir= getDirectory();
					if (currDir!=null) {
						// weed out files already in the current dir, and the current dir itself
						for (Iterator iterator = vfiles.iterator(); iterator.hasNext();) {
							File f= (File) iterator.next();
							// With current dir /home/x, a dropped /home/x/a.txt and /home/x itself
							// are removed, while /home/y/b.txt is kept.
							if (currDir.getFile().equals(f.getParentFile())) {
								log.finer("weeding f="+f+" as parent is currdir");
								iterator.remove();
							} else if (currDir.getFile().equals(f)) {
								log.finer("weeding f="+f+" as equals currdir");
								iterator.remove();
							}
						}
						// A drop made only of files already here does nothing apart from returning
						// focus.
						if (vfiles.size()<1) {
							log.finer("ignoring drop as 0 files (after weeding)");
							hf.getFocus();
							return;
						}
					}


                    final CopyOperation co = new CopyOperation(getDirectory().getFile(), vfiles, ct);
					// A null copy mode means the prompt was cancelled, and the drop is abandoned
					// with only a log line.
					CopyMoveOperation.CopyMode cm= co.getCopyModeWithPrompt("Copy (drop)");
					if (cm != null) {
						final CopyMoveOperation.CopyMode cm2= cm;
						final CancelledCallback cc= hf.getCancelledCallback();
						hf.blockInput("Copy (drop) "+co.getSchedule().size()+" file(s)", cc);
						co.setProgressUpdater(hf);
						new SwingWorker3() {
								public Object construct() {
									try {
										co.copy(cm2, cc);
									} catch (Exception e) {
										FileTreePlugin.log.log(Level.WARNING,"exception ",e);
										return e;
									}
									return null;
								}
								public void finished() {
									hf.blockInput(false, null);
									// Only created files are reported on this path; the
									// overwritten list is passed as null.
									fem.fireEvent(new FilesChangedEvent(null,
																		co.getCreatedFiles(),
																		null));
									if (get() instanceof Exception) {
										JOptionPane.showMessageDialog(ct, "couldn't copy\n["+get()+"]", "copy (drop)", JOptionPane.WARNING_MESSAGE);
									} else if (co.wereFailures()) {
										final List failures= co.getFailures();
										String lastMess= ((CopyMoveOperation.CopyFailure)failures.get(failures.size()-1)).getReason();
										String message="couldn't copy "+(failures.size()>1 ? failures.size()+" files" : ((CopyMoveOperation.CopyFailure)failures.get(0)).getCopyDescriptor().getFrom().getName() +
                                                                        "\n"+
                                                                        "["+lastMess+"]");
										JOptionPane.showMessageDialog(ct, message, "copy (drop)", JOptionPane.WARNING_MESSAGE);
									} else {
										// On success the dropped files are selected by their
										// source paths.
										setSelectedFilesList(vfiles);
									}
									hf.getFocus();
									
								}
							}.start();
					} else {
						log.fine("abandoning drop-copy as cm==null");
					}
				}
				catch (UnsupportedFlavorException e)
				{
					log.log(Level.WARNING,"UnsupportedFlavorException", e);
				}
				catch (IOException e)
				{
					log.log(Level.WARNING,"IOException",e);
					throw new CannotSaveException(e.getMessage(), e);
				}
				// The file-list path ends here whether the copy started, was abandoned, or the
				// flavour failed and was logged.
				return;
			}
			// neither handled
			throw new NotSupportedException();
		}
		log.fine("TreeStream.DATAFLAVOR supported");
		// write the streamed nodes into the current directory
		try {
			// This path writes on the calling thread with no input blocking and no progress
			// updates.
			TreeStream ts= (TreeStream) t.getTransferData(TreeStream.DATAFLAVOR);
			List roots= ts.getRoots();
			
			Vfile currDir= getDirectory();
			// With no current directory there is nowhere to write, so CannotSaveException is
			// thrown.
			if (currDir==null) {
				// dunno where to copy to
				throw new CannotSaveException("No current directory");
			}
			List created= new ArrayList();
			List overwritten= new ArrayList();
			for (TreeStream.Node n: (List<TreeStream.Node>)roots) {
				// created and overwritten collect results across all roots and their descendants.
				saveNode(currDir.getFile(), n, created, overwritten);
			}
			// An IOException from any node skips both finishedReading and the event, and becomes a
			// CannotSaveException.
			ts.finishedReading();
			List empty= Collections.emptyList();
			// An empty list rather than null is passed as the deleted files.
			fem.fireEvent(empty, created, overwritten);
		} catch (UnsupportedFlavorException e) {
			log.log(Level.WARNING,"exception",e);
		} catch (IOException e) {
			log.log(Level.WARNING,"exception",e);
			throw new CannotSaveException(e.getMessage(), e);
		}
	}

	public void uninstall(HostFrame hf) {
	}

	/**
	 * Rejects names that resolve outside dir once canonicalised: with dir /data, "sub/a.txt"
	 * passes, while "../etc" becomes /etc and throws. The separator is appended so /database is
	 * not taken for a child of /data; a name resolving to dir itself is allowed.
	 */
	private static File resolveChild(File dir, String name) throws IOException {
		File f= new File(dir, name);
		String base= dir.getCanonicalPath();
		String path= f.getCanonicalPath();
		String prefix= base.endsWith(File.separator) ? base : base + File.separator;
		if (!path.equals(base) && !path.startsWith(prefix)) {
			throw new IOException("file="+f+" is not inside directory="+dir);
		}
		return f;
	}

	
	/**
	 * A node with an input stream is written as a file; a node without one is a directory that is
	 * created if needed and filled by recursing into its children.
	 */
	private void saveNode(File currDir, TreeStream.Node n, List<File> created, List<File> overwritten) throws IOException {
		InputStream is= n.getInputStream();
		
		if (is!=null) {
			try {
				File f= resolveChild(currDir, n.getName());
				// Read before the stream is opened, because FileOutputStream creates the file.
				boolean existed= f.exists();
				OutputStream os= new BufferedOutputStream(new FileOutputStream(f));
				try {
					// Copies in 256-byte chunks, so a 600-byte stream is written as 256, 256 and
					// 88 bytes.
					byte[] buf= new byte[256];
					int i;
					while ((i=is.read(buf)) != -1) {
						os.write(buf,0,i);
					}
				} finally {
					// The output is closed even if a read or write fails; the outer finally then
					// closes the input.
					os.close();
				}
				// A file is recorded as overwritten or created only after its bytes were fully
				// written.
				if (existed) {
					overwritten.add(f);
				} else {
					created.add(f);
				}
			} finally {
				is.close();
			}
		} else {
			File parent= resolveChild(currDir, n.getName());
			if (!parent.exists()) {
				// mkdirs also creates missing intermediate directories, but only this directory is
				// added to created.
				if (!parent.mkdirs()) {
					throw new IOException("couldn't create directory="+parent);
				}

				created.add(parent);
			} else if (!parent.isDirectory()) {
				throw new IOException("file="+parent+" exists, but is not a directory");
			}
			List kids= n.getChildren();
			for (TreeStream.Node kid: (List<TreeStream.Node>)kids) {
				saveNode (parent, kid, created, overwritten);
			}
		}
	}
}
