/*
 * Flags a PGA_AGGREGATE_LIMIT set below what the database needs: the larger of 2 GB, twice
 * PGA_AGGREGATE_TARGET and 3 MB per process (the value the database uses when the parameter is
 * not set). A lower limit makes the upgraded instance fail to start or end sessions that go over
 * it. checkCode reads the limit from the pfile used during the upgrade, or else the value set in
 * the instance (V$PARAMETER, not default), and the target and processes from V$PARAMETER; it
 * returns SUCCESS when the limit is not set, is 0 (no limit) or is high enough, otherwise
 * '<limit>M#<required>M'. The fixup writes the required value into the pfiles used during and
 * after the upgrade.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.io.PFileOperation;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "upgdev3", fixable = true, lastModified = "12/16/25")
public class pga_aggregate_limit extends Check {

    private static final long MB = 1024L * 1024L;

    public pga_aggregate_limit(ChecksEngine engine) {
        super(engine);
        PDBCompatible = false;
        fixable = true;
        minIncVersion = "12.1";
        maxExcVersion = "NONE";
        stage = Stage.PRECHECKS;
        severity = Severity.WARNING;
    }

    /**
     * The lowest limit that is enough, in bytes: the larger of 2 GB, twice the target and 3 MB per
     * process.
     */
    static long requiredLimit(long pgaTarget, long processes) {
        return Math.max(2048L * MB, Math.max(2L * pgaTarget, 3L * MB * processes));
    }

    @Override
    public Action checkCode(String oh, String conName) throws Exception {
        long limit = currentLimit(conName);
        long required = requiredLimit(conName);
        if (limit <= 0 || limit >= required) {
            return Action.newJavaResult("SUCCESS");
        }
        return Action.newJavaResult(limit / MB + "M#" + toMB(required) + "M");
    }

    @Override
    public Action fixUpCode(String oh, String conName, boolean run) throws Exception {
        if (run) {
            String value = toMB(requiredLimit(conName)) + "M";
            engine.fixUpPfile("pga_aggregate_limit", value, PFileOperation.UPDATE_OR_ADD, PFileScope.DURING_UPGRADE);
            engine.fixUpPfile("pga_aggregate_limit", value, PFileOperation.UPDATE_OR_ADD, PFileScope.AFTER_UPGRADE);
        }
        return Action.newJavaFix();
    }

    /**
     * The limit in bytes; -1 when it is set neither in the pfile nor explicitly in the instance.
     */
    private long currentLimit(String conName) throws SQLException, IOException {
        String pfileValue = engine.getParamFromPFile("pga_aggregate_limit", PFileScope.DURING_UPGRADE);
        if (pfileValue != null) {
            String value = pfileValue.replace("'", "").replace("\"", "").trim();
            return value.matches("\\d+") ? Long.parseLong(value) : engine.convertToBytes(value);
        }
        List<String> rows = sql.quickSQL(conName,
                "SELECT value FROM sys.v$parameter WHERE name = 'pga_aggregate_limit' AND isdefault = 'FALSE';");
        return rows.isEmpty() ? -1 : Long.parseLong(rows.get(0).trim());
    }

    private long requiredLimit(String conName) throws SQLException {
        List<String> rows = sql.quickSQL(conName,
                "SELECT NVL(MAX(DECODE(name, 'pga_aggregate_target', value)), '0') || '@' ||"
                        + " NVL(MAX(DECODE(name, 'processes', value)), '0')"
                        + " FROM sys.v$parameter WHERE name IN ('pga_aggregate_target', 'processes');");
        String[] values = rows.get(0).trim().split("@");
        return requiredLimit(Long.parseLong(values[0]), Long.parseLong(values[1]));
    }

    private static long toMB(long bytes) {
        return (bytes + MB - 1) / MB;
    }
}
