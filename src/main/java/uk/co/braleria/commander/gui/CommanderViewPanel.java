package uk.co.braleria.commander.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.dnd.DragGestureEvent;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.OverlayLayout;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

import org.jdesktop.swingx.decorator.Filter;

import uk.co.braleria.commander.CannotSaveStateException;
import uk.co.braleria.commander.NotSupportedException;
import uk.co.braleria.commander.gui.ctable.CommanderTable;
import uk.co.braleria.commander.gui.ctable.MarkableTableModel;
import uk.co.braleria.commander.gui.ctable.RowHeaderTable;
import uk.co.braleria.commander.gui.ctable.RowNamer;
import uk.co.braleria.commander.gui.util.ActionBuilder;
import uk.co.braleria.commander.io.SaveTarget;

/**
 * Common code for the commandule panels which appear in CommanderView instances, including the file manager and button panel,
 * and the commandline panel.
 * 
 * If we give focus to the viewpanel by giving it focus, then the userinput will go into the table as expected. 
 */
public abstract class CommanderViewPanel extends JPanel implements Themeable, Commandule, InputBlocker, DndHelper.StartDrag, RowNamer {
	private static final Logger log = Logger.getLogger(CommanderViewPanel.class.getName());
	
	/** This is the spacing in between any two things which are left and right of each other in the Viewpanel. */
	protected static final int GAP=6;

	protected final CommanderFrame commanderFrame;
	protected final CommanderFocus cf;
	/** Table to be displayed in the interface. How it is used depends on the subclass. */
	protected final CommanderTable table;
	
	protected RowHeaderTable rowHeaderTable;
	
	/** Delegate object which handles inputBlocking behaviour. */
	private final InputBlock inputBlockDelegate;
	/** Primary JPanel that is added to this container */
	private JPanel panel;
	/** Usually overlies panel. */
	protected WaitPanel waitPanel = new WaitPanel();
	/** performs updates for us when something happens on the table. */
	protected final StatusUpdater statusUpdater;
	
	private Color focusBorderColor;
	private Color emptyBorderColor;
	
	public CommanderViewPanel(LayoutManager layout, CommanderFocus cf, CommanderFrame commanderFrame, CommanderTable ct) {
		// panel goes below, waitpanel overlies it
		super.setLayout(new OverlayLayout(this));
		this.panel = new JPanel(layout);
		// Added before panel so it gets child index 0, which Swing paints last, so the wait panel
		// sits on top whenever it is visible.
		super.add(waitPanel);
		super.add(panel);
		
		waitPanel.setVisible(false);
		
		this.cf  = cf;
		this.commanderFrame = commanderFrame;

		// focusBorder and lb are field initializers, which run before this constructor body, so
		// they already exist here.
		setBorder(focusBorder); 
		this.table = ct;
		
		inputBlockDelegate = new InputBlock(waitPanel, panel);

		table.setIntercellSpacing(new Dimension(0, 1));
		rowHeaderTable = new RowHeaderTable(table, this);
		
		// will update the status bar
		statusUpdater = new StatusUpdater(table, cf, this, commanderFrame);

		new AutocompleteJumperJtable(table, new AutocompleteJumper.RowIdentifier(){
			public String getRowId(int viewRow) {
				return getRowName(viewRow);
			}});
	}

	/**
	 * A drag starts only if it begins over a row header table cell; a point outside any row or
	 * column gives -1.
	 */
	public boolean shouldStartDrag(DragGestureEvent dge) {
		Point p = dge.getDragOrigin();
		int viewCol = rowHeaderTable.columnAtPoint(p);
		int viewRow = rowHeaderTable.rowAtPoint(p);

		log.fine("viewCol="+viewCol +" viewRow="+viewRow);
		
		if (viewCol == -1 || viewRow == -1)
			return false;
		else return true;
	}

	/**
	 * Subclasses' content goes into the inner panel, so it stays under the wait panel; the
	 * constructor calls super.add to reach the overlay itself.
	 */
	public Component add(Component comp) {
		return panel.add(comp);
	}
	

	@Override
	public void add(Component comp, Object constraints) {
		panel.add(comp, constraints);		
	}


	/**
	 * Focus recolouring and theme updates only start once this has been called; the constructor
	 * registers neither.
	 */
	public void init() {
		// recolour the focus border according to focus events
		cf.addListener(new CommanderFocus.CommanderFocusListener() {
			public void focusChanged(Component lostFocus, Component gainedFocus) {
				log.finer("focus change lost="+lostFocus + " gained="+gainedFocus);
				ensureFocusColoration();
			}});
		
		new ThemeListener(this);
	}

