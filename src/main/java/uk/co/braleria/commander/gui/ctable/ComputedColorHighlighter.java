/*
 * Lets a subclass pick each cell's colours: doHighlight asks computeBackground and then
 * computeForeground about the cell the adapter describes, sets both on the renderer and returns
 * that same renderer.
 */
package uk.co.braleria.commander.gui.ctable;

import java.awt.Color;
import java.awt.Component;

import org.jdesktop.swingx.decorator.AbstractHighlighter;
import org.jdesktop.swingx.decorator.ComponentAdapter;

/**
 * Highlighter which colours the renderer with the background and foreground computed for each cell.
 */
public abstract class ComputedColorHighlighter extends AbstractHighlighter {

	/**
	 * Called once per highlighted cell, before the foreground is computed.
	 */
	protected abstract Color computeBackground(Component renderer, ComponentAdapter adapter);

	protected abstract Color computeForeground(Component renderer, ComponentAdapter adapter);

	@Override
	protected Component doHighlight(Component renderer, ComponentAdapter adapter) {
		renderer.setBackground(computeBackground(renderer, adapter));
		renderer.setForeground(computeForeground(renderer, adapter));
		return renderer;
	}
}
