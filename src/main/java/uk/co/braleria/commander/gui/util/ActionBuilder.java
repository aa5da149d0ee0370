/*
 * Holds one reusable builder per thread that fills in the standard Swing action properties on an
 * existing action through chained calls. A caller binds an action with init, calls any of the
 * property setters, and takes the same action back from get. Because the instance is shared on its
 * thread, each chain must finish with get before the next init rebinds it.
 */
package uk.co.braleria.commander.gui.util;

import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;

public class ActionBuilder {
    public static final Logger log = Logger.getLogger(ActionBuilder.class.getName());

    /**
     * Each thread gets its own builder on first access, so builders on different threads never
     * share the bound action.
     */
    private static ThreadLocal<ActionBuilder> tl = new ThreadLocal<ActionBuilder>() {
        protected ActionBuilder initialValue() {
            return new ActionBuilder();
        }
    };
    private Action action;

    public static ActionBuilder getInstance() {
        return tl.get();
    }

    /**
     * Must come before any setter, since every setter writes straight into the action bound here;
     * the setters change that action in place rather than copying it.
     */
    public ActionBuilder init(Action action) {
        this.action = action;
        return this;
    }

    public ActionBuilder command(String command) {
        action.putValue(Action.ACTION_COMMAND_KEY, command) ;
        return this;
    }

    public ActionBuilder mnemonicKey(int keyEvent) {
        action.putValue(Action.MNEMONIC_KEY, keyEvent) ;
        return this;
    }

    public ActionBuilder keyStroke(KeyStroke ks) {
        action.putValue(Action.ACCELERATOR_KEY, ks);
        return this;
    }

    public ActionBuilder name(String actionName) {
        action.putValue(Action.NAME, actionName);
        return this;
    }

    public ActionBuilder tooltip(String tooltip) {
        action.putValue(Action.SHORT_DESCRIPTION, tooltip);
        return this;
    }

    public ActionBuilder icon(Icon icon) {
        action.putValue(Action.SMALL_ICON, icon);
        return this;
    }

    public Action get() {
        return action;
    }
}
