/*
 * Informs that the Automatic Workload Repository holds data of other databases (DBIDs that are
 * neither the database's nor, in a container, the container's own), usually loaded with awrload.
 * The upgrade only upgrades the local AWR data.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "upgdev2", fixable = false, lastModified = "03/12/19")
public class awr_dbids_present extends Check {

    public awr_dbids_present(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        fixable = false;
        minIncVersion = "NONE";
        maxExcVersion = "NONE";
        stage = Stage.PRECHECKS;
        severity = Severity.INFO;
    }

    /**
     * Prints the foreign DBIDs joined by commas, or SUCCESS. CON_DBID is read dynamically because
     * releases before 12.1 do not know it; there the database DBID is used for both.
     */
    @Override
    public Action checkCode(String oh, String conName) {
        String checkCode = engine.assemble(
                "DECLARE",
                "  db_dbid  NUMBER;",
                "  con_dbid NUMBER;",
                "  dbids    VARCHAR2(4000);",
                "BEGIN",
                "  SELECT dbid INTO db_dbid FROM v$database;",
                "  con_dbid := db_dbid;",
                "  BEGIN",
                "    EXECUTE IMMEDIATE 'SELECT TO_NUMBER(SYS_CONTEXT(''USERENV'', ''CON_DBID'')) FROM sys.dual'",
                "      INTO con_dbid;",
                "  EXCEPTION WHEN OTHERS THEN NULL;",
                "  END;",
                "  FOR d IN (SELECT DISTINCT dbid FROM sys.wrm$_wr_control",
                "             WHERE dbid NOT IN (db_dbid, NVL(con_dbid, db_dbid))",
                "             ORDER BY dbid) LOOP",
                "    IF dbids IS NOT NULL THEN",
                "      dbids := dbids || ', ';",
                "    END IF;",
                "    dbids := SUBSTR(dbids || d.dbid, 1, 3900);",
                "  END LOOP;",
                "  IF dbids IS NULL THEN",
                "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "  ELSE",
                "    DBMS_OUTPUT.PUT_LINE(dbids);",
                "  END IF;",
                "END;",
                "/");
        return Action.newPlSqlAction(checkCode);
    }
}
