/*
 * Reports users or roles whose names the newer releases reserve for their own accounts and roles.
 * The upgrade creates those names and fails when they are taken. checkCode returns a PL/SQL block
 * that compares every user and role with the reserved list and prints SUCCESS when none matches,
 * and otherwise the count and the names. A match that the source itself marks as database-maintained (ORACLE_MAINTAINED)
 * (ORACLE_MAINTAINED, from 12.1 on) is the real account and passes. There is no fixup: renaming or
 * dropping an account is the owner's decision.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "upgdev5", fixable = false, lastModified = "12/16/26")
public class oracle_reserved_users extends Check {

    public oracle_reserved_users(ChecksEngine engine) {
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
        // The reserved list holds only names introduced from 12.1 on, so on older sources, which
        // can't flag their own accounts, every match is a name someone created. A failure prints
        // 'count#names'.
        String checkCode = engine.assemble(
                "DECLARE",
                "  TYPE name_list IS TABLE OF VARCHAR2(128);",
                "  reserved   name_list := name_list('AUDSYS', 'DBSFWUSER', 'GGSYS', 'GSMADMIN_INTERNAL',",
                "                 'GSMCATUSER', 'GSMROOTUSER', 'GSMUSER', 'OJVMSYS', 'REMOTE_SCHEDULER_AGENT',",
                "                 'SYS$UMF', 'SYSBACKUP', 'SYSDG', 'SYSKM', 'SYSRAC', 'AUDIT_ADMIN', 'AUDIT_VIEWER',",
                "                 'CAPTURE_ADMIN', 'CDB_DBA', 'PDB_DBA', 'SYSUMF_ROLE', 'XS_CONNECT');",
                "  maintained name_list := name_list();",
                "  name_count NUMBER := 0;",
                "  names      VARCHAR2(4000);",
                "BEGIN",
                "  BEGIN",
                "    EXECUTE IMMEDIATE 'SELECT username FROM sys.dba_users WHERE oracle_maintained = ''Y''",
                "                       UNION ALL SELECT role FROM sys.dba_roles WHERE oracle_maintained = ''Y'''",
                "      BULK COLLECT INTO maintained;",
                "  EXCEPTION WHEN OTHERS THEN NULL;",
                "  END;",
                "  FOR a IN (SELECT username name FROM sys.dba_users",
                "            UNION SELECT role FROM sys.dba_roles ORDER BY 1) LOOP",
                "    IF a.name MEMBER OF reserved AND a.name NOT MEMBER OF maintained THEN",
                "      name_count := name_count + 1;",
                "      names := LTRIM(names||' '||a.name);",
                "    END IF;",
                "  END LOOP;",
                "  IF name_count = 0 THEN",
                "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "  ELSE",
                "    DBMS_OUTPUT.PUT_LINE(name_count||'#'||names);",
                "  END IF;",
                "END;",
                "/");
        return Action.newPlSqlAction(checkCode);
    }
}
