/*
 * Builds a TableBuilder over Job whose columns read values through getter references, renders rows
 * with createString and checks the text layout. Every line has the same width, and each column is
 * padded to the wider of its header and its longest value. Ids are right-aligned, text is
 * left-aligned, and null or empty values show as blanks. Each call renders only the rows it is
 * given.
 */
package oracle.upgrade.autoupgrade.utils.ux;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * The jobs table with the columns the lsj command gives it.
 */
class TableBuilderTest {

    private static TableBuilder<Job> lsjTable() {
        TableBuilder<Job> table = new TableBuilder<>();
        // Columns appear left to right in the order they are added.
        table.addColumn("Job#", Job::getJobId);
        table.addColumn("DB_NAME", Job::getDbname);
        table.addColumn("STAGE", Job::getStageName);
        table.addColumn("END_TIME", Job::getFormattedEndTime);
        table.addColumn("MESSAGE", Job::getMessage);
        return table;
    }

    @Test
    void columnsAreAlignedUnderTheirHeaders() {
        Job job = new Job(100, "a_long_database_name");
        job.setStage(Stage.PRECHECKS);
        job.setMessage(null);
        String[] lines = lsjTable().createString(List.of(job, new Job(7, "db"))).split(System.lineSeparator());

        // With two rows the table has 6 lines, and the rows sit at indexes 3 and 4.
        assertEquals(6, lines.length);
        // DB_NAME is 20 wide, the length of a_long_database_name. STAGE is 9 wide for PRECHECKS.
        // END_TIME and MESSAGE keep their header widths because their values are empty.
        assertEquals("|Job#|DB_NAME             |STAGE    |END_TIME|MESSAGE|", lines[1]);
        assertEquals("| 100|a_long_database_name|PRECHECKS|        |       |", lines[3]);
        assertEquals("|   7|db                  |SETUP    |        |       |", lines[4]);
        for (String line : lines) {
            assertEquals(lines[0].length(), line.length());
        }
    }

    @Test
    void eachCallShowsOnlyTheRowsGiven() {
        TableBuilder<Job> table = lsjTable();
        // The first result is discarded, because the test only checks that its rows do not carry
        // into the next call.
        table.createString(List.of(new Job(1, "first")));
        String again = table.createString(List.of(new Job(2, "second")));
        assertTrue(again.contains("second"));
        assertTrue(!again.contains("first"));
        // An empty list still renders 3 lines.
        assertEquals(3, table.createString(List.of()).split(System.lineSeparator()).length);
    }
}
