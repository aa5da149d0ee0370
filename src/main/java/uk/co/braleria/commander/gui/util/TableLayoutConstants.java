/*
 * Alignment codes and special size values for a table layout; negative doubles mark fill,
 * preferred and minimum sizes, and equal codes such as LEFT and TOP are told apart by axis.
 */
package uk.co.braleria.commander.gui.util;

public interface TableLayoutConstants {
    public static final int LEFT     = 0;
    public static final int TOP      = 0;
    public static final int CENTER   = 1;
    public static final int FULL     = 2;
    public static final int BOTTOM   = 3;
    public static final int RIGHT    = 3;
    public static final int LEADING  = 4;
    public static final int TRAILING = 5;

    public static final double FILL = -1.0;

    public static final double PREFERRED = -2.0;
    public static final double MINIMUM   = -3.0;
}
