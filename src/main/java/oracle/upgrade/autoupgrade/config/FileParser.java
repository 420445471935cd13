/*
 * Reads a settings file of key=value lines (# starts a comment, a trailing backslash continues a
 * value on the next line) and keeps both its lines, for the log, and its values.
 */
package oracle.upgrade.autoupgrade.config;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;

public final class FileParser {
    private final List<String> lines;
    private final Properties properties = new Properties();

    private FileParser(final String path) throws IOException {
        this.lines = Files.readAllLines(Paths.get(path));
        this.properties.load(new StringReader(String.join(System.lineSeparator(), lines)));
    }

    /** Reads the file at path; a missing or unreadable file throws IOException. */
    public static FileParser newInstance(final String path) throws IOException {
        return new FileParser(path);
    }

    /** The lines of the file as they were read. */
    public List<String> getLines() {
        return lines;
    }

    /** The trimmed value of key, or null when the file does not set it. */
    public String getPropertyValue(final String key) {
        final String value = properties.getProperty(key);
        return value == null ? null : value.trim();
    }
}
