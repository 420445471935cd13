/*
 * Requires the tablespaces the upgrade writes into to be ONLINE and read-write: SYSTEM, SYSAUX and
 * every tablespace holding segments of a user the database maintains itself (ORACLE_MAINTAINED =
 * 'Y'; where that column does not exist, the users SYS, SYSTEM, XDB and MDSYS). checkCode returns
 * a PL/SQL block that reads their status from DBA_TABLESPACES and prints SUCCESS when all are
 * ONLINE, otherwise 'TABLESPACE:STATUS' entries joined by ', ', e.g. 'USERS:READ ONLY'.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "upgdev3", fixable = false, lastModified = "12/16/25")
public class ts_forupg_status extends Check {

    public ts_forupg_status(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        fixable = false;
        minIncVersion = "NONE";
        maxExcVersion = "NONE";
        stage = Stage.PRECHECKS;
        severity = Severity.ERROR;
    }

    @Override
    public Action checkCode(String oh, String conName) {
        // The statement is dynamic so that ORA-00904 (no ORACLE_MAINTAINED column) can fall back
        // to the fixed list of users.
        String checkCode = engine.assemble(
                "DECLARE",
                "  ts_list  VARCHAR2(4000) := NULL;",
                "  ts_name  VARCHAR2(128);",
                "  ts_stat  VARCHAR2(30);",
                "  ts_cur   SYS_REFCURSOR;",
                "  ts_sel   VARCHAR2(1000) := 'SELECT t.tablespace_name, t.status",
                "      FROM sys.dba_tablespaces t WHERE t.status <> ''ONLINE''",
                "       AND (t.tablespace_name IN (''SYSTEM'', ''SYSAUX'')",
                "        OR t.tablespace_name IN (SELECT s.tablespace_name FROM sys.dba_segments s",
                "             WHERE s.owner IN (OWNERLIST)))",
                "     ORDER BY t.tablespace_name';",
                "BEGIN",
                "  BEGIN",
                "    OPEN ts_cur FOR REPLACE(ts_sel, 'OWNERLIST',",
                "      'SELECT username FROM sys.dba_users WHERE oracle_maintained = ''Y''');",
                "  EXCEPTION WHEN OTHERS THEN",
                "    IF sqlcode = -904 THEN",
                "      OPEN ts_cur FOR REPLACE(ts_sel, 'OWNERLIST', '''SYS'', ''SYSTEM'', ''XDB'', ''MDSYS''');",
                "    ELSE",
                "      RAISE;",
                "    END IF;",
                "  END;",
                "  LOOP",
                "    FETCH ts_cur INTO ts_name, ts_stat;",
                "    EXIT WHEN ts_cur%NOTFOUND;",
                "    IF (NVL(LENGTH(ts_list), 0) < 3800) THEN",
                "      IF (ts_list IS NOT NULL) THEN",
                "        ts_list := ts_list || ', ';",
                "      END IF;",
                "      ts_list := ts_list || ts_name || ':' || ts_stat;",
                "    END IF;",
                "  END LOOP;",
                "  CLOSE ts_cur;",
                "  IF (ts_list IS NULL) THEN",
                "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "  ELSE",
                "    DBMS_OUTPUT.PUT_LINE(ts_list);",
                "  END IF;",
                "END;",
                "/");
        return Action.newPlSqlAction(checkCode);
    }
}
