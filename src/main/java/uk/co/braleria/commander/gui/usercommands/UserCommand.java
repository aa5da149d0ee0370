/*
 * Holds one user-defined external command: an executable, its arguments, a random id and switches
 * that shape how selected files are passed to it. createProcessBuilder turns it into a
 * ProcessBuilder for a given context, setting the working directory, a FILES environment variable
 * built from the selected file names, and the command list. writeToElement and readFromElement
 * store and restore it as a JDOM usercommand element, and getCopy makes duplicates that own a
 * separate argument list. equals and hashCode compare the id alone.
 */
package uk.co.braleria.commander.gui.usercommands;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.logging.Logger;

import org.jdom.Element;

import uk.co.braleria.commander.gui.CommanduleContext;

public class UserCommand implements Cloneable {
    private static final Logger log = Logger.getLogger(UserCommand.class.getName());

    /**
     * Assigned by the private constructor, kept by clone and replaced only by getCopy when a new
     * identity is asked for.
     */
    private String id;
    /**
     * The default is always overwritten by the constructors; readFromElement can leave it null
     * when the attribute is missing, and getName then returns "".
     */
    private String name = "<untitled>";
    private String command;
    private List<String> args = new ArrayList<String>();

    /**
     * These initial values also serve as fallbacks in readFromElement when an attribute is absent
     * or blank.
     */
    private boolean showOutputWindow = true;
    private boolean useFilesVariable = true;
    private boolean surroundWithQuotes = false;
    private boolean escapeSpaces = true;
    private boolean spaceDelimited = true;
    private boolean refreshDirectoryAfter;

    public UserCommand(String name) {
        this(generateId(), name);
    }

