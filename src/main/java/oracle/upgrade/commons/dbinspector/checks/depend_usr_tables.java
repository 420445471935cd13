/*
 * Warns about user tables whose columns use types of the database components (types owned by a
 * schema of DBA_REGISTRY, e.g. SYS.XMLTYPE, MDSYS.SDO_GEOMETRY) and whose data is not at the
 * latest version of those types (DBA_TAB_COLS.DATA_UPGRADED = 'NO'). The fixup upgrades the data
 * of each such table with ALTER TABLE ... UPGRADE INCLUDING DATA. FixupParser lists this check
 * among the fixups that the preupgrade run alone executes.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "upgdev1", fixable = true, lastModified = "03/12/19")
public class depend_usr_tables extends Check {

    /**
     * The tables both blocks work on; component schemas (and SYSTEM) are not user schemas. NULL
     * schemas are filtered out so that NOT IN does not turn unknown for every row.
     */
    private static final String[] USER_TABLES = {
        "    SELECT DISTINCT c.owner, c.table_name",
        "      FROM sys.dba_tab_cols c, sys.dba_tables t",
        "     WHERE c.owner = t.owner AND c.table_name = t.table_name",
        "       AND c.data_upgraded = 'NO'",
        "       AND c.data_type_owner IN (SELECT schema FROM sys.dba_registry WHERE schema IS NOT NULL)",
        "       AND c.owner NOT IN (SELECT schema FROM sys.dba_registry WHERE schema IS NOT NULL",
        "                           UNION ALL SELECT 'SYSTEM' FROM sys.dual)",
        "     ORDER BY c.owner, c.table_name"};

    public depend_usr_tables(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        fixable = true;
        minIncVersion = "NONE";
        maxExcVersion = "NONE";
        stage = Stage.PRECHECKS;
        severity = Severity.WARNING;
    }

    /**
     * Prints 'count#OWNER.TABLE, ...', or SUCCESS when no table is behind.
     */
    @Override
    public Action checkCode(String oh, String conName) {
        String checkCode = engine.assemble(
                "DECLARE",
                "  tabs  VARCHAR2(4000);",
                "  total NUMBER := 0;",
                "BEGIN",
                "  FOR t IN (",
                engine.assemble(USER_TABLES),
                "  ) LOOP",
                "    total := total + 1;",
                "    IF tabs IS NOT NULL THEN",
                "      tabs := SUBSTR(tabs || ', ', 1, 3900);",
                "    END IF;",
                "    tabs := SUBSTR(tabs || t.owner || '.' || t.table_name, 1, 3900);",
                "  END LOOP;",
                "  IF total = 0 THEN",
                "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "  ELSE",
                "    DBMS_OUTPUT.PUT_LINE(total || '#' || tabs);",
                "  END IF;",
                "END;",
                "/");
        return Action.newPlSqlAction(checkCode);
    }

    @Override
    public Action fixUpCode(String oh, String conName, boolean run) {
        String fixUpCode = engine.assemble(
                "BEGIN",
                "  FOR t IN (",
                engine.assemble(USER_TABLES),
                "  ) LOOP",
                "    EXECUTE IMMEDIATE 'ALTER TABLE ' || DBMS_ASSERT.ENQUOTE_NAME(t.owner, FALSE) || '.'",
                "      || DBMS_ASSERT.ENQUOTE_NAME(t.table_name, FALSE) || ' UPGRADE INCLUDING DATA';",
                "  END LOOP;",
                "END;",
                "/");
        return Action.newPlSqlAction(fixUpCode);
    }
}
