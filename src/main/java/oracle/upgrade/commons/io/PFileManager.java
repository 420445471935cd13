/*
 * Reads and edits one text parameter file, as PFileReplicator writes it: one "name=value" line per
 * entry, where the name may carry an instance prefix ("*.processes=300", "orcl1.instance_number=1")
 * and lines starting with '#' are comments. A name matches without regard to case and prefix; when
 * the manager has an instance name, entries prefixed with another instance are left alone. Every
 * edit rewrites the whole file, and edits of all managers are serialised, because fixups of several
 * containers may change the same file at the same time.
 */
package oracle.upgrade.commons.io;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.logger.UpgLogger;

public class PFileManager {

    private static final Object EDIT_LOCK = new Object();

    private final File pfile;
    private final UpgLogger logger;
    /**
     * Null when entries of every instance count.
     */
    private final String instanceName;

    private PFileManager(File pfile, UpgLogger logger, String instanceName) {
        this.pfile = pfile;
        this.logger = logger;
        this.instanceName = instanceName;
    }

    public static PFileManager newInstance(File pfile, UpgLogger logger, String instanceName) {
        return new PFileManager(pfile, logger, instanceName);
    }

    public static PFileManager newInstanceWithoutInstanceName(File pfile, UpgLogger logger) {
        return new PFileManager(pfile, logger, null);
    }

    /**
     * Applies the user's change lists in order: global deletions, global additions, local
     * deletions, local additions. A list is a file path; null or N/A means none. A deletion file
     * names one parameter per line, an addition file holds "name=value" lines; '#' starts a
     * comment line.
     *
     * @return true when every given list was applied
     * @throws IOException when a list or the pfile cannot be read or written
     */
    public boolean addCustomPFileChanges(String globalDel, String globalAdd, String localDel, String localAdd) throws IOException {
        synchronized (EDIT_LOCK) {
            List<String> lines = read();
            for (String[] changes : new String[][]{{globalDel, globalAdd}, {localDel, localAdd}}) {
                for (String name : entriesOf(changes[0])) {
                    remove(lines, name.split("=", 2)[0].trim());
                }
                for (String entry : entriesOf(changes[1])) {
                    String[] pair = entry.split("=", 2);
                    if (pair.length == 2) {
                        set(lines, pair[0].trim(), pair[1].trim());
                    }
                }
            }
            write(lines);
            return true;
        }
    }

    /**
     * Drops every parameter whose name starts with an underscore. A failure is logged.
     */
    public void removeHiddenParameters() {
        synchronized (EDIT_LOCK) {
            try {
                List<String> lines = read();
                lines.removeIf(line -> {
                    String name = nameOf(line);
                    return name != null && name.startsWith("_");
                });
                write(lines);
            } catch (IOException e) {
                logger.warn(AppContext.lang.entxt("ERROR_WRITING_FILE", pfile.getPath(), e.getMessage()), e);
            }
        }
    }

    /**
     * @return the value of the first entry of the parameter as written (quotes kept), or null
     * when the file has none
     */
    public String getParameterValue(String name) throws IOException {
        for (String line : read()) {
            if (name.equalsIgnoreCase(nameOf(line))) {
                return line.substring(line.indexOf('=') + 1).trim();
            }
        }
        return null;
    }

    /**
     * Appends "name=value".
     */
    public void addParameterToPFile(String name, String value) throws IOException {
        synchronized (EDIT_LOCK) {
            List<String> lines = read();
            lines.add(name + "=" + value);
            write(lines);
        }
    }

    /**
     * Gives every entry of the parameter the value; a file without the parameter is not changed.
     */
    public void updateParameterValue(String name, String value) throws IOException {
        synchronized (EDIT_LOCK) {
            List<String> lines = read();
            replace(lines, name, value);
            write(lines);
        }
    }

    /**
     * Gives every entry of the parameter the value, or appends one when there is none.
     */
    public void setParameter(String name, String value) throws IOException {
        synchronized (EDIT_LOCK) {
            List<String> lines = read();
            set(lines, name, value);
            write(lines);
        }
    }

    public void deleteParameter(String name) throws IOException {
        synchronized (EDIT_LOCK) {
            List<String> lines = read();
            remove(lines, name);
            write(lines);
        }
    }

    private void set(List<String> lines, String name, String value) {
        if (!replace(lines, name, value)) {
            lines.add(name + "=" + value);
        }
    }

    /**
     * Keeps each entry's prefix and puts the new value after its '='.
     */
    private boolean replace(List<String> lines, String name, String value) {
        boolean found = false;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (name.equalsIgnoreCase(nameOf(line))) {
                lines.set(i, line.substring(0, line.indexOf('=')).trim() + "=" + value);
                found = true;
            }
        }
        return found;
    }

    private void remove(List<String> lines, String name) {
        for (Iterator<String> it = lines.iterator(); it.hasNext(); ) {
            if (name.equalsIgnoreCase(nameOf(it.next()))) {
                it.remove();
            }
        }
    }

    /**
     * @return the parameter name of an entry line, without its instance prefix; null for comments,
     * blank lines and entries of another instance
     */
    private String nameOf(String line) {
        String trimmed = line.trim();
        int eq = trimmed.indexOf('=');
        if (trimmed.startsWith("#") || eq <= 0) {
            return null;
        }
        String name = trimmed.substring(0, eq).trim();
        int dot = name.indexOf('.');
        if (dot >= 0) {
            String prefix = name.substring(0, dot);
            if (instanceName != null && !prefix.equals("*") && !prefix.equalsIgnoreCase(instanceName)) {
                return null;
            }
            name = name.substring(dot + 1);
        }
        return name;
    }

    /**
     * @return the non-comment, non-blank lines of a change list; none for null or N/A
     */
    private static List<String> entriesOf(String changeList) throws IOException {
        List<String> entries = new ArrayList<>();
        if (changeList == null || changeList.equals("N/A")) {
            return entries;
        }
        for (String line : Files.readAllLines(new File(changeList).toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                entries.add(line.trim());
            }
        }
        return entries;
    }

    private List<String> read() throws IOException {
        return new ArrayList<>(Files.readAllLines(pfile.toPath(), StandardCharsets.UTF_8));
    }

    /**
     * Writes a sibling file and moves it over the pfile, so a reader never sees half a file.
     */
    private void write(List<String> lines) throws IOException {
        File tmp = new File(pfile.getPath() + ".tmp");
        Files.write(tmp.toPath(), lines, StandardCharsets.UTF_8);
        Files.move(tmp.toPath(), pfile.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
