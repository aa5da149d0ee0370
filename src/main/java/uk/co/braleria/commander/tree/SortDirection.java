/*
 * The two orders a sort key can take; NodeComparator negates results for descending.
 */
package uk.co.braleria.commander.tree;

public enum SortDirection {
    ascending, descending
}
