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
class Part1ChecksRulesTest {

    @TempDir
    Path tmp;

    @Test
    void compatibleMinimumFollowsTargetAndComparesNumerically() {
        assertEquals("11.2.0", compatible_parameter.minCompatible("19.3.0.0.0"));
        assertEquals("12.2.0", compatible_parameter.minCompatible("21.0.0.0.0"));
        assertEquals("19.0.0", compatible_parameter.minCompatible("23"));
        assertTrue(compatible_parameter.isBelow("10.2.0.5", "11.2.0"));
        assertFalse(compatible_parameter.isBelow("11.2.0.4.0", "11.2.0"));
        assertTrue(compatible_parameter.isBelow("9.2.0", "11.2.0"));
    }

    @Test
    void apexVersionOfTheHomeIsParsedAndCompared() throws Exception {
        File f = tmp.resolve("apex_version.txt").toFile();
        assertNull(apex_patch.readVersion(f));
        Files.write(f.toPath(), "Application Express Version:  18.2\n".getBytes());
        assertEquals("18.2", apex_patch.readVersion(f));
        assertTrue(apex_patch.isOlder("5.1.4.00.08", "18.2"));
        assertFalse(apex_patch.isOlder("18.2.0.00.12", "18.2"));
    }

    @Test
    void symlinkAnywhereInTheDirectoryPathIsFound() throws Exception {
        Path real = Files.createDirectories(tmp.resolve("real/sub"));
        Path link = Files.createSymbolicLink(tmp.resolve("link"), tmp.resolve("real"));
        assertFalse(dir_symlinks.hasSymlink(real.toString()));
        assertTrue(dir_symlinks.hasSymlink(link.resolve("sub").toString()));
        assertTrue(dir_symlinks.hasSymlink(link.toString()));
    }
}
