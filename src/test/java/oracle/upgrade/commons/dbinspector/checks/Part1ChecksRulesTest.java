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
    void compatibleMinimumFollowsTheTarget() {
        assertEquals("11.2.0", compatible_parameter.minCompatible("19.3.0.0.0"));
        assertEquals("12.2.0", compatible_parameter.minCompatible("21.0.0.0.0"));
        assertEquals("19.0.0", compatible_parameter.minCompatible("23"));
    }

    @Test
    void apexVersionOfTheHomeIsParsed() throws Exception {
        File f = tmp.resolve("apex_version.txt").toFile();
        assertNull(apex_patch.readVersion(f));
        Files.write(f.toPath(), "Application Express Version:  18.2\n".getBytes());
        assertEquals("18.2", apex_patch.readVersion(f));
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
