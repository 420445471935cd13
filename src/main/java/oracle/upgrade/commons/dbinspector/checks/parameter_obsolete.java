/*
 * Warns about obsolete initialization parameters in the pfile used during the upgrade. An obsolete
 * parameter is no longer known to the target release, which warns at every startup. The table
 * below gives each parameter with the first release in which it is obsolete; only those obsolete
 * in the target release are looked for. fixUpCode deletes them from the pfiles used during and
 * after the upgrade, so checkCode passes on its next run.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.util.ArrayList;
import java.util.List;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.io.PFileOperation;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "upgdev5", fixable = true, lastModified = "12/16/26")
public class parameter_obsolete extends Check {

    /** Parameter name and the first target release in which it is obsolete. */
    private static final String[][] OBSOLETE = {
            {"log_archive_start", "10.1"},
            {"max_enabled_roles", "10.1"},
            {"plsql_native_library_dir", "11.1"},
            {"plsql_native_library_subdir_count", "11.1"},
            {"standby_archive_dest", "12.1"},
            {"utl_file_dir", "18"},
    };

    public parameter_obsolete(ChecksEngine engine) {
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
        // A failure gives one field naming the parameters, e.g. 'utl_file_dir standby_archive_dest'.
        List<String> found = obsoleteInPfile();
        if (found.isEmpty()) {
            return Action.newJavaResult("SUCCESS");
        }
        return Action.newJavaResult(String.join(" ", found) + "#");
    }

    @Override
    public Action fixUpCode(String oh, String conName, boolean run) throws Exception {
        if (run) {
            for (String parameter : obsoleteInPfile()) {
                engine.fixUpPfile(parameter, null, PFileOperation.DELETE, PFileScope.DURING_UPGRADE);
                engine.fixUpPfile(parameter, null, PFileOperation.DELETE, PFileScope.AFTER_UPGRADE);
            }
        }
        return Action.newJavaFix();
    }

    /** The table's parameters obsolete in the target release and set in the during-upgrade pfile. */
    private List<String> obsoleteInPfile() throws Exception {
        String target = engine.val("C_ORACLE_HIGH_VERSIONFULL");
        List<String> found = new ArrayList<String>();
        for (String[] p : OBSOLETE) {
            if (Utilities.cmpVersions(target, p[1], Utilities.occurs(p[1], '.')) >= 0
                    && engine.getParamFromPFile(p[0], PFileScope.DURING_UPGRADE) != null) {
                found.add(p[0]);
            }
        }
        return found;
    }
}
