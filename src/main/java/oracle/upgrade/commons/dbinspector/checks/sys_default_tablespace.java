/*
 * Requires SYSTEM as the default tablespace of the SYS and SYSTEM users, so that objects the
 * upgrade creates for them land in SYSTEM. checkCode returns a PL/SQL block that reads both users
 * from DBA_USERS and prints SUCCESS when both have SYSTEM, otherwise 'USER:TABLESPACE' entries
 * joined by ', ', e.g. 'SYS:USERS'. fixUpCode returns a block that sets the default tablespace of
 * each such user back to SYSTEM.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "upgdev3", fixable = true, lastModified = "12/16/25")
public class sys_default_tablespace extends Check {

    public sys_default_tablespace(ChecksEngine engine) {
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
        String checkCode = engine.assemble(
                "DECLARE",
                "  bad_users VARCHAR2(1000) := NULL;",
                "BEGIN",
                "  FOR u IN (SELECT username, default_tablespace FROM sys.dba_users",
                "             WHERE username IN ('SYS', 'SYSTEM')",
                "               AND default_tablespace <> 'SYSTEM' ORDER BY username) LOOP",
                "    IF (bad_users IS NOT NULL) THEN",
                "      bad_users := bad_users || ', ';",
                "    END IF;",
                "    bad_users := bad_users || u.username || ':' || u.default_tablespace;",
                "  END LOOP;",
                "  IF (bad_users IS NULL) THEN",
                "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "  ELSE",
                "    DBMS_OUTPUT.PUT_LINE(bad_users);",
                "  END IF;",
                "END;",
                "/");
        return Action.newPlSqlAction(checkCode);
    }

    @Override
    public Action fixUpCode(String oh, String conName, boolean run) {
        // The user names come from the fixed list in the cursor, never from outside.
        String fixUpCode = engine.assemble(
                "BEGIN",
                "  FOR u IN (SELECT username FROM sys.dba_users",
                "             WHERE username IN ('SYS', 'SYSTEM')",
                "               AND default_tablespace <> 'SYSTEM') LOOP",
                "    EXECUTE IMMEDIATE 'ALTER USER ' || u.username || ' DEFAULT TABLESPACE SYSTEM';",
                "  END LOOP;",
                "END;",
                "/");
        return Action.newPlSqlAction(fixUpCode);
    }
}
