/*
 * Marker cells that DefaultCommanderCellRenderer draws as ".", ".." and "<DIR>".
 */
package uk.co.braleria.commander.tree;

public enum SpecialValues {
    Nonleaf, Currentnode, Parentnode
}
