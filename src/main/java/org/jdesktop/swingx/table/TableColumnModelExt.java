/*
 * Extends the Swing table column model with queries that can include or skip hidden columns, and
 * with lookup of an extended column by identifier.
 */
package org.jdesktop.swingx.table;

import java.util.List;
import java.util.Set;

import javax.swing.table.TableColumnModel;

public interface TableColumnModelExt extends TableColumnModel
{
    public Set getInvisibleColumns();

    public List getColumns( boolean includeHiddenColumns );

    public TableColumnExt getColumnExt( Object identifier );

    public int getColumnCount( boolean includeHiddenColumns );
}
