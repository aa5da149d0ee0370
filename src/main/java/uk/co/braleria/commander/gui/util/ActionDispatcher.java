/*
 * Builds the file-manager command actions and the menu that lists them. Each action, when fired,
 * looks up a Commandule through a source and calls the public no-argument method on it whose name
 * matches the command, so the actions hold no direct reference to the Commandule. The overloads
 * that take a Commandule wrap it in an anonymous source stored as a key in a weak map. A single
 * shared ActionBuilder sets the key, name, tooltip and icon on each action.
 */
package uk.co.braleria.commander.gui.util;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.KeyStroke;

import uk.co.braleria.commander.AppProperties;
import uk.co.braleria.commander.gui.Commandule;
import uk.co.braleria.commander.io.ImageProvider;

public class ActionDispatcher {
    public static final Logger log = Logger.getLogger(ActionDispatcher.class.getName());

    private static ActionDispatcher ourInstance = new ActionDispatcher();

    public static ActionDispatcher getInstance() {
        return ourInstance;
    }

    private ActionDispatcher() {}

    public interface CommanduleSource {
        Commandule getCommandule();
    }
    
    /**
     * Keys are the anonymous sources made in getWeakCommanduleSource; an entry lasts while its
     * source stays reachable, and the actions built from that source capture it, so the entry
     * lives at least as long as those actions.
     */
    private Map<CommanduleSource, Commandule> actionsToCommandules = new WeakHashMap<CommanduleSource, Commandule>();

    /**
     * Builds nine actions in a fixed order, and the menu shows them in this order; each init
     * rebinds the shared builder, so every chain ends with get before the next starts.
     */
    public List<Action> createCommanderActions(CommanduleSource cs) {
        List<Action> actions = new ArrayList<Action>();

        ActionBuilder ab = ActionBuilder.getInstance();
        // F2 with no modifier runs usercommand, while F2 with the platform control mask from
        // AppProperties runs shell; F5, F6 and F7 pair the same way with Shift.
        actions.add(ab.init(getAction("usercommand", cs)).keyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0))
                .name("Command").tooltip("Execute a user-defined command").icon(getIcon("terminal")).get());

        actions.add(ab.init(getAction("shell", cs)).keyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_F2, AppProperties.getInstance().getCtrlMask()))
                .name("Shell").tooltip("Launch a command-line shell (FILES variable holds selected files)")
                .icon(getIcon("terminal")).get());

        actions.add(ab.init(getAction("launch", cs)).keyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0))
                .name("Launch").tooltip("Launch selected file in OS default application").icon(getIcon("exec")).get());

        actions.add(ab.init(getAction("copy", cs)).keyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0))
                .name("Copy").tooltip("Copy selected file(s) to another directory").icon(getIcon("editcopy")).get());

        actions.add(ab.init(getAction("duplicate", cs)).keyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_F5, KeyEvent.SHIFT_MASK))
                .name("Duplicate").tooltip("Duplicate the selected file").icon(getIcon("edit_add")).get());
        
        actions.add(ab.init(getAction("move", cs)).keyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0))
                .name("Move").tooltip("Move selected file(s) to another directory").icon(getIcon("filesaveas")).get());
        
        actions.add(ab.init(getAction("rename", cs)).keyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_F6, KeyEvent.SHIFT_MASK))
                .name("Rename").tooltip("Rename the selected file").icon(getIcon("filesaveas")).get());

        actions.add(ab.init(getAction("mkdir", cs)).keyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0))
                .name("Make dir").tooltip("Create a new directory").icon(getIcon("folder_new")).get());

        actions.add(ab.init(getAction("delete", cs)).keyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0))
                .name("Delete").tooltip("Delete selected file(s)").icon(getIcon("editdelete")).get());
        return actions;
    }

    public JMenu createCommanderMenu(CommanduleSource cs) {
        JMenu commanderMenu = new JMenu("Commander");
        List<Action> actions = createCommanderActions(cs);

        for (Action a : actions) {
            commanderMenu.add(a);
        }

        return commanderMenu;
    }

    /**
     * Wraps the Commandule in a weakly mapped source first, so the resulting actions reach it only
     * through the map.
     */
    public JMenu createCommanderMenu(Commandule c) {
        CommanduleSource cs = getWeakCommanduleSource(c);

        return createCommanderMenu(cs);
    }

    public List<Action> createCommanderActions(Commandule c) {
        CommanduleSource cs = getWeakCommanduleSource(c);

        return createCommanderActions(cs);
    }

    /**
     * The anonymous class does not override equals or hashCode, so the map finds the entry by
     * identity; once the entry is gone, getCommandule returns null and the action ignores the
     * event.
     */
    private CommanduleSource getWeakCommanduleSource(Commandule c) {
        CommanduleSource cs = new CommanduleSource() {
            public Commandule getCommandule() {
                return actionsToCommandules.get(this);
            }
        };

        actionsToCommandules.put(cs, c);
        return cs;
    }


    /**
     * Empty arrays used to look up and invoke the zero-argument command methods.
     */
    final static Object[] args = {};
    final static Class[] argTypes = {};

    /**
     * Commands reach the Commandule by reflection: getMethod finds only public methods, so for
     * example the name copy needs a public copy() with no parameters. A missing method, an access
     * failure or an exception thrown by the method is logged as a warning and not passed on.
     */
    private Action getAction(final String methodName, final CommanduleSource cs) {
        return new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                Object o = cs.getCommandule();
                if (o != null) {
                try {
                        Method m = o.getClass().getMethod(methodName, argTypes);

                        try {
                            m.invoke(o, args);
                        } catch (IllegalAccessException ex) {
                            log.log(Level.WARNING, "exception", ex);
                        } catch (InvocationTargetException ex) {
                            log.log(Level.WARNING, "exception", ex);
                        }
                    } catch (NoSuchMethodException ex) {
                        log.log(Level.WARNING, "exception", ex);
                    }
                } else {
                    log.fine("commandule was null: ignoring action");
                }
            }
        };
    }

    /**
     * For example the name terminal gives the path icons/16/terminal.png.
     */
    private Icon getIcon(String name) {
        return ImageProvider.getInstance().getIcon("icons/16/" + name + ".png");
    }

    /**
     * Uses the name as both the display name and the action command, then adds the icon and
     * tooltip.
     */
    private Action setupAction(final String iconName, Action copyAction, KeyStroke keystroke, String name, String tooltip) {
        Action action = GuiUtilities.setupAction(copyAction, keystroke, name, name);
        action.putValue(Action.SMALL_ICON, getIcon(iconName));
        action.putValue(Action.SHORT_DESCRIPTION, tooltip);
        return action;
    }
}
