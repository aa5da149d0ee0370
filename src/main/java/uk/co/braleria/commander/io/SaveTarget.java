/*
 * Declares one save operation that takes a Transferable plus a replace flag and can refuse it with
 * either checked exception.
 */
package uk.co.braleria.commander.io;

import java.awt.datatransfer.Transferable;

import uk.co.braleria.commander.NotSupportedException;
import uk.co.braleria.commander.gui.CannotSaveException;

public interface SaveTarget {

    void save(Transferable transferable, boolean replace) throws NotSupportedException, CannotSaveException;
}
