/*
 * Shows a narrow, one-column table of icons meant to sit beside a CommanderTable as its row
 * header. The inner model takes its row count from the CommanderTable and asks the RowNamer for
 * each row's name and directory flag, and FileRecognizer turns those into an icon. It listens to
 * the CommanderTable's model and re-fires each change, so the header repaints and resizes along
 * with the main table.
 */
package uk.co.braleria.commander.gui.ctable;

import java.awt.Dimension;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

import uk.co.braleria.commander.io.FileRecognizer;

/**
 * This class adds a rowHeader to an existing CommanderTable, which should contain
 * appropriate Icons corresponding to the type of content of each row.
 */
public class RowHeaderTable extends JTable {
    public static final Logger log = Logger.getLogger (RowHeaderTable.class.getName ());
    private CommanderTable ct;
    private RowNamer rowNamer;
    
    /**
     * Both fields must be set before the Model is built on the last line, because the Model reads
     * them when it is created. Copying the row height keeps each icon level with its row.
     */
    public RowHeaderTable (CommanderTable ct, RowNamer rowNamer) {
        this.ct = ct;
        this.rowNamer = rowNamer;
        setRowSelectionAllowed (false);
        setFocusable (false);
        getTableHeader ().setFocusable (false);
        setShowGrid (false);
        setRowHeight (ct.getRowHeight ());
        setPreferredScrollableViewportSize (new Dimension (20, 
            ct.getPreferredScrollableViewportSize().height));
        setModel (new Model ());
    }
    
    private final class Model extends AbstractTableModel implements TableModelListener {
        FileRecognizer fr = FileRecognizer.getInstance ();
        
        public Model () {
            ct.getModel ().addTableModelListener (this);
        }
        
        public int getRowCount () {
            return ct.getRowCount ();
        }
        
        public int getColumnCount () {
            return 1;
        }
        
        public String getColumnName (int columnIndex) {
            return "";
        }

        public Class<?> getColumnClass(int columnIndex) {
            return Icon.class;
        }
        
        /**
         * A null row name gives an empty cell instead of an icon.
         */
        public Object getValueAt (int viewRow, int viewCol) {
            String rowName = rowNamer.getRowName (viewRow);
            if (rowName != null) return fr.getIcon (rowName, rowNamer.isDirectory (viewRow));

            return null;
        }
        
        public void tableChanged (TableModelEvent e) {
            fireTableChanged (e);
        }
    }
}
