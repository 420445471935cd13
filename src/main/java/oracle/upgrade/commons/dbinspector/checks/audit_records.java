/*
 * Recommends purging the standard and fine-grained audit trails (SYS.AUD$, SYS.FGA_LOG$) when one
 * of them holds more than 250000 records, as the upgrade processes these tables and a large trail
 * lengthens it. Rows are counted only up to the threshold, so a huge trail is not read in full.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "klee", fixable = false, lastModified = "03/12/19")
public class audit_records extends Check {

    public audit_records(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        fixable = false;
        minIncVersion = "NONE";
        maxExcVersion = "NONE";
        stage = Stage.PRECHECKS;
        severity = Severity.RECOMMEND;
    }

    /**
     * Prints 'table list#threshold' for the trails above the threshold; a trail that cannot be
     * read counts as empty.
     */
    @Override
    public Action checkCode(String oh, String conName) {
        String checkCode = engine.assemble(
                "DECLARE",
                "  threshold CONSTANT NUMBER := 250000;",
                "  recs      NUMBER;",
                "  trails    VARCHAR2(100);",
                "  TYPE t_names IS TABLE OF VARCHAR2(30);",
                "  names     t_names := t_names('SYS.AUD$', 'SYS.FGA_LOG$');",
                "BEGIN",
                "  FOR i IN 1 .. names.COUNT LOOP",
                "    BEGIN",
                "      EXECUTE IMMEDIATE 'SELECT COUNT(*) FROM ' || names(i) || ' WHERE ROWNUM <= :1'",
                "        INTO recs USING threshold + 1;",
                "    EXCEPTION WHEN OTHERS THEN recs := 0;",
                "    END;",
                "    IF recs > threshold THEN",
                "      IF trails IS NOT NULL THEN",
                "        trails := trails || ', ';",
                "      END IF;",
                "      trails := trails || names(i);",
                "    END IF;",
                "  END LOOP;",
                "  IF trails IS NULL THEN",
                "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "  ELSE",
                "    DBMS_OUTPUT.PUT_LINE(trails || '#' || threshold);",
                "  END IF;",
                "END;",
                "/");
        return Action.newPlSqlAction(checkCode);
    }
}