    private UserCommand(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String toString() {
        return "name=" + name + " id=" + id;
    }

    /**
     * Concatenates the hex forms of two random values in 0..2147483646, so ids are 2 to 16
     * characters and not fixed width; 255 and 4096 give "ff1000".
     */
    private static String generateId() {
        Random r = new Random();
        return nextHex(r) + nextHex(r);
    }

    private static String nextHex(Random r) {
        return Integer.toHexString(r.nextInt(Integer.MAX_VALUE));
    }

    public String getId() {
        return id;
    }

    /**
     * Shallow clone, only need to worry about strings (atomic wrt parent)
     * and args list (if changing, need to create new list instance).
     */
    protected Object clone() {
        try {
            UserCommand clone = (UserCommand)super.clone();
            // Gives the clone its own list so adding or removing arguments on one does not affect
            // the other; the String elements themselves are shared.
            clone.args = new ArrayList<String>(args);
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException("CloneNotSupported");
        }
    }

    /**
     * With sameId true the copy is equal to this command; a null name keeps the original name.
     */
    public UserCommand getCopy(boolean sameId, String name) {
        UserCommand uc = (UserCommand)clone();
        if (!sameId) {
            uc.id = generateId();
        }
        if (name != null) {
            uc.name = name;
        }
        return uc;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    /**
     * Keeps the caller's list instance rather than copying it.
     */
    public void setArgs(List<String> args) {
        this.args = args;
    }

    /**
     * A null command reads as "" here, but createProcessBuilder still rejects it as blank.
     */
    public String getCommand() {
        return command == null ? "" : command;
    }

    public List<String> getArgs() {
        return args;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isRefreshDirectoryAfter() {
        return refreshDirectoryAfter;
    }

    public void setRefreshDirectoryAfter(boolean refreshDirectoryAfter) {
        this.refreshDirectoryAfter = refreshDirectoryAfter;
    }

    public void setShowOutputWindow(boolean showOutputWindow) {
        this.showOutputWindow = showOutputWindow;
    }

    public void setUseFilesVariable(boolean useFilesVariable) {
        this.useFilesVariable = useFilesVariable;
    }

    public void setSurroundWithQuotes(boolean surroundWithQuotes) {
        this.surroundWithQuotes = surroundWithQuotes;
    }

    public void setEscapeSpaces(boolean escapeSpaces) {
        this.escapeSpaces = escapeSpaces;
    }

    public void setSpaceDelimited(boolean spaceDelimited) {
        this.spaceDelimited = spaceDelimited;
    }

    public boolean isUseFilesVariable() {
        return useFilesVariable;
    }

    public String getName() {
        return name == null ? "" : name;
    }

    public boolean isShowOutputWindow() {
        return showOutputWindow;
    }

    public boolean isSurroundWithQuotes() {
        return surroundWithQuotes;
    }

    public boolean isEscapeSpaces() {
        return escapeSpaces;
    }

    public boolean isSpaceDelimited() {
        return spaceDelimited;
    }

    /**
     * Precondition: command must be non-blank, else IllegalStateException, which is checked only
     * after the directory and FILES have been set on the new builder.
     */
    public ProcessBuilder createProcessBuilder(CommanduleContext context) {
        ProcessBuilder pb = new ProcessBuilder();
        // set dir
        File dir;
        // With no directory, ProcessBuilder starts the process in the current working directory of
        // this JVM.
        if ((dir = context.getDirectory()) != null) {
            pb.directory(dir);
        } else {
            log.fine("not setting cwd as dir is null");
        }
        // setup file variable
        if (useFilesVariable) {
            // With default settings (no quotes, escape spaces, space delimited) and selected files
            // "my doc.txt" and "a.txt", each name without its path gets spaces escaped and a
            // trailing space, giving "my\ doc.txt a.txt " before the last character is dropped.
            StringBuilder sb = new StringBuilder();
            List<File> selectedFiles = context.getSelectedFiles();
            for (File f : selectedFiles) {
                String fileName = f.getName();
                if (surroundWithQuotes) {
                    sb.append("\"");
                }
                if (escapeSpaces && fileName.contains(" ")) {
                    // Regex replacement in which "\\\\ " yields a literal backslash followed by a
                    // space, so "a b" becomes "a\ b".
                    fileName = fileName.replaceAll(" ", "\\\\ ");
                }
                sb.append(fileName);
                if (surroundWithQuotes) {
                    sb.append("\"");
                }

                if (spaceDelimited) {
                    sb.append(' ');
                } else {
                    sb.append('\n');
                }
            }
            // Drops the single delimiter left after the last name; with no selected files FILES is
            // still exported, as an empty string.
            if (sb.length() > 0) {
                sb.setLength(sb.length() - 1);
            }
            log.fine("export FILES variable=" + sb.toString() +
                             " (selectedfilecount=" + selectedFiles.size() + ")");
            pb.environment().put("FILES", sb.toString());
        }

        // set command
        if (command == null || command.trim().length() == 0) {
            throw new IllegalStateException("Invalid command (cannot be blank)");
        }
        // setup and set command list.
        List<String> cmdList = new ArrayList<String>(args.size() + 1);
        cmdList.add(command);
        cmdList.addAll(args);
        log.fine("creating processbuilder cmdList=" + cmdList);
        pb.command(cmdList);
        return pb;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof UserCommand)) {
            return false;
        }
        UserCommand other = (UserCommand)obj;
        return id.equals(other.id);
    }

    public int hashCode() {
        return id.hashCode();
    }

    public Element writeToElement() {
        Element element = new Element("usercommand");
        element.setAttribute("id", id);
        element.setAttribute("name", getName());

        Element cmd = new Element("command");
        element.addContent(cmd);
        cmd.setAttribute("commandName", command == null ? "" : command);
        // index counts only arguments actually written, so ["-l", " ", "x"] is stored as index 0
        // "-l" and index 1 "x"; blank or null arguments are dropped.
        int index = 0;
        for (String arg : args) {
            if (isNull(arg)) {
                continue;
            }
            Element argElement = new Element("argument");
            argElement.setAttribute("index", String.valueOf(index));
            argElement.setAttribute("value", arg);
            cmd.addContent(argElement);
            ++index;
        }

        element.setAttribute("showOutputWindow", String.valueOf(showOutputWindow));
        element.setAttribute("useFilesVariable", String.valueOf(useFilesVariable));
        element.setAttribute("surroundWithQuotes", String.valueOf(surroundWithQuotes));
        element.setAttribute("escapeSpaces", String.valueOf(escapeSpaces));
        element.setAttribute("spaceDelimited", String.valueOf(spaceDelimited));
        // refreshDirectoryAfter is stored under the attribute name reloadDirAfter, which
        // readFromElement reads back.
        element.setAttribute("reloadDirAfter", String.valueOf(refreshDirectoryAfter));

        return element;
    }

    private boolean isNull(String arg) {
        return arg == null || arg.trim().length() == 0;
    }

    /**
     * Builds through the private constructor so the stored id is kept rather than regenerated;
     * arguments are taken in document order without reading their index attribute, and without a
     * command child the command stays null and args stays empty.
     */
    public static UserCommand readFromElement(Element element) {
        UserCommand uc = new UserCommand(element.getAttributeValue("id"),
                                         element.getAttributeValue("name"));
        Element cmd = element.getChild("command");
        if (cmd != null) {
            uc.command = cmd.getAttributeValue("commandName");
            List args = cmd.getChildren("argument");
            uc.args = new ArrayList<String>(args.size());
            for (Object child : args) {
                Element argElement = (Element)child;
                String val = argElement.getAttributeValue("value");
                uc.args.add(val);
            }
        }

        uc.showOutputWindow = getBoolean(element, "showOutputWindow", uc.showOutputWindow);
        uc.useFilesVariable = getBoolean(element, "useFilesVariable", uc.useFilesVariable);
        uc.surroundWithQuotes = getBoolean(element, "surroundWithQuotes", uc.surroundWithQuotes);
        uc.escapeSpaces = getBoolean(element, "escapeSpaces", uc.escapeSpaces);
        uc.spaceDelimited = getBoolean(element, "spaceDelimited", uc.spaceDelimited);
        uc.refreshDirectoryAfter = getBoolean(element, "reloadDirAfter", uc.refreshDirectoryAfter);

        return uc;
    }

    /**
     * A missing or blank attribute keeps the default; other text is true only if it equals "true"
     * ignoring case, so "yes" reads as false.
     */
    private static boolean getBoolean(Element element, String attName, boolean defaultVal) {
        String s = element.getAttributeValue(attName);
        if (s == null || s.trim().length() == 0) {
            return defaultVal;
        }
        return Boolean.valueOf(s);
    }

    /**
     * Joins command and arguments with single spaces, without the quoting or escaping used for
     * FILES; "ls" with ["-l", "/tmp"] gives "ls -l /tmp".
     */
    public String getFullCommandString() {
        List<String> cmdList = new ArrayList<String>(args.size() + 1);
        cmdList.add(command);
        cmdList.addAll(args);
        StringBuilder sb = new StringBuilder();
        for (String s : cmdList) {
            sb.append(s);
            sb.append(' ');
        }
        if (sb.length() > 0) {
            sb.setLength(sb.length() - 1);
        }
        return sb.toString();
    }

}
