/*
 * Feeds short texts to CheckForErrors.checkBuf and a missing path to checkFile, comparing the
 * result with the checker's own SUCCESS, ERROR, COM_ERROR and FATAL_ERROR fields. Which code a
 * line gives depends on its error prefix, with or without a "SQL> " prompt in front, and a line
 * the checker treats as a stop ends the scan so later lines no longer count.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.upgrade.commons.logger.UpgLoggerBuilder;

/**
 * The lines carry no colon, so no oerr lookup is run for them.
 */
class CheckForErrorsTest {

    /**
     * Lines are joined with the platform separator.
     */
    private static final String NL = System.lineSeparator();

    @TempDir
    Path logs;

    private CheckForErrors checker;

    @BeforeEach
    void setUp() {
        // A fresh checker per test, logging to test.log in the temporary directory.
        checker = new CheckForErrors(logs.toString(), "SID", new UpgLoggerBuilder(logs.toString())
                .newAppender("test.log").create(), "DB1", null, "TEST");
    }

    @Test
    void outputWithoutErrorPrefixIsSuccess() {
        // Neither line starts with an error code, so the result is SUCCESS.
        assertEquals(checker.SUCCESS, checker.checkBuf("Session altered." + NL + "PL/SQL procedure done"));
    }

    @Test
    void errorLineIsErrorAndTheHighestCodeIsKept() {
        // One error line followed by a normal line gives ERROR.
        assertEquals(checker.ERROR, checker.checkBuf("ORA-00942 table missing" + NL + "Session altered."));
    }

    @Test
    void stopErrorEndsTheScan() {
        // The fatal line after the stop line is never read.
        assertEquals(checker.COM_ERROR, checker.checkBuf("ORA-00942" + NL + "ORA-01034" + NL + "ORA-00600"));
        // The code is recognized after a "SQL> " prompt as well.
        assertEquals(checker.COM_ERROR, checker.checkBuf("SQL> ORA-01034" + NL + "ORA-00600"));
    }

    @Test
    void internalErrorIsFatal() {
        // The SP2 line before the fatal one does not lower the result.
        assertEquals(checker.FATAL_ERROR, checker.checkBuf("SP2-0310" + NL + "ORA-00600 internal"));
        assertEquals(checker.FATAL_ERROR, checker.checkBuf("SQL> ORA-07445 exception"));
    }

    @Test
    void ignoredErrorIsSuccess() {
        // This code gives SUCCESS both bare and after a prompt.
        assertEquals(checker.SUCCESS, checker.checkBuf("ORA-32004 obsolete parameter"));
        assertEquals(checker.SUCCESS, checker.checkBuf("SQL> ORA-32004 obsolete parameter"));
    }

    @Test
    void missingFileIsError() {
        // A file that does not exist yields ERROR rather than an exception.
        assertEquals(checker.ERROR, checker.checkFile(logs.resolve("none.txt").toString()));
    }
}
