/*
 * Background reporter that shows the progress of a DBUpgradeInspector run on the console. run
 * waits until the inspector allows reporting, then polls its pending-task count every three
 * seconds. Whenever the count changes, it rebuilds a table of per-container results and a
 * remaining-count message through the inherited updateDetails and updateMessage. The checks flag
 * picks whether the table is built from the checks queue or the fixups queue, and whether its
 * middle column is labelled Check or FixUp.
 */
package oracle.upgrade.autoupgrade.dbchecks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.ux.TableBuilder;
import oracle.upgrade.commons.collect.Multimap;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.dbinspector.DBUpgradeInspector;
import oracle.upgrade.commons.pojos.FixupResult;
import oracle.upgrade.commons.pojos.ResultGear;

/**
 * Prints information about pending tasks of performed checks in the
 * console. This task is aware of the table ASCII rendering.
 */
class Gossip extends BackBone implements Runnable {

    private final DBUpgradeInspector dbUpgradeInspector;
    private final boolean checks;

    /**
     * One rendered row: the container, the check or fixup name, and the text shown in the Status
     * column.
     */
    private class TableRow {
        private final String conName;
        private final String name;
        private final String colVal;

        TableRow(String conName, String name, String colVal) {
            this.conName = conName;
            this.name = name;
            this.colVal = colVal;
        }

        String getName() {
            return name;
        }

        String getColVal() {
            return colVal;
        }

        String getConName() {
            return conName;
        }
    }

    /**
     * Constructor.
     *
     * @param jobId Current process' job id.
     * @param dbUpgradeInspector Multithread executor
     * @param checks If true will print the check performance if false it will print the fixup information.
     */
    Gossip(final int jobId,
           final DBUpgradeInspector dbUpgradeInspector,
           final boolean checks) {
        setJobId(jobId);
        setName("rep_checks"+"-"+jobId);
        this.dbUpgradeInspector = dbUpgradeInspector;
        this.checks = checks;
    }

    @Override
    public void run() {
        try {
            // Polls once a second until the inspector is ready. An interrupt here restores the
            // thread's interrupt flag and ends the reporter without printing anything.
            while (!dbUpgradeInspector.canReporterStart()) {
                TimeUnit.SECONDS.sleep(1);
            }
        } catch (InterruptedException e){
            Thread.currentThread().interrupt();
            return;
        }
        double totalJobs = dbUpgradeInspector.getTotalJobs();
        // Starting at -1 means a first sample of zero or more counts as a change, so the table is
        // drawn at once. The loop ends only when a sampled count is 0. totalJobs is a double, so
        // with 10 jobs and 4 pending the message receives 4 and 10.0.
        long currentCount = -1;
        try {
            long newCount;
            do {
                newCount = dbUpgradeInspector.getPendingTasks().getCount();
                if (newCount != currentCount) {
                    generateTable();
                    currentCount = newCount;
                    updateMessage(AppContext.lang.entxt("REMAINING", currentCount, totalJobs));
                }
                TimeUnit.SECONDS.sleep(3);
            } while (currentCount != 0);
            // Clears the progress message once nothing is pending.
            updateMessage("");
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
    }

    private void generateTable() {
        if (checks) {
            generateChecksTable();
        } else {
            generateFixupsTable();
        }
    }

    private void generateChecksTable() {
        Multimap<String, ResultGear> checksQueue = dbUpgradeInspector.getChecksQueue();

        TableBuilder<TableRow> table = createTable();

        List<TableRow> rows = new ArrayList<>();

        for (String conName : checksQueue.keySet()) {
            for (ResultGear gear : checksQueue.values(conName)) {
                // Checks that failed to run show RUNTIME_ERR instead of their status. When the
                // queue yields no rows, updateDetails is skipped and the last rendered table stays
                // as it was.
                if (gear.isExecutionError()) {
                    rows.add(new TableRow(
                            gear.getConName(), gear.getCheckName(), "RUNTIME_ERR"));
                    continue;
                }
                rows.add(new TableRow(
                        gear.getConName(), gear.getCheckName(), gear.getStatus()));
            }
        }
        if (rows.size() != 0)
            updateDetails(table.createString(rows));
    }

    private void generateFixupsTable() {
        Multimap<String, FixupResult> checksQueue = dbUpgradeInspector.getFixupsQueue();
        List<TableRow> rows = new ArrayList<>();
        TableBuilder<TableRow> table = createTable();

        for (String conName : checksQueue.keySet()) {
            for (FixupResult fr : checksQueue.values(conName)) {
                // Same layout as the checks table, read from the fixups queue, with RUNTIME_ERR
                // for fixups that hit a runtime error.
                if (fr.isRuntimeError()) {
                    rows.add(new TableRow(
                            fr.getConName(), fr.getCheckName(), "RUNTIME_ERR"));
                    continue;
                }
                rows.add(new TableRow(
                        fr.getConName(), fr.getCheckName(), fr.getStatus()));
            }
        }
        if (rows.size() != 0)
            updateDetails(table.createString(rows));
    }

    private TableBuilder<TableRow> createTable() {
        TableBuilder<TableRow> table = new TableBuilder<>();
        table.addColumn("Conn", TableRow::getConName);
        if (checks)
            table.addColumn("Check", TableRow::getName);
        else
            table.addColumn("FixUp", TableRow::getName);
        table.addColumn("Status", TableRow::getColVal);
        return table;
    }
}
