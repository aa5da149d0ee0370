/*
 * Singleton that classifies file names by suffix. It picks a 16-pixel icon resource for a name by
 * matching it against the MimeType table, and tells tar and zip style archives apart. Icons are
 * loaded through ImageProvider under an icons/16 path. Matches on file names are case-insensitive
 * because the names are lower-cased first.
 */
package uk.co.braleria.commander.io;

import java.io.File;

import javax.swing.Icon;

import ns.MacApp;

public class FileRecognizer {
    private static FileRecognizer ourInstance = new FileRecognizer();

    public static FileRecognizer getInstance() {
        return ourInstance;
    }

    private FileRecognizer() {
    }

    /**
     * Checked by isZipFile after lower-casing; matching any one ending is enough.
     */
    private static final String[] zipSuffixes = {".zip", ".jar", ".ear", ".war", ".sxw", ".odt", ".ods", ".odp", ".odf", ".odg",
            ".sar", ".wmz", ".wal"};
    private static final String[] tarSuffixes = {".tar"};
    private static final String[] gzTarSuffixes = {".tgz", ".tar.gz"};
    private static final String[] bz2TarSuffixes = {".tar.bz2"};
    private static final String[] sevenZipTarSuffixes = {".tar.lzma", };



    /**
     * Icon categories, tried by getIcon in declaration order, so the first match wins. For
     * example, "photo.jpg" stops at image, "backup.tar.gz" reaches tar through "tar.gz", and
     * "notes", which has no dot, reaches text through its empty suffix.
     */
    enum MimeType {
        image("image.png", ".png", ".jpg", ".jpeg", ".gif", ".xcf"),
        shellscript("shellscript.png", ".sh", ".ksh", ".bash", ".bat"),
        macapp("binary.png", ".app"),
        binary("binary.png", ".exe", ".class", ".so"),
        html("html.png", ".html", ".htm", ".jsp", ".asp", ".aspx"),
        jar("java_jar.png", ".jar"),
        zip("zip.png", ".zip"),
        source("source.png", ".java", ".c", ".h", ".cpp"),
        tar("tar.png", ".tgz", ".tar", "tar.gz", "tar.bz2"),
        wordpro("wordprocessing.png", ".doc", ".sxw", ".tex"),
        spreadsheet("wordprocessing.png", ".xls"),
        pdf("pdf.png", ".pdf"),
        text("txt.png", ".txt", ".properties", ".xml", "");
        private String imageName;
        private String[] suffixes;

        MimeType(String imageName, String ... suffix) {
            this.imageName = imageName;
            this.suffixes = suffix;
        }

        public boolean matches(String filename) {
            for (String s : suffixes) {
                // the empty suffix stands for a name without one
                if (s.isEmpty() ? filename.indexOf('.') == -1 : filename.endsWith(s)) {
                    return true;
                }
            }
            return false;
        }

        public String getImageName() {
            return imageName;
        }
    }



    ImageProvider ip = ImageProvider.getInstance();

    public Icon getIcon(String filename, boolean isDirectory) {
        if (isDirectory) {
            // On a Mac, a directory whose name ends in .app gets the binary icon. This check uses
            // the name as given, before any lower-casing.
            if (MacApp.isMac() && MimeType.macapp.matches(filename)) {
                return ip.getIcon("icons/16/mimetypes/"+ MimeType.macapp.getImageName());
            }
            return ip.getIcon("icons/16/folder.png");
        }
        // Lower-cased so that, for example, "README.TXT" matches ".txt".
        filename = filename.toLowerCase();
        for (MimeType mt : MimeType.values()) {
            if (mt.matches(filename)) {
                return ip.getIcon("icons/16/mimetypes/"+mt.getImageName());
            }
        }
        // Names that match no category, such as "data.bin", get the unknown icon.
        return ip.getIcon("icons/16/mimetypes/unknown.png");
    }

    public Icon getDirectoryIcon() {
        return ip.getIcon("icons/16/folder.png");
    }

    /**
     * A plain ".tar" always counts. With includeZipped, the gzip, bzip2 and lzma forms also count,
     * so "a.tgz" is true only when includeZipped is set.
     */
    public boolean isTarFile(File f, boolean includeZipped) {
        boolean b = hasSuffix(f, tarSuffixes);
        if (!b && includeZipped) {
            b = isGzippedTarFile(f)||isBzip2edTarFile(f)||isLzmaTarFile(f);
        }
        return b;
    }

    public boolean isGzippedTarFile(File f) {
        return hasSuffix(f, gzTarSuffixes);
    }

    public boolean isBzip2edTarFile(File f) {
        return hasSuffix(f, bz2TarSuffixes);
    }

    public boolean isLzmaTarFile(File f) {
        return hasSuffix(f, sevenZipTarSuffixes);
    }

    /**
     * Case-insensitive suffix test on the file's own name, not on its directory path.
     */
    private boolean hasSuffix(File f, String[] suffixes) {
        String fileName = f.getName().toLowerCase();
        for (String suffix : suffixes) {
            if (fileName.endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isZipFile(File f) {
        return isZipFile(f.getName());
    }

    /**
     * Static, so it can be used without the singleton.
     */
    public static boolean isZipFile(String fileName) {
        // jar, ear, war all supersets of zip
        fileName = fileName.toLowerCase();
        for (String suffix : zipSuffixes) {
            if (fileName.endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }
}
