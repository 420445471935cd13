/*
 * Reports tables of the database-maintained (ORACLE_MAINTAINED) schemas whose column data was not upgraded to the
 * latest version of its object type (DATA_UPGRADED = 'NO' in DBA_TAB_COLS). Those tables must be
 * upgraded before the database is. checkCode returns a PL/SQL block that prints SUCCESS when there
 * are none and otherwise the count and the tables. fixUpCode runs ALTER TABLE ... UPGRADE
 * INCLUDING DATA on each of them.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "upgdev5", fixable = true, lastModified = "12/16/26")
public class invalid_sys_tabledata extends Check {

    /**
     * Fills the owners collection with the database-maintained (ORACLE_MAINTAINED) schemas. Sources before 12.1 have no
     * ORACLE_MAINTAINED column; the query then fails and SYS and SYSTEM stand in for them.
     * invalid_usr_tabledata uses the same declaration with NOT MEMBER OF.
     */
    static final String[] OWNERS_DECLARE = {
            "  TYPE name_list IS TABLE OF VARCHAR2(128);",
            "  owners name_list;",
    };
    static final String[] OWNERS_FILL = {
            "  BEGIN",
            "    EXECUTE IMMEDIATE 'SELECT username FROM sys.dba_users WHERE oracle_maintained = ''Y'''",
            "      BULK COLLECT INTO owners;",
            "  EXCEPTION WHEN OTHERS THEN",
            "    owners := name_list('SYS', 'SYSTEM');",
            "  END;",
    };

    public invalid_sys_tabledata(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        fixable = true;
        minIncVersion = "NONE";
        maxExcVersion = "NONE";
        stage = Stage.PRECHECKS;
        severity = Severity.ERROR;
    }

    @Override
    public Action checkCode(String oh, String conName) {
        return Action.newPlSqlAction(listTables(engine, "MEMBER OF"));
    }

    @Override
    public Action fixUpCode(String oh, String conName, boolean run) {
        return Action.newPlSqlAction(upgradeTables(engine, "MEMBER OF"));
    }

    /**
     * The block shared with invalid_usr_tabledata; test is "MEMBER OF" or "NOT MEMBER OF". A
     * failure prints 'count#OWNER.TABLE ...'.
     */
    static String listTables(ChecksEngine engine, String test) {
        return engine.assemble(join(
                new String[] {"DECLARE"}, OWNERS_DECLARE, new String[] {
                "  tab_count NUMBER := 0;",
                "  tab_list  VARCHAR2(4000);",
                "BEGIN"}, OWNERS_FILL, new String[] {
                "  FOR t IN (SELECT DISTINCT owner, table_name FROM sys.dba_tab_cols",
                "             WHERE data_upgraded = 'NO' ORDER BY owner, table_name) LOOP",
                "    IF t.owner " + test + " owners THEN",
                "      tab_count := tab_count + 1;",
                "      IF NVL(LENGTH(tab_list), 0) < 3700 THEN",
                "        tab_list := LTRIM(tab_list||' '||t.owner||'.'||t.table_name);",
                "      END IF;",
                "    END IF;",
                "  END LOOP;",
                "  IF tab_count = 0 THEN",
                "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "  ELSE",
                "    DBMS_OUTPUT.PUT_LINE(tab_count||'#'||tab_list);",
                "  END IF;",
                "END;",
                "/"}));
    }

    /** Upgrades the data of each table that listTables reports, names quoted through DBMS_ASSERT. */
    static String upgradeTables(ChecksEngine engine, String test) {
        return engine.assemble(join(
                new String[] {"DECLARE"}, OWNERS_DECLARE, new String[] {"BEGIN"}, OWNERS_FILL, new String[] {
                "  FOR t IN (SELECT DISTINCT owner, table_name FROM sys.dba_tab_cols",
                "             WHERE data_upgraded = 'NO') LOOP",
                "    IF t.owner " + test + " owners THEN",
                "      EXECUTE IMMEDIATE 'ALTER TABLE '||DBMS_ASSERT.ENQUOTE_NAME(t.owner, FALSE)||'.'",
                "        ||DBMS_ASSERT.ENQUOTE_NAME(t.table_name, FALSE)||' UPGRADE INCLUDING DATA';",
                "    END IF;",
                "  END LOOP;",
                "END;",
                "/"}));
    }

    private static String[] join(String[]... parts) {
        return java.util.Arrays.stream(parts).flatMap(java.util.Arrays::stream).toArray(String[]::new);
    }
}
