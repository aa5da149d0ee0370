/*
 * Static Swing helpers: clearing a key binding, filling in an action's accelerator, command and
 * name, making a small icon-only button, and finding the frame that contains a component.
 */
package uk.co.braleria.commander.gui.util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class GuiUtilities {
    public static final Logger log = Logger.getLogger(GuiUtilities.class.getName());

    /**
     * Removes the binding in two places, the component's registered keyboard actions and its UI
     * input map for the ancestor-of-focused-component condition; other input maps are left as they
     * are.
     */
    public static void removeBindings(JComponent component, KeyStroke keystroke) {
        component.unregisterKeyboardAction(keystroke);

        InputMap uiInputMap = SwingUtilities.getUIInputMap(component, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        if (uiInputMap != null) {
            uiInputMap.remove(keystroke);
        }
    }

    public static Action setupAction(Action copyAction, KeyStroke keystroke, String name) {
        return setupAction(copyAction, keystroke, name, name);
    }

    /**
     * Changes the given action in place and returns it. A null keystroke leaves any existing
     * accelerator unchanged, while the command and name are always overwritten.
     */
    public static Action setupAction(Action copyAction, KeyStroke keystroke, String name, String command) {
        if (null != keystroke) {
            copyAction.putValue(Action.ACCELERATOR_KEY, keystroke);
        }
        copyAction.putValue(Action.ACTION_COMMAND_KEY, command);
        copyAction.putValue(Action.NAME, name);
        return copyAction;
    }

    public static JButton createIconButton(Action iconAction) {
        JButton jb = new JButton(iconAction);

        // A fixed 20x20 preferred size suits a 16-pixel icon, and not being focusable means a
        // click leaves keyboard focus where it was.
        jb.setPreferredSize(new Dimension(20,20));
        jb.setFocusable(false);
        return jb;
    }

    /**
     * Starts from the parent, so the component itself is never returned even if it is a frame.
     * Returns null when the chain of parents ends without reaching a frame.
     */
    public static Frame getFrameAncestor(JComponent component) {
        Component f = component;

        while (!((f=f.getParent()) instanceof Frame)) {
            if (f == null) return null;
        }
        
        return (Frame)f;
    }
}
