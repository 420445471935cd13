/*
 * Lists the shared abort queue as a two-column table of job id and task state, sorted by job id,
 * followed by a total count; an empty queue prints a single notice instead.
 */
package oracle.upgrade.autoupgrade.console.cmds;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.utils.ux.TableBuilder;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.pojos.RestoreObj;
import oracle.upgrade.commons.pojos.TaskState;

public final class Lsa extends Cmd {

    @Override
    protected void execute() {
        if (AutoUpgMain.abortQueue.size() == 0) {
            System.out.println(AppContext.lang.entxt("AQ_NOTHING"));
            return;
        }
        final var tableBuilder = new TableBuilder<RestoreObj>();
        tableBuilder.addColumn(AppContext.lang.txt("TB_JOBID"), RestoreObj::getJobId);
        tableBuilder.addColumn(AppContext.lang.txt("TB_STATUS"), RestoreObj::getStatus);
        final List<RestoreObj> objList = new ArrayList<>();
        for (final Map.Entry<Integer, TaskState> e : AutoUpgMain.abortQueue.entrySet()) {
            // Each entry is copied into a RestoreObj, reused here for aborts, that holds the
            // state's enum name such as QUEUED.
            objList.add(new RestoreObj(e.getKey(), e.getValue().name()));
        }
        // Sorting by job id gives a fixed order whatever order the queue's map iterates in.
        objList.sort(Comparator.comparing(RestoreObj::getJobId));
        System.out.println(tableBuilder.createString(objList) + System.lineSeparator()
                + AppContext.lang.entxt("RQ_TOTAL", objList.size()));
    }
}
