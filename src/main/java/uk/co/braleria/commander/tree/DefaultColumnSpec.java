/*
 * Answers ColumnSpec queries from per-index override maps that fall back to shared defaults: a
 * width given at construction (75 when omitted) and a single renderer instance. Column names come
 * straight from the wrapped model, so the indices used here must be that model's attribute
 * indices.
 */
package uk.co.braleria.commander.tree;

import java.util.HashMap;
import java.util.Map;

public class DefaultColumnSpec implements ColumnSpec {
    public int getNameColumn() {
        return 0;
    }

    public int getDirColumn() {
        return 1;
    }
    
    private final int defaultWidth;
    private final CtreeModel model;

    public DefaultColumnSpec(CtreeModel model) {
        this(75, model);
    }

    public DefaultColumnSpec(int defaultWidth, CtreeModel model) {
        this.defaultWidth = defaultWidth;
        this.model = model;
    }

    /**
     * A width set through setWidth wins; any other index, including one the model does not have,
     * gets the constructor's default width.
     */
    public int getDefaultWidth(int attributeIndex) {
        if (widths.containsKey(attributeIndex)) {
            return widths.get(attributeIndex);
        }
        return defaultWidth;
    }

    private Map<Integer, Integer> widths = new HashMap<Integer, Integer>(0);

    public void setWidth(int attributeIndex, int width) {
        widths.put(attributeIndex, width);
    }

    public String getAttributeName(int index) {
        return model.getAttributeName(index);
    }

    /**
     * Used by every column without its own override, so one renderer instance paints the cells of
     * many columns.
     */
    private CommanderCellRenderer renderer = new DefaultCommanderCellRenderer();

    public void setDefaultRenderer(CommanderCellRenderer renderer) {
        this.renderer = renderer;
    }

    private Map<Integer, CommanderCellRenderer> renderers = new HashMap<Integer, CommanderCellRenderer>(0);

    /**
     * Passing null clears the override, so getCellRenderer falls back to the default renderer
     * again.
     */
    public void setRenderer(int attributeIndex, CommanderCellRenderer renderer) {
        if (renderer == null) renderers.remove(attributeIndex);
        else renderers.put(attributeIndex, renderer);
    }

    public CommanderCellRenderer getCellRenderer(int attributeIndex) {
        if (renderers.containsKey(attributeIndex)) {
            return renderers.get(attributeIndex);
        }
        return renderer;
    }
}