	public void setColors(Color backColor, Color foreColor, Color selColor) {
		this.focusBorderColor = selColor;
		this.emptyBorderColor = backColor;
		
		table.setBackground(backColor);
		table.setForeground(foreColor);
		table.setSelectionBackground(selColor);	
		// Selected text takes the background colour, so a selected row shows as inverted colours.
		table.setSelectionForeground(backColor);	

		rowHeaderTable.setBackground(backColor);
		rowHeaderTable.setForeground(foreColor);

		waitPanel.setColors(foreColor,backColor);
		
		ensureFocusColoration();
	}

	/**
	 * The border takes the selection colour only while this panel holds focus, otherwise the
	 * background colour, so it looks borderless.
	 */
	private void ensureFocusColoration() {
		boolean hasFocus = cf.hasFocus(this);
		lb.setLineColor(hasFocus?focusBorderColor:emptyBorderColor);
	}	

	private class SettableLineBorder extends LineBorder {
		public SettableLineBorder(Color color, int thickness) {
			super(color,thickness);
		}
		/**
		 * lineColor is a protected field of LineBorder, and changing it does not repaint, so the
		 * panel is repainted here.
		 */
		public void setLineColor(Color c) {
			lineColor = c;
			CommanderViewPanel.this.repaint();
		}		
	}
	/**
	 * Each side gets 3 empty pixels plus a 3-pixel line, 6 pixels in all, whether or not the line
	 * is visible.
	 */
	private final int borderWidth = 3;
	private SettableLineBorder lb = new SettableLineBorder(getBackground(),borderWidth);
	private Border focusBorder = BorderFactory.createCompoundBorder(
				BorderFactory.createEmptyBorder(borderWidth,borderWidth,borderWidth,borderWidth), lb);
	
	/**
	 * Creates a filter that orders rows whose value in filterColumn is -1 (directories) before all others.
	 */
	protected Filter createDirectoryFilter(final int filterColumn) {
		// This filter hides no rows and only reorders them: rows whose column value is -1 come
		// first, and each group keeps its earlier order.
		return new Filter() {
					private int[] toPrevious;
					@Override
					protected void reset() {
						log.fine("reset");
						int inputSize = getInputSize();
						// Starts as the identity mapping over all input rows; fromPrevious is its
						// inverse.
						toPrevious = new int[inputSize];
						fromPrevious = new int[inputSize];
						for (int i=0;i<inputSize;i++) {
							toPrevious[i] = i;
						}					
					}
			
					@Override
					protected void filter() {
						// Rows are read from a copy because toPrevious is overwritten in place
						// during both passes.
						int[] from = toPrevious.clone();
						int toIndex = 0;
						
						for (int modelIndex : from) {
							// Values in filterColumn must be non-null Longs; a null would throw
							// when unboxed for the comparison.
							Long l = (Long) getInputValue(modelIndex, filterColumn);
							if (l == -1)
								toPrevious[toIndex++] = modelIndex;
						}
						for (int modelIndex : from) {
							Long l = (Long) getInputValue(modelIndex, filterColumn);
							if (l != -1)
								toPrevious[toIndex++] = modelIndex;
						}
						
						// Example: values [5,-1,7,-1] give toPrevious [1,3,0,2] and the inverse
						// fromPrevious [2,0,3,1].
						for (int i=0;i<toPrevious.length;i++)
							fromPrevious[toPrevious[i]] = i;
					}
	
					@Override
					public int getSize() {
						return toPrevious.length;
					}	
					
					@Override
					protected int mapTowardModel(int row) {
						return toPrevious[row];
					}					
					
					@Override
					protected void init() {
						// Empty until reset sizes it to the input.
						toPrevious = new int[0];
					}
				};
				

	}

