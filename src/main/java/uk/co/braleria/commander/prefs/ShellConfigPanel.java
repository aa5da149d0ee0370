/*
 * A preferences tab that edits the single shell command kept by CommandManager through an embedded
 * CommandEditorPanel. The constructor loads the stored command into the editor and turns the
 * editor's save button into a Reset button that reloads the stored command. apply() writes the
 * editor's current command back through CommandManager, but only when the editor reports unsaved
 * changes.
 */
package uk.co.braleria.commander.prefs;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPanel;

import uk.co.braleria.commander.gui.usercommands.CommandEditorPanel;
import uk.co.braleria.commander.gui.usercommands.CommandManager;
import uk.co.braleria.commander.gui.usercommands.UserCommand;
import uk.co.braleria.commander.gui.util.ActionBuilder;

/**
 * Preferences tab for editing the shell command
 */
public class ShellConfigPanel extends JPanel implements PrefsTab {
    private final static Logger log = Logger.getLogger(ShellConfigPanel.class.getName());

    private final CommandEditorPanel commandEditorPanel = new CommandEditorPanel();

    public ShellConfigPanel() {
        super(new BorderLayout());
        add(commandEditorPanel);
        // Only the command itself is editable here; the name field is locked.
        commandEditorPanel.setNameFieldEnabled(false);

        // The action handed to the editor as its save action reloads the stored command, so
        // pressing it drops any edits made since the last apply.
        Action resetAction = ActionBuilder.getInstance().init(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                commandEditorPanel.setUserCommand(getSavedUserCommand());
            }
        }).name("Reset").tooltip("Reset the command to its previous value").get();

        commandEditorPanel.setSaveAction(resetAction);

        // The stored command is loaded once at construction; later reloads come only from Reset or
        // apply.
        commandEditorPanel.setUserCommand(getSavedUserCommand());
        commandEditorPanel.setHelpText("This command is executed when you invoke the 'Shell' (ctrl+F2)."+
                "\nTypically it launches your favourite command-line programme."+
                "\n"+
                "\nexample1 (UNIX): xterm"+
                "\nexample2 (Mac): open -a Terminal"+
                "\nexample3 (Windows): cmd.exe /c start"+
                "\n\nOptionally the FILES variable can be set: it holds the names of any currently selected files");

    }

    @Override
    public String getName() {
        return "Shell";
    }

    public Component getComponent() {
        return this;
    }

    public void apply() {
        if (commandEditorPanel.areUnsavedChanges()) {
            // The command is built from the editor's current field values, not from the stored
            // copy.
            UserCommand uc = commandEditorPanel.getGuiStateCommand();
            saveUserCommand(uc);
            // The just-saved command is put back into the editor so the editor now holds what is
            // stored.
            commandEditorPanel.setUserCommand(uc);
        }
    }


    /**
     * Save the given command
     */
    private void saveUserCommand(UserCommand userCommand) {
        CommandManager.getInstance().saveShellCommand(userCommand);
    }

    private UserCommand getSavedUserCommand() {
        return CommandManager.getInstance().getShellCommand();
    }
}
