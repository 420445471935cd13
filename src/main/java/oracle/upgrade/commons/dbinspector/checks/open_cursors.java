/*
 * Warns when OPEN_CURSORS is below what the upgrade needs; the upgrade scripts keep many cursors
 * open per session. checkCode reads the value from the pfile used during the upgrade, or, when the
 * parameter is not there, from V$PARAMETER of the source. fixUpCode writes the minimum into the
 * pfiles used during and after the upgrade, and checkCode then finds it there and passes.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.io.PFileOperation;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "upgdev5", fixable = true, lastModified = "12/16/26")
public class open_cursors extends Check {

    /** The least OPEN_CURSORS value the upgrade runs with. */
    private static final long MIN_OPEN_CURSORS = 150;

    public open_cursors(ChecksEngine engine) {
        super(engine);
        // The pfiles belong to the instance, so the check runs at CDB level.
        PDBCompatible = false;
        fixable = true;
        minIncVersion = "NONE";
        maxExcVersion = "NONE";
        stage = Stage.PRECHECKS;
        severity = Severity.WARNING;
    }

    @Override
    public Action checkCode(String oh, String conName) throws Exception {
        String value = engine.getParamFromPFile("open_cursors", PFileScope.DURING_UPGRADE);
        if (value == null) {
            value = sql.quickSQL(conName, "SELECT value FROM v$parameter WHERE name = 'open_cursors';").get(0);
        }
        // The pfile keeps quotes as written; they are dropped before the number is read. A failure
        // gives 'current#minimum', e.g. '50#150'.
        long current = Long.parseLong(value.replace("'", "").replace("\"", "").trim());
        if (current >= MIN_OPEN_CURSORS) {
            return Action.newJavaResult("SUCCESS");
        }
        return Action.newJavaResult(current + "#" + MIN_OPEN_CURSORS);
    }

    @Override
    public Action fixUpCode(String oh, String conName, boolean run) throws Exception {
        if (run) {
            String value = String.valueOf(MIN_OPEN_CURSORS);
            engine.fixUpPfile("open_cursors", value, PFileOperation.UPDATE_OR_ADD, PFileScope.DURING_UPGRADE);
            engine.fixUpPfile("open_cursors", value, PFileOperation.UPDATE_OR_ADD, PFileScope.AFTER_UPGRADE);
        }
        return Action.newJavaFix();
    }
}
