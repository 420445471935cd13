/*
 * Lists the shared restore queue as a table of job id and task state, ordered by job id, followed
 * by the total number of entries; an empty queue prints only a notice.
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

public final class Lsr extends Cmd {
    @Override
    protected void execute() {
        if (AutoUpgMain.restoreQueue.size() == 0) {
            System.out.println(AppContext.lang.entxt("RQ_NOTHING"));
            return;
        }
        final var tableBuilder = new TableBuilder<RestoreObj>();
        tableBuilder.addColumn(AppContext.lang.txt("TB_JOBID"), RestoreObj::getJobId);
        tableBuilder.addColumn(AppContext.lang.txt("TB_STATUS"), RestoreObj::getStatus);
        final List<RestoreObj> objList = new ArrayList<>();
        for (final Map.Entry<Integer, TaskState> e : AutoUpgMain.restoreQueue.entrySet()) {
            // Each map entry becomes a RestoreObj holding the job id and the state's enum name,
            // such as IN_PROGRESS.
            objList.add(new RestoreObj(e.getKey(), e.getValue().name()));
        }
        // The queue's map gives no order that is relied on, so the rows are sorted by job id, for
        // example 101, 102, 105.
        objList.sort(Comparator.comparing(RestoreObj::getJobId));
        System.out.println(tableBuilder.createString(objList) + System.lineSeparator()
                + AppContext.lang.entxt("RQ_TOTAL", objList.size()));
    }
}