	/**
	 * action to clear the selection and the marks
	 */
	protected final Action escapeAction = ActionBuilder.getInstance().init(new AbstractAction("") {
		// Clears both the selection and all marks; the table model must be a MarkableTableModel.
		public void actionPerformed(ActionEvent e) {
			table.clearSelection();
			((MarkableTableModel) table.getModel()).clearMarked();
		}
	}).keyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0)).command("clear").get();

	/**
	 * action to mark/unmark the selected rows
	 */
	protected final Action markAction = ActionBuilder.getInstance().init(new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
			final int[] selectedViewRows = table.getSelectedRows();
			final int[] selectedModelRows = new int[selectedViewRows.length];

			// Selected view rows are converted to model rows because sorting and filtering reorder
			// the view. An empty selection toggles nothing.
			for (int i = 0; i < selectedViewRows.length; i++) selectedModelRows[i] = table.convertRowIndexToModel(selectedViewRows[i]);
			((MarkableTableModel) table.getModel()).toggleMarked(selectedModelRows);
		}
	}).keyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0)).command("mark").get();

	public boolean getFocus() {
		// While input is blocked, focus is never requested and false is returned.
		if (inputBlockDelegate.isInputBlocked()) {
			log.log(Level.FINEST, "ignoring reqeustfocus as input is blocked");
			return false;
		}
		boolean b = table.requestFocusInWindow();
		// Falls back to requestFocus when the in-window request is refused, but the result still
		// reports only the first attempt.
		if (!b)
			table.requestFocus();
		
		return b;
	}
	
	/** move the whole window to front (as this component belongs only to one tab in the window). Not
	 * to be confused with giving focus to the component if it lives inside its window.
	 */
	protected void windowToFront() {
		Window w = SwingUtilities.getWindowAncestor(this);
		if (w != null) {
			log.fine("moving to front and requesting focus");
			w.toFront();
			w.requestFocus();
		}
		else log.info("ancestor w was null!");
	}
	
	/**
	 * State stack to be used for restoring state to some form of the original, initial state of this Commandule.
	 */
	private LinkedList<String> previousStates = new LinkedList<String>();

	/**
	 * Keep the current state on the state stack, before the view shows something else.
	 */
	protected void pushState() {
		try {
			String state = saveState();
			// The newest state is first. A state equal to the one on top is not pushed again, and
			// the stack keeps at most 20, dropping the oldest.
			if (previousStates.isEmpty() || !state.equals(previousStates.getFirst()))
				previousStates.addFirst(state);
			if (previousStates.size() > 20)
				previousStates.removeLast();
		} catch (CannotSaveStateException e) {
			// If no state can be saved, nothing is pushed.
			log.finer("no state to keep yet");
		}
	}
	
	public void restorePreviousState() throws CannotRestoreSavedStateException {
		// An empty stack does nothing. If restoreState throws, the popped state is already gone.
		if (!previousStates.isEmpty()) {
			String state = previousStates.removeFirst();
			// restoreState pushes the state it leaves, which going back must not keep
			LinkedList<String> earlier = new LinkedList<String>(previousStates);
			restoreState(state);
			previousStates = earlier;
		}
	}
	
	/**
	 * Implementation currently not functional.
	 */
	public void restoreNextState() throws CannotRestoreSavedStateException {
	}

	/**
	 * Asks whether existing files are to be skipped or overwritten, then saves the data in the next view.
	 */
	protected void copyToNextView(Transferable t, int fileCount) {
		try {
			// 1 gives "file"; any other count, including 0, gives for example "3 files".
			final String s = (fileCount !=1)?(fileCount +" files"):"file";
			Object[] possibleValues = {"Copy (skip)", "Copy (overwrite)", "Cancel"};
			int selectedValue = JOptionPane.showOptionDialog(this,
				"Copy "+s+" to next panel?"+
				"\n  (skip means any existing files will be left alone, overwrite means they will be replaced)" ,
				"Copy",
				JOptionPane.CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null,
				possibleValues, possibleValues[0]);
			log.finer("selval="+selectedValue);
			// Index 2 is Cancel and -1 means the dialog was closed; both abandon the copy.
			if (selectedValue<0 || selectedValue>1) return;
			assert selectedValue==1 || selectedValue == 0;
			// Option 0 skips existing files; option 1 overwrites them.
			boolean force = selectedValue==1;
			final SaveTarget st = commanderFrame.getSaveTarget();
			// With no save target, the copy is silently dropped.
			if (st!=null) st.save(t, force);
		} catch (NotSupportedException e) {
			JOptionPane.showMessageDialog(this, "The opposite pane doesn't understand my data!", "Copy", JOptionPane.ERROR_MESSAGE);
		} catch (CannotSaveException e) {
			log.log(Level.WARNING, "exception", e);
			JOptionPane.showMessageDialog(this, "Couldn't save those data\n" + e.getMessage(), "Copy", JOptionPane.ERROR_MESSAGE);
		}
	}

	public boolean wasCancelled() {
		return inputBlockDelegate.wasCancelled();
	}
	public void blockInputWithCancel(String text) {
		inputBlockDelegate.blockInputWithCancel(text);
		
	}
	public void blockInput(String text, long pauseBeforeBlockMillis) {
		inputBlockDelegate.blockInput(text,pauseBeforeBlockMillis);
	}
	public void unblockInput() {
		inputBlockDelegate.unblockInput();
		// Focus returns to the table once the wait panel is hidden.
		getFocus();
	}
	public void updateBlockMessage(String status) {
		inputBlockDelegate.updateBlockMessage(status);
	}
}
