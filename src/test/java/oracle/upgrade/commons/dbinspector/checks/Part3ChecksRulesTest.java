package oracle.upgrade.commons.dbinspector.checks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The rules the checks of part 3 compute in Java rather than in the database.
 */
class Part3ChecksRulesTest {

    private static final long MB = 1024L * 1024L;

    @Test
    void pgaLimitNeedsTheLargestOf2GTwiceTheTargetAnd3MPerProcess() {
        assertEquals(2048 * MB, pga_aggregate_limit.requiredLimit(512 * MB, 300));
        assertEquals(3072 * MB, pga_aggregate_limit.requiredLimit(1536 * MB, 300));
        assertEquals(4500 * MB, pga_aggregate_limit.requiredLimit(1024 * MB, 1500));
    }
}
