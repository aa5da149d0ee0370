/*
 * Two sort orders, ascending or descending, as enum constants.
 */
package uk.co.braleria.commander.gui.ctable;

public enum SortDirection {ascending,descending};
