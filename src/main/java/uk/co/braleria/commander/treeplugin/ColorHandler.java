/*
 * Holds the theme colours for a commander tree and applies them. setColors(back, fore, sel)
 * recolours the tree, caches the three colours and builds the row borders. The JLabel overload
 * then paints each cell label from that cache. Until the first theme call the cache is empty, so
 * labels are left as they are.
 */
package uk.co.braleria.commander.treeplugin;

import java.awt.Color;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.border.Border;

import uk.co.braleria.commander.gui.ThemeListener;
import uk.co.braleria.commander.gui.Themeable;
import uk.co.braleria.commander.tree.CommanderTree;

public class ColorHandler implements Themeable {
    public static final Logger log = Logger.getLogger(ColorHandler.class.getName());
    private final CommanderTree ct;
    private Color backColor;
    private Color foreColor;
    private Color selColor;
    private Border rowSelBorder;
    private Border markSelBorder;
    private Border noSelBorder;

    public ColorHandler(CommanderTree ct) {
        this.ct = ct;
        new ThemeListener(this);
    }

    @Override
    public void setColors(Color backColor, Color foreColor, Color selColor) {
        ct.setBackground(backColor);
        ct.setForeground(foreColor);

        this.backColor = backColor;
        this.foreColor = foreColor;
        this.selColor = selColor;

        // All three borders are 1 pixel wide. The selected and plain borders use the background
        // colour, while the marked border uses the selection colour, so it merges with a marked
        // label's own background.
        rowSelBorder = BorderFactory.createLineBorder(backColor, 1);
        markSelBorder = BorderFactory.createLineBorder(selColor, 1);
        noSelBorder = BorderFactory.createLineBorder(backColor, 1);


        ct.repaint();
    }

    public void setColors(JLabel jl, boolean isSelected, boolean marked) {
        if (backColor == null || foreColor == null || selColor == null)
            return;
        // Selection wins over marking: a row that is both selected and marked gets the selected
        // border.
        if (isSelected) {
            jl.setBackground(selColor);
            jl.setForeground(backColor);
            jl.setBorder(rowSelBorder);
        } else if (marked) {
            jl.setBackground(selColor);
            jl.setForeground(backColor);
            jl.setBorder(markSelBorder);
        } else {
            jl.setBackground(backColor);
            jl.setForeground(foreColor);
            jl.setBorder(noSelBorder);
        }
    }
}
