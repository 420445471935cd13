/*
 * Warns that Streams is configured: Streams is desupported, and its capture and apply
 * processes do not work after the upgrade. checkCode returns a PL/SQL block that counts the capture
 * and apply processes whose purpose is Streams (XStream and GoldenGate ones are left out; where
 * the PURPOSE column does not exist every process counts) and the propagations. It prints SUCCESS
 * when there are none, otherwise the three counts, e.g. '1#1#0'.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "upgdev3", fixable = false, lastModified = "12/16/25")
public class streams_setup extends Check {

    public streams_setup(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        fixable = false;
        minIncVersion = "NONE";
        maxExcVersion = "NONE";
        stage = Stage.PRECHECKS;
        severity = Severity.WARNING;
    }

    @Override
    public Action checkCode(String oh, String conName) {
        // Each count is dynamic so that a release without the column (ORA-00904) falls back to the
        // plain count.
        String checkCode = engine.assemble(
                "DECLARE",
                "  capture_count NUMBER := 0;",
                "  apply_count   NUMBER := 0;",
                "  prop_count    NUMBER := 0;",
                "BEGIN",
                "  BEGIN",
                "    EXECUTE IMMEDIATE 'SELECT COUNT(*) FROM sys.dba_capture",
                "                        WHERE UPPER(purpose) = ''STREAMS''' INTO capture_count;",
                "  EXCEPTION WHEN OTHERS THEN",
                "    EXECUTE IMMEDIATE 'SELECT COUNT(*) FROM sys.dba_capture' INTO capture_count;",
                "  END;",
                "  BEGIN",
                "    EXECUTE IMMEDIATE 'SELECT COUNT(*) FROM sys.dba_apply",
                "                        WHERE UPPER(purpose) = ''STREAMS''' INTO apply_count;",
                "  EXCEPTION WHEN OTHERS THEN",
                "    EXECUTE IMMEDIATE 'SELECT COUNT(*) FROM sys.dba_apply' INTO apply_count;",
                "  END;",
                "  EXECUTE IMMEDIATE 'SELECT COUNT(*) FROM sys.dba_propagation' INTO prop_count;",
                "  IF (capture_count + apply_count + prop_count = 0) THEN",
                "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "  ELSE",
                "    DBMS_OUTPUT.PUT_LINE(capture_count || '#' || apply_count || '#' || prop_count);",
                "  END IF;",
                "EXCEPTION",
                "  WHEN OTHERS THEN",
                "    IF sqlcode = -942 THEN",
                "      DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "    ELSE",
                "      RAISE;",
                "    END IF;",
                "END;",
                "/");
        return Action.newPlSqlAction(checkCode);
    }
}
