/*
 * Recommends replacing deprecated initialization parameters set in the pfile used during the
 * upgrade. A deprecated parameter still works in the target release but may go in a later one. The
 * table below gives each parameter with the first release in which it is deprecated; only those
 * deprecated in the target release are looked for. There is no fixup, since removing a parameter
 * that still works changes the database's behaviour.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.util.ArrayList;
import java.util.List;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "upgdev5", fixable = false, lastModified = "12/16/26")
public class parameter_deprecated extends Check {

    /** Parameter name and the first target release in which it is deprecated. */
    private static final String[][] DEPRECATED = {
            {"sql_trace", "10.2"},
            {"background_dump_dest", "11.1"},
            {"user_dump_dest", "11.1"},
            {"remote_os_authent", "11.1"},
            {"active_instance_count", "11.2"},
            {"sec_case_sensitive_logon", "12.1"},
            {"parallel_adaptive_multi_user", "12.2"},
            {"asm_preferred_read_failure_groups", "12.2"},
            {"exclude_seed_cdb_view", "19"},
    };

    public parameter_deprecated(ChecksEngine engine) {
        super(engine);
        PDBCompatible = false;
        fixable = false;
        minIncVersion = "NONE";
        maxExcVersion = "NONE";
        stage = Stage.PRECHECKS;
        severity = Severity.RECOMMEND;
    }

    @Override
    public Action checkCode(String oh, String conName) throws Exception {
        // A failure gives one field naming the parameters, e.g. 'user_dump_dest sql_trace'.
        String target = engine.val("C_ORACLE_HIGH_VERSIONFULL");
        List<String> found = new ArrayList<String>();
        for (String[] p : DEPRECATED) {
            if (Utilities.cmpVersions(target, p[1], Utilities.occurs(p[1], '.')) >= 0
                    && engine.getParamFromPFile(p[0], PFileScope.DURING_UPGRADE) != null) {
                found.add(p[0]);
            }
        }
        if (found.isEmpty()) {
            return Action.newJavaResult("SUCCESS");
        }
        return Action.newJavaResult(String.join(" ", found) + "#");
    }
}
