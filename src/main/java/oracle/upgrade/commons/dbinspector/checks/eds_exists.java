/*
 * Warns about tables with logical standby Extended Datatype Support (DBA_LOGSTDBY_EDS_TABLES). The
 * shadow tables and triggers EDS adds must be removed before the upgrade and added again after it.
 * Releases without the view pass.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "upgdev3", fixable = false, lastModified = "03/12/19")
public class eds_exists extends Check {

    /**
     * Both version bounds are NONE, so the check is not limited to a range of source releases;
     * without a fixup it only reports what it finds.
     */
    public eds_exists(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        fixable = false;
        minIncVersion = "NONE";
        maxExcVersion = "NONE";
        stage = Stage.PRECHECKS;
        severity = Severity.WARNING;
    }

    /**
     * Prints the 'OWNER.TABLE' names joined by commas, or SUCCESS.
     */
    @Override
    public Action checkCode(String oh, String conName) {
        // The view is queried through dynamic SQL in a ref cursor so that the block still compiles
        // where the view does not exist; ORA-00942 is then raised at OPEN and the handler below
        // turns it into SUCCESS, while any other error is raised again. Both appends cut the list
        // at 3900 characters, which keeps it inside the 4000-character variable. A long list is
        // truncated instead of failing, and tab's 300 characters hold an owner, a dot and a table
        // name.
        String checkCode = engine.assemble(
                "DECLARE",
                "  c_eds SYS_REFCURSOR;",
                "  tab   VARCHAR2(300);",
                "  tabs  VARCHAR2(4000);",
                "BEGIN",
                "  OPEN c_eds FOR 'SELECT owner || ''.'' || table_name FROM sys.dba_logstdby_eds_tables ORDER BY 1';",
                "  LOOP",
                "    FETCH c_eds INTO tab;",
                "    EXIT WHEN c_eds%NOTFOUND;",
                "    IF tabs IS NOT NULL THEN",
                "      tabs := SUBSTR(tabs || ', ', 1, 3900);",
                "    END IF;",
                "    tabs := SUBSTR(tabs || tab, 1, 3900);",
                "  END LOOP;",
                "  CLOSE c_eds;",
                "  IF tabs IS NULL THEN",
                "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "  ELSE",
                "    DBMS_OUTPUT.PUT_LINE(tabs);",
                "  END IF;",
                "EXCEPTION",
                "  WHEN OTHERS THEN",
                "    IF SQLCODE = -942 THEN",
                "      DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "    ELSE",
                "      RAISE;",
                "    END IF;",
                "END;",
                "/");
        return Action.newPlSqlAction(checkCode);
    }
}
