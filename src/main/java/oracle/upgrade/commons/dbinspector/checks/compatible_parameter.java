/*
 * Reports a COMPATIBLE setting below the lowest value the target release can open: 11.2.0 for
 * targets before 20, 12.2.0 for 20 and 21, 19.0.0 from 23 on. The value the upgrade will use is
 * taken from the pfile used during the upgrade when it sets one, else from the running instance.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.util.List;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "upgdev_b", fixable = false, lastModified = "03/12/19")
public class compatible_parameter extends Check {

    public compatible_parameter(ChecksEngine engine) {
        super(engine);
        PDBCompatible = false;
        fixable = false;
        minIncVersion = "NONE";
        maxExcVersion = "NONE";
        stage = Stage.PRECHECKS;
        severity = Severity.ERROR;
    }

    /**
     * Result 'current#minimum#target release' when the current value is lower, else SUCCESS.
     */
    @Override
    public Action checkCode(String oh, String conName) throws Exception {
        String current = engine.getParamFromPFile("compatible", PFileScope.DURING_UPGRADE);
        if (current != null) {
            current = current.replace("'", "").replace("\"", "").trim();
        } else {
            List<String> rows = sql.quickSQL(conName, "SELECT value FROM v$parameter WHERE name = 'compatible';");
            if (rows.isEmpty())
                return Action.newJavaResult("SUCCESS");
            current = rows.get(0).trim();
        }
        String minimum = minCompatible(engine.val("C_ORACLE_HIGH_VERSIONFULL"));
        if (Utilities.cmpVersions(current, minimum) >= 0)
            return Action.newJavaResult("SUCCESS");
        return Action.newJavaResult(current + "#" + minimum + "#" + engine.val("C_ORACLE_VERSION_REPORT"));
    }

    /**
     * Lowest COMPATIBLE the given target release accepts, from its first component.
     */
    static String minCompatible(String targetVersion) {
        int major = Integer.parseInt(targetVersion.trim().split("\\.")[0]);
        if (major >= 23)
            return "19.0.0";
        if (major >= 20)
            return "12.2.0";
        return "11.2.0";
    }
}
