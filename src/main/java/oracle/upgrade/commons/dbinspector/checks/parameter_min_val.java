/*
 * Warns when an initialization parameter in the pfile used during the upgrade is set below the
 * least value the target release runs with. Parameters absent from the pfile, or set to 0 (a size
 * the instance then manages itself), are left alone. Values are compared in bytes through the
 * engine, so '600M' and '629145600' compare alike. fixUpCode writes the minimum into the pfiles
 * used during and after the upgrade, so checkCode passes on its next run.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.util.ArrayList;
import java.util.List;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.io.PFileOperation;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "upgdev5", fixable = true, lastModified = "12/16/26")
public class parameter_min_val extends Check {

    /** Parameter name and its least value for the target release, written as in a pfile. */
    private static final String[][] MINIMUMS = {
            {"processes", "300"},
            {"shared_pool_size", "512M"},
    };

    public parameter_min_val(ChecksEngine engine) {
        super(engine);
        PDBCompatible = false;
        fixable = true;
        minIncVersion = "NONE";
        maxExcVersion = "NONE";
        stage = Stage.PRECHECKS;
        severity = Severity.WARNING;
    }

    @Override
    public Action checkCode(String oh, String conName) throws Exception {
        // A failure gives one field, each entry 'name=value (minimum)', e.g. 'processes=150 (300)'.
        List<String> found = new ArrayList<String>();
        for (String[] p : belowMinimum()) {
            found.add(p[0] + "=" + p[2] + " (" + p[1] + ")");
        }
        if (found.isEmpty()) {
            return Action.newJavaResult("SUCCESS");
        }
        return Action.newJavaResult(String.join(", ", found) + "#");
    }

    @Override
    public Action fixUpCode(String oh, String conName, boolean run) throws Exception {
        if (run) {
            for (String[] p : belowMinimum()) {
                engine.fixUpPfile(p[0], p[1], PFileOperation.UPDATE_OR_ADD, PFileScope.DURING_UPGRADE);
                engine.fixUpPfile(p[0], p[1], PFileOperation.UPDATE_OR_ADD, PFileScope.AFTER_UPGRADE);
            }
        }
        return Action.newJavaFix();
    }

    /** Each table row set below its minimum, with the value found appended: name, min, value. */
    private List<String[]> belowMinimum() throws Exception {
        List<String[]> found = new ArrayList<String[]>();
        for (String[] p : MINIMUMS) {
            String value = engine.getParamFromPFile(p[0], PFileScope.DURING_UPGRADE);
            if (value == null) {
                continue;
            }
            value = value.replace("'", "").replace("\"", "").trim();
            long bytes = engine.convertToBytes(value);
            if (bytes > 0 && bytes < engine.convertToBytes(p[1])) {
                found.add(new String[] {p[0], p[1], value});
            }
        }
        return found;
    }
}
