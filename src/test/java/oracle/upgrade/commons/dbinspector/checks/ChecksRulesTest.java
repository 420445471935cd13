/*
 * Calls static helpers of the checks directly, with no engine. Temporary files stand in for the
 * APEX version file and the symlinked paths.
 */
package oracle.upgrade.commons.dbinspector.checks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules the checks compute in Java rather than in the database.
 */
class ChecksRulesTest {

    private static final long MB = 1024L * 1024L;

    @TempDir
    Path tmp;

    @Test
    void compatibleMinimumFollowsTheTarget() {
        // A target of 19 needs 11.2.0 and a target of 21 needs 12.2.0. A bare major of 23 gives
        // 19.0.0.
        assertEquals("11.2.0", compatible_parameter.minCompatible("19.3.0.0.0"));
        assertEquals("12.2.0", compatible_parameter.minCompatible("21.0.0.0.0"));
        assertEquals("19.0.0", compatible_parameter.minCompatible("23"));
    }

    @Test
    void apexVersionOfTheHomeIsParsed() throws Exception {
        File f = tmp.resolve("apex_version.txt").toFile();
        // The file does not exist yet, so null comes back.
        assertNull(apex_patch.readVersion(f));
        Files.write(f.toPath(), "Application Express Version:  18.2\n".getBytes());
        assertEquals("18.2", apex_patch.readVersion(f));
    }

    @Test
    void symlinkAnywhereInTheDirectoryPathIsFound() throws Exception {
        Path real = Files.createDirectories(tmp.resolve("real/sub"));
        Path link = Files.createSymbolicLink(tmp.resolve("link"), tmp.resolve("real"));
        // A path with no link in it gives false. A path that goes through the link gives true, and
        // so does the link itself.
        assertFalse(dir_symlinks.hasSymlink(real.toString()));
        assertTrue(dir_symlinks.hasSymlink(link.resolve("sub").toString()));
        assertTrue(dir_symlinks.hasSymlink(link.toString()));
    }

    /** The value a replaced parameter passes on. */
    @Test
    void replacedParameterValueIsConverted() {
        // A buffer count, plain or in the buffer pool form, becomes bytes of the block size.
        assertEquals("8192000", parameter_new_name_val.newValue("db_block_buffers", "1000", 8192));
        // In the buffer pool form, 5000 buffers times 8192 gives 40960000, and lru_latches does
        // not count.
        assertEquals("40960000",
                parameter_new_name_val.newValue("buffer_pool_keep", "'(buffers:5000, lru_latches:2)'", 8192));
        // The I/O cap maps to the IO degree limit only when it was on.
        assertEquals("IO", parameter_new_name_val.newValue("parallel_io_cap_enabled", "true", 8192));
        // With FALSE the result is null, so no replacement value is passed on.
        assertNull(parameter_new_name_val.newValue("parallel_io_cap_enabled", "FALSE", 8192));
    }

    @Test
    void pgaLimitNeedsTheLargestOf2GTwiceTheTargetAnd3MPerProcess() {
        // Here 512 MB doubled is 1024 MB and 300 processes at 3 MB is 900 MB, so the 2048 MB floor
        // wins. For 1536 MB, doubling wins at 3072 MB. For 1500 processes, the per-process rule
        // wins at 4500 MB.
        assertEquals(2048 * MB, pga_aggregate_limit.requiredLimit(512 * MB, 300));
        assertEquals(3072 * MB, pga_aggregate_limit.requiredLimit(1536 * MB, 300));
        assertEquals(4500 * MB, pga_aggregate_limit.requiredLimit(1024 * MB, 1500));
    }
}
