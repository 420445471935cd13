/*
 * Warns when COMPATIBLE is not set explicitly. The upgraded database would then take the target
 * release's default, which raises the compatibility level and makes a downgrade impossible. The fix
 * writes the current value into the pfiles used during and after the upgrade; once it is there the
 * check passes without a query.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;
import java.util.List;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.io.PFileOperation;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "upgdev_b", fixable = true, lastModified = "03/12/19")
public class compatible_not_set extends Check {

    private static final String QUERY =
            "SELECT isdefault || '#' || value FROM v$parameter WHERE name = 'compatible';";

    public compatible_not_set(ChecksEngine engine) {
        super(engine);
        PDBCompatible = false;
        fixable = true;
        minIncVersion = "NONE";
        maxExcVersion = "NONE";
        stage = Stage.PRECHECKS;
        severity = Severity.WARNING;
    }

    /**
     * Result is the current (default) value when COMPATIBLE is defaulted, else SUCCESS.
     */
    @Override
    public Action checkCode(String oh, String conName) throws Exception {
        if (engine.getParamFromPFile("compatible", PFileScope.DURING_UPGRADE) != null)
            return Action.newJavaResult("SUCCESS");
        String[] row = currentSetting(conName);
        if (row != null && row[0].equalsIgnoreCase("TRUE"))
            return Action.newJavaResult(row[1]);
        return Action.newJavaResult("SUCCESS");
    }

    @Override
    public Action fixUpCode(String oh, String conName, boolean run) throws Exception {
        if (run) {
            String[] row = currentSetting(conName);
            if (row != null) {
                String value = "'" + row[1] + "'";
                engine.fixUpPfile("compatible", value, PFileOperation.UPDATE_OR_ADD, PFileScope.DURING_UPGRADE);
                engine.fixUpPfile("compatible", value, PFileOperation.UPDATE_OR_ADD, PFileScope.AFTER_UPGRADE);
            }
        }
        return Action.newJavaFix();
    }

    /**
     * isdefault and value of COMPATIBLE, or null when the query returns no row.
     */
    private String[] currentSetting(String conName) throws SQLException {
        List<String> rows = sql.quickSQL(conName, QUERY);
        if (rows.isEmpty() || rows.get(0).indexOf('#') < 0)
            return null;
        return rows.get(0).split("#", 2);
    }
}
