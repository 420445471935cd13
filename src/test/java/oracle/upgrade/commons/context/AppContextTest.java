/*
 * Checks that lang returns the key itself when it has no text, and that {0} and {1} are filled
 * from the arguments.
 */
package oracle.upgrade.commons.context;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class AppContextTest {

    @Test
    void keyWithNoTextFallsBackToTheKey() {
        assertEquals("No text for this key", AppContext.lang.entxt("No text for this key"));
        assertEquals("Job 7 can't go on", AppContext.lang.txt("Job 7 can't go on", "x"));
        assertEquals("Job 7 of DB1", AppContext.lang.txt("Job {0} of {1}", "7", "DB1"));
    }
}
