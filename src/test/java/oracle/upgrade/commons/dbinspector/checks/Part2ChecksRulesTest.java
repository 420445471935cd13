package oracle.upgrade.commons.dbinspector.checks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/**
 * The rule parameter_new_name_val computes in Java: the value a replaced parameter passes on.
 */
class Part2ChecksRulesTest {

    @Test
    void replacedParameterValueIsConverted() {
        // A buffer count, plain or in the buffer pool form, becomes bytes of the block size.
        assertEquals("8192000", parameter_new_name_val.newValue("db_block_buffers", "1000", 8192));
        assertEquals("40960000",
                parameter_new_name_val.newValue("buffer_pool_keep", "'(buffers:5000, lru_latches:2)'", 8192));
        // The I/O cap maps to the IO degree limit only when it was on.
        assertEquals("IO", parameter_new_name_val.newValue("parallel_io_cap_enabled", "true", 8192));
        assertNull(parameter_new_name_val.newValue("parallel_io_cap_enabled", "FALSE", 8192));
    }
}
