/*
 * Flags initialization parameters set under a former name in the pfile used during the upgrade.
 * checkCode looks each former name of RENAMED up through the engine's pfile helper and returns
 * SUCCESS when none is set, otherwise 'old -> new' entries joined by ', '. The fixup writes each
 * value under its current name (unless that name is already set, which then wins) and deletes the
 * former name, in the pfiles used during and after the upgrade.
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

@CheckInfo(contact = "upgdev3", fixable = true, lastModified = "12/16/25")
public class parameter_rename extends Check {

    /**
     * Pairs of former name and current name of parameters whose meaning and value did not change.
     */
    private static final String[][] RENAMED = {
            {"mts_servers", "shared_servers"},
            {"mts_max_servers", "max_shared_servers"},
            {"mts_dispatchers", "dispatchers"},
            {"mts_max_dispatchers", "max_dispatchers"},
            {"mts_circuits", "circuits"},
            {"mts_sessions", "shared_server_sessions"},
            {"parallel_server", "cluster_database"},
            {"parallel_server_instances", "cluster_database_instances"},
            {"snapshot_refresh_processes", "job_queue_processes"}};

    public parameter_rename(ChecksEngine engine) {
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
        List<String> found = new ArrayList<>();
        for (String[] pair : RENAMED) {
            if (engine.getParamFromPFile(pair[0], PFileScope.DURING_UPGRADE) != null) {
                found.add(pair[0] + " -> " + pair[1]);
            }
        }
        return Action.newJavaResult(found.isEmpty() ? "SUCCESS" : String.join(", ", found));
    }

    @Override
    public Action fixUpCode(String oh, String conName, boolean run) throws Exception {
        if (run) {
            for (PFileScope scope : new PFileScope[] {PFileScope.DURING_UPGRADE, PFileScope.AFTER_UPGRADE}) {
                for (String[] pair : RENAMED) {
                    // Each scope is read on its own, so a value is carried within the same pfile.
                    String value = engine.getParamFromPFile(pair[0], scope);
                    if (value == null) {
                        continue;
                    }
                    if (engine.getParamFromPFile(pair[1], scope) == null) {
                        engine.fixUpPfile(pair[1], value, PFileOperation.UPDATE_OR_ADD, scope);
                    }
                    engine.fixUpPfile(pair[0], null, PFileOperation.DELETE, scope);
                }
            }
        }
        return Action.newJavaFix();
    }
}
