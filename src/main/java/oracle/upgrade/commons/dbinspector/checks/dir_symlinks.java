/*
 * Warns about directory objects whose path runs through a symbolic link. From release 18 on, file
 * access through directory objects (UTL_FILE, BFILE, external tables) no longer follows symbolic
 * links. The paths are read from DBA_DIRECTORIES and looked at on this host, component by component.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "upgdev4", fixable = false, lastModified = "03/12/19")
public class dir_symlinks extends Check {

    public dir_symlinks(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        fixable = false;
        minIncVersion = "NONE";
        maxExcVersion = "NONE";
        introducedInRelease = "18";
        stage = Stage.PRECHECKS;
        severity = Severity.WARNING;
    }

    /**
     * Result is 'NAME (path)' entries joined by commas, or SUCCESS.
     */
    @Override
    public Action checkCode(String oh, String conName) throws SQLException {
        List<String> rows = sql.quickSQL(conName,
                "SELECT directory_name || '@' || directory_path FROM sys.dba_directories ORDER BY directory_name;");
        List<String> found = new ArrayList<String>();
        for (String row : rows) {
            int at = row.indexOf('@');
            if (at < 0)
                continue;
            String path = row.substring(at + 1);
            if (hasSymlink(path))
                found.add(row.substring(0, at) + " (" + path + ")");
        }
        if (found.isEmpty())
            return Action.newJavaResult("SUCCESS");
        return Action.newJavaResult(String.join(", ", found));
    }

    /**
     * True when the path itself or one of its parent directories is a symbolic link. Components
     * that do not exist are not links; a path this host cannot express is not checked.
     */
    static boolean hasSymlink(String dirPath) {
        Path path;
        try {
            path = Paths.get(dirPath.trim()).toAbsolutePath().normalize();
        } catch (InvalidPathException e) {
            return false;
        }
        for (Path p = path; p != null; p = p.getParent()) {
            if (Files.isSymbolicLink(p))
                return true;
        }
        return false;
    }
}
