/*
 * Informs that the database runs in ARCHIVELOG mode, so all the redo the upgrade generates is
 * archived. The log mode comes from the engine; no SQL is issued here.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "upgdev4", fixable = false, lastModified = "03/12/19")
public class archive_mode_on extends Check {

    public archive_mode_on(ChecksEngine engine) {
        super(engine);
        PDBCompatible = false;
        fixable = false;
        minIncVersion = "NONE";
        maxExcVersion = "NONE";
        stage = Stage.PRECHECKS;
        severity = Severity.INFO;
    }

    @Override
    public Action checkCode(String oh, String conName) throws Exception {
        if (engine.db_log_mode().equalsIgnoreCase("ARCHIVELOG"))
            return Action.newJavaResult("FAILURE");
        return Action.newJavaResult("SUCCESS");
    }
}
