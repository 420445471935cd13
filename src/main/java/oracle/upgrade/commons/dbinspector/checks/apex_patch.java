/*
 * Warns when the Application Express release registered in the database is older than the APEX
 * release shipped in the target home. The shipped release is read from apex/images/apex_version.txt
 * under the target home; when that file is missing there is nothing to compare and the check
 * passes.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "upgdev3", fixable = false, lastModified = "03/12/19")
public class apex_patch extends Check {

    private static final Pattern VERSION = Pattern.compile("\\d+(\\.\\d+)+");

    public apex_patch(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        fixable = false;
        minIncVersion = "NONE";
        maxExcVersion = "NONE";
        stage = Stage.PRECHECKS;
        severity = Severity.WARNING;
    }

    /**
     * Result 'registered version#target home version' when the first is older, else SUCCESS.
     */
    @Override
    public Action checkCode(String oh, String conName) throws SQLException, IOException {
        List<String> rows = sql.quickSQL(conName, "SELECT version FROM sys.dba_registry "
                + "WHERE comp_id = 'APEX' AND status NOT IN ('REMOVED', 'REMOVING');");
        if (rows.isEmpty() || rows.get(0) == null || rows.get(0).trim().isEmpty())
            return Action.newJavaResult("SUCCESS");
        String dbApex = rows.get(0).trim();
        String homeApex = readVersion(new File(uc.getTargetHome() + File.separator + "apex"
                + File.separator + "images" + File.separator + "apex_version.txt"));
        if (homeApex == null || Utilities.cmpVersions(dbApex, homeApex) >= 0)
            return Action.newJavaResult("SUCCESS");
        return Action.newJavaResult(dbApex + "#" + homeApex);
    }

    /**
     * First dotted number in the file ("Application Express Version: 18.2" gives 18.2), or null
     * when the file is absent or holds none.
     */
    static String readVersion(File versionFile) throws IOException {
        if (!versionFile.isFile())
            return null;
        Matcher m = VERSION.matcher(new String(Files.readAllBytes(versionFile.toPath()), StandardCharsets.UTF_8));
        return m.find() ? m.group() : null;
    }
}
