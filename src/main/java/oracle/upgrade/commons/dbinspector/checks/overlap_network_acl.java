/*
 * Warns when one host has network ACLs assigned whose port ranges overlap, a missing range meaning
 * all ports. Upgrading from releases before 12.1 merges the ACLs of a host into one list of access
 * control entries, so where assignments overlap the resulting privileges can differ from the old
 * ones. checkCode returns a PL/SQL block over DBA_NETWORK_ACLS that prints SUCCESS when there is
 * no overlap (or the view is absent) and otherwise the count and the hosts. There is no fixup.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "upgdev5", fixable = false, lastModified = "12/16/26")
public class overlap_network_acl extends Check {

    public overlap_network_acl(ChecksEngine engine) {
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
        // Two assignments overlap when each one's lower port is at most the other's upper port; a
        // host names each pair once (a.acl < b.acl). A failure prints 'count#hosts'.
        String checkCode = engine.assemble(
                "DECLARE",
                "  c          SYS_REFCURSOR;",
                "  host_name  VARCHAR2(1000);",
                "  host_count NUMBER := 0;",
                "  host_list  VARCHAR2(4000);",
                "BEGIN",
                "  OPEN c FOR 'SELECT DISTINCT LOWER(a.host) FROM sys.dba_network_acls a, sys.dba_network_acls b",
                "    WHERE LOWER(a.host) = LOWER(b.host) AND a.acl < b.acl",
                "      AND NVL(a.lower_port, 0) <= NVL(b.upper_port, 65535)",
                "      AND NVL(b.lower_port, 0) <= NVL(a.upper_port, 65535)",
                "    ORDER BY 1';",
                "  LOOP",
                "    FETCH c INTO host_name;",
                "    EXIT WHEN c%NOTFOUND;",
                "    host_count := host_count + 1;",
                "    IF NVL(LENGTH(host_list), 0) < 2900 THEN",
                "      host_list := LTRIM(host_list||' '||host_name);",
                "    END IF;",
                "  END LOOP;",
                "  CLOSE c;",
                "  IF host_count = 0 THEN",
                "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "  ELSE",
                "    DBMS_OUTPUT.PUT_LINE(host_count||'#'||host_list);",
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
