/*
 * cmpVersions compares dot-separated versions component by component as numbers, returns -1, 0 or
 * 1, and pads the shorter one with zeros. Another form first cuts both versions to a given number
 * of dots. convert_version_to_n_dots pads or truncates a version to n dots, and a null version
 * becomes zeros.
 */
package oracle.upgrade.commons.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class UtilitiesTest {

    @Test
    void shorterVersionIsPaddedWithZeros() {
        assertEquals(1, Utilities.cmpVersions("19.3", "19"));
        assertEquals(0, Utilities.cmpVersions("19.0", "19"));
        // 19 is padded to 19.0.0 and is then lower at the third component.
        assertEquals(-1, Utilities.cmpVersions("19", "19.0.1"));
    }

    @Test
    void firstDifferingComponentDecides() {
        assertEquals(-1, Utilities.cmpVersions("18.9.9", "19.0.0"));
        assertEquals(1, Utilities.cmpVersions("19.3.0", "19.2.9"));
        // Components compare as numbers, not text, so 10 beats 9.
        assertEquals(1, Utilities.cmpVersions("19.10", "19.9"));
        assertEquals(-1, Utilities.cmpVersions("9.2", "12.2"));
    }

    @Test
    void nullVersionIsRejected() {
        assertThrows(IllegalArgumentException.class, () -> Utilities.cmpVersions(null, "19"));
    }

    @Test
    void versionIsPaddedOrTruncatedToTheGivenDots() {
        assertEquals("19.3.0.0", Utilities.convert_version_to_n_dots("19.3", 3));
        assertEquals("19.3.0", Utilities.convert_version_to_n_dots("19.3.0.0.1", 2));
        assertEquals("0.0.0", Utilities.convert_version_to_n_dots(null, 2));
    }

    @Test
    void versionsAreComparedAtTheGivenDots() {
        assertEquals(0, Utilities.cmpVersions("19.3.0.0.1", "19.3", 2));
        assertEquals(1, Utilities.cmpVersions("19.3.0.1", "19.3", 3));
    }
}
