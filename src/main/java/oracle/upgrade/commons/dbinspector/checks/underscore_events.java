/*
 * Flags diagnostic events (the EVENT parameter) set in the pfile used during the upgrade: events
 * change the behaviour of the database and should not be active while it is upgraded. checkCode
 * reads the parameter through the engine's pfile helper and returns SUCCESS when it is absent,
 * otherwise its value. The fixup deletes it from the pfile used during the upgrade only; the pfile
 * used after the upgrade keeps it, so the user decides whether the events are still needed.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.io.PFileOperation;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "upgdev3", fixable = true, lastModified = "12/16/25")
public class underscore_events extends Check {

    public underscore_events(ChecksEngine engine) {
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
        // The pfile used during the upgrade is read, so a pfile already fixed passes.
        String events = engine.getParamFromPFile("event", PFileScope.DURING_UPGRADE);
        if (events == null) {
            return Action.newJavaResult("SUCCESS");
        }
        // A '#' inside the value would split it into several text parameters.
        return Action.newJavaResult(events.replace('#', ' '));
    }

    @Override
    public Action fixUpCode(String oh, String conName, boolean run) throws Exception {
        if (run) {
            engine.fixUpPfile("event", null, PFileOperation.DELETE, PFileScope.DURING_UPGRADE);
        }
        return Action.newJavaFix();
    }
}
