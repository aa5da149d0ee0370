package uk.co.braleria.commander.treeplugin;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import uk.co.braleria.commander.tree.CommanderTree;

/**
 * This class provides autocomplete, as you type, functionality.
 * It lets you type a fragment of a filename, and jumps to the filename
 * that begins with the fragment.
 * Pressing return or escape resets the search.
 */

public class AutocompleteJumper extends KeyAdapter {
    public static final Logger log = Logger.getLogger(AutocompleteJumper.class.getName());
    private final CommanderTree ct;
    private final RowIdentifier ri;
    private static int id=0; // to create serial id number for debugging

    private final int myId;

    /**
     * Registers itself as a key listener on ct, so callers need not keep a reference.
     */
    public AutocompleteJumper(CommanderTree ct, RowIdentifier ri) {
        this.ct = ct;
        this.ri = ri;
        myId=id++;
        ct.addKeyListener(this);
    }

    // keep a buffer of keys typed
    private String isearch = "";

    // if jump if not used for this long then reset autocomplete state
    private long lastTimeCharTyped = -1;
    private final long maxInterval_ms = 2000;

    @Override
    public void keyTyped(KeyEvent e) {
        char c = e.getKeyChar();

        // reset the search buffer if too long since the last char was typed
        long time = System.currentTimeMillis();
        // The -1 start value keeps the first key from resetting; a gap of over 2000 ms starts a
        // fresh fragment.
        if (lastTimeCharTyped>0 && time-lastTimeCharTyped > maxInterval_ms) {
            reset();
        }
        lastTimeCharTyped = time;

        log.log(Level.FINER, "chartyped=" + c + " jumper=" + toString() + " ke=" + e);

        // bkspace
        if (c == KeyEvent.VK_BACK_SPACE) {
            if (isearch.length() == 1)
                reset();
            else if (isearch.length() > 1)
                isearch = isearch.substring(0, isearch.length() - 1);
        }
        // if user presses return/escape, stop autocomplete mode
        else if (c == KeyEvent.VK_ESCAPE || c == KeyEvent.VK_ENTER) {
            reset();
            return;
        }
        // ignore meta characters
        else {

            // Any held modifier drops the character, Shift included, so only unmodified keys
            // extend the buffer.
            if (e.getModifiers() != 0 || e.getModifiersEx() != 0) {
                log.fine("ignorning char=" + c);
                return;
            }

            // add to search buffer
            isearch = isearch + Character.toLowerCase(c);
        }

        // exactly one char in buffer, start search from point after current selection, to jump to next matching file
        int row = ct.getFirstSelectedRow() + 1;

        // two or more chars in isearch buffer, start search from current selection to dwim
        if (isearch.length() > 1 && row > 0)
            row--;

        // we're done with collecting characters, do the search
        int nrows = ct.getRowCount();
        // Visits each row once and wraps: with 10 rows and a start of 8, the order is 8, 9, 0 ...
        // 7.
        for (int i = 0; i < nrows; i++, row++) {
            if (row >= nrows)
                row = 0;

            Object node = ct.getNode(row);

            // skip parent and current entries, dont autocomplete with these
            if (ct.isParent(row) || ct.isCurrent(row))
                continue;

            String name = ri.getRowId(node);
            if (name == null)
                continue;
            name = name.toLowerCase(); // ignore case

            if (name.startsWith(isearch)) {
                log.finer("found matching row for char=" + c + " index=" + row + " fname=" + (name));
                ct.selectRow(row);
                return;
            }
        }

        // no results found
        log.finer("no vfile having firstletter matching c=" + c);
    }

    private void reset() {
        isearch = "";
    }

    @Override
    public String toString() {
        return "autocomplete jumper id=" + myId;
    }

    public static interface RowIdentifier {
        public String getRowId(Object node);
    }
}
