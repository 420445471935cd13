/*
 * Detects privilege-analysis data that the upgrade reports on, and removes it. checkCode returns a
 * PL/SQL block that prints C_ORACLE_VERSION_REPORT when a capture in DBA_PRIV_CAPTURES is enabled
 * or a matching SecureFile log table holds rows, and prints SUCCESS otherwise. fixUpCode returns a
 * block that disables and drops every capture. Both build their text with engine.assemble and wrap
 * it with Action.newPlSqlAction.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;
import java.util.List;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "upgdev1", fixable = true, lastModified = "10/10/18")
public class pa_profile extends Check {

    public pa_profile(ChecksEngine engine) {
        super(engine);

        // The check runs per PDB, starts at 12.1 with "NONE" as the upper bound, and reports as a
        // WARNING during PRECHECKS.
        PDBCompatible = true;  // True if this check runs at PDB-level, False if CDB-level
        fixable = true;
        minIncVersion = "12.1";
        maxExcVersion = "NONE";

        stage = Stage.PRECHECKS;
        severity = Severity.WARNING;

    }

    @Override
    public Action checkCode(String oh, String conName) {
        // The enabled-capture count runs in its own block whose handler swallows every error, so
        // enabled_count stays 0 when the view can't be queried. DEFINE_ARRAY with a count of 1 and
        // a lower bound of 1 makes each FETCH_ROWS take one row, and COLUMN_VALUE adds it to
        // v_tab. v_tab therefore holds entries 1..row_count, which the later loop indexes. Each
        // name is quoted with ENQUOTE_NAME before it is counted, and the first non-empty table
        // ends the scan. Any error closes the cursor and reports.
        String pa_profs = engine.assemble(
                "DECLARE",
                "  c             NUMBER;",
                "  d             NUMBER;",
                "  v_tab         DBMS_SQL.VARCHAR2_TABLE;",
                "  enabled_count NUMBER := 0;",
                "  tab_name      VARCHAR2(130);",
                "  v_count       NUMBER := 0;",
                "  row_count     NUMBER := 0;",
                "  issue_found   BOOLEAN := FALSE;",
                "  pa_view       VARCHAR2(128) := 'SYS.DBA_PRIV_CAPTURES';",
                "BEGIN",
                "  -- return success if view DBA_PRIV_CAPTURES does not exist",
                "  SELECT COUNT(*) INTO v_count ",
                "    FROM DBA_OBJECTS ",
                "    WHERE OWNER = 'SYS' AND OBJECT_NAME = 'DBA_PRIV_CAPTURES' AND OBJECT_TYPE = 'VIEW';",
                "  IF v_count = 0 THEN",
                "    dbms_output.put_line('SUCCESS');",
                "    RETURN;",
                "  END IF;",
                "  -- return success if view DBA_SECUREFILE_LOG_TABLES does not exist",
                "  SELECT COUNT(*) INTO v_count ",
                "    FROM DBA_OBJECTS ",
                "    WHERE OWNER = 'SYS' AND OBJECT_NAME = 'DBA_SECUREFILE_LOG_TABLES' AND OBJECT_TYPE = 'VIEW';",
                "  IF v_count = 0 THEN",
                "    dbms_output.put_line('SUCCESS');",
                "    RETURN;",
                "  END IF;",
                "  BEGIN",
                "    EXECUTE IMMEDIATE 'SELECT COUNT(name) FROM ' || pa_view || ' WHERE enabled=''Y''' INTO enabled_count;",
                "  EXCEPTION",
                "      WHEN OTHERS THEN NULL;",
                "  END;",
                "  c := DBMS_SQL.OPEN_CURSOR;",
                "  DBMS_SQL.PARSE(c, 'SELECT table_name",
                "                     FROM dba_securefile_log_tables",
                "                     WHERE log_name LIKE ''ORA$PA_%'' OR log_name LIKE ''ORA$PRIV_CAPTURE_%''', ",
                "                 DBMS_SQL.NATIVE);",
                "  DBMS_SQL.DEFINE_ARRAY(c, 1, v_tab, 1, 1);",
                "  /* execute SQL statement */",
                "  d := DBMS_SQL.EXECUTE(c);",
                "  /* retrieve column values to column table */",
                "  LOOP",
                "    EXIT WHEN DBMS_SQL.FETCH_ROWS(c) = 0;",
                "    row_count := row_count + 1;",
                "    DBMS_SQL.COLUMN_VALUE(c, 1, v_tab);",
                "  END LOOP;",
                "  DBMS_SQL.CLOSE_CURSOR(c);",
                "  FOR i IN 1..row_count LOOP",
                "    tab_name := DBMS_ASSERT.ENQUOTE_NAME(v_tab(i), FALSE);",
                "    EXECUTE IMMEDIATE 'SELECT COUNT(*) FROM ' || tab_name INTO v_count;",
                "    IF v_count > 0 THEN",
                "      issue_found := TRUE;",
                "      EXIT;",
                "    END IF;",
                "  END LOOP;",
                "  IF (enabled_count > 0 OR issue_found) THEN",
                "    dbms_output.put_line('C_ORACLE_VERSION_REPORT');",
                "  ELSE",
                "    dbms_output.put_line('SUCCESS');",
                "  END IF;",
                "EXCEPTION",
                "  WHEN OTHERS THEN",
                "    IF DBMS_SQL.IS_OPEN(c) THEN",
                "      DBMS_SQL.CLOSE_CURSOR(c);",
                "    END IF;",
                "    dbms_output.put_line('C_ORACLE_VERSION_REPORT');",
                "END;",
                "/");

        return Action.newPlSqlAction(pa_profs);
    }

    @Override
    public Action fixUpCode(String oh, String conName, boolean run)
            throws SQLException {

        // run only controls logging. When it is true, the capture names are read and logged first.
        // The PL/SQL returned below is the same either way.
        if (run) {
            String q;
            List<String> names;
            q = "SELECT NAME FROM DBA_PRIV_CAPTURES ORDER BY NAME;";
            names = sql.quickSQL(conName, q);
            engine.getAutoUpgLogger().info("The following "
                    + "Capture Privilege will be disabled for the upgrade "
                    + names);
        }

        // Each capture is disabled and then dropped. An error with code -47936 from either call
        // leads to another DROP_CAPTURE attempt. Any other error raises the local ERROR exception,
        // which ends the block. Captures are taken in name order.
        String fixUpCode = engine.assemble(
                "DECLARE",
                "REG_CURSOR   SYS_REFCURSOR;",
                "NAME         VARCHAR2(150);",
                "ERROR        EXCEPTION;",
                "BEGIN ",
                "  OPEN REG_CURSOR FOR",
                "     'SELECT NAME FROM DBA_PRIV_CAPTURES ORDER BY NAME';",
                "  LOOP",
                "    FETCH REG_CURSOR INTO NAME;",
                "    EXIT WHEN REG_CURSOR%NOTFOUND;",
                "    BEGIN",
                "      DBMS_PRIVILEGE_CAPTURE.DISABLE_CAPTURE(NAME);",
                "        --DBMS_PRIVILEGE_CAPTURE.GENERATE_RESULT(NAME);",
                "      DBMS_PRIVILEGE_CAPTURE.DROP_CAPTURE(NAME);",
                "      EXCEPTION",
                "        WHEN OTHERS THEN",
                "          IF sqlcode = -47936 THEN",
                "            --DBMS_PRIVILEGE_CAPTURE.GENERATE_RESULT(NAME);",
                "            DBMS_PRIVILEGE_CAPTURE.DROP_CAPTURE(NAME);",
                "          ELSE",
                "            RAISE ERROR;",
                "          END IF;",
                "        END;  ",
                "  END LOOP;",
                "  CLOSE REG_CURSOR;",
                "END;",
                "/");
        return Action.newPlSqlAction(fixUpCode);
    }
}
