/*
 * Warns about network ACL privileges granted to principals that no longer exist as users or
 * roles. Upgrading from releases before 12.1 migrates every network ACL privilege into the new
 * access control entries, and a privilege whose principal is gone can't be migrated. checkCode
 * returns a PL/SQL block over DBA_NETWORK_ACL_PRIVILEGES that prints SUCCESS when every principal
 * exists (or the view is absent) and otherwise the count and the principals. There is no fixup.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "upgdev5", fixable = false, lastModified = "12/16/26")
public class network_acl_priv extends Check {

    public network_acl_priv(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        fixable = false;
        minIncVersion = "NONE";
        maxExcVersion = "12.1";
        stage = Stage.PRECHECKS;
        severity = Severity.WARNING;
    }

    @Override
    public Action checkCode(String oh, String conName) {
        // The view is read through dynamic SQL, so a database without it (ORA-00942) passes. A
        // failure prints 'count#principals'.
        String checkCode = engine.assemble(
                "DECLARE",
                "  c          SYS_REFCURSOR;",
                "  principal  VARCHAR2(4000);",
                "  prin_count NUMBER := 0;",
                "  prin_list  VARCHAR2(4000);",
                "BEGIN",
                "  OPEN c FOR 'SELECT DISTINCT a.principal FROM sys.dba_network_acl_privileges a",
                "    WHERE NOT EXISTS (SELECT 1 FROM sys.dba_users u WHERE u.username = a.principal)",
                "      AND NOT EXISTS (SELECT 1 FROM sys.dba_roles r WHERE r.role = a.principal)",
                "    ORDER BY a.principal';",
                "  LOOP",
                "    FETCH c INTO principal;",
                "    EXIT WHEN c%NOTFOUND;",
                "    prin_count := prin_count + 1;",
                "    IF NVL(LENGTH(prin_list), 0) < 3700 THEN",
                "      prin_list := LTRIM(SUBSTR(prin_list||' '||principal, 1, 3800));",
                "    END IF;",
                "  END LOOP;",
                "  CLOSE c;",
                "  IF prin_count = 0 THEN",
                "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "  ELSE",
                "    DBMS_OUTPUT.PUT_LINE(prin_count||'#'||prin_list);",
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
