/*
 * Warns when an enabled database-level trigger (a trigger on DATABASE) belongs to a user who holds
 * ADMINISTER DATABASE TRIGGER neither directly nor through a role: such triggers may fail to
 * compile or to fire after the upgrade. checkCode returns a PL/SQL block that lists the owners from DBA_TRIGGERS
 * against the grantees of the privilege in DBA_SYS_PRIVS and, through DBA_ROLE_PRIVS, of every
 * role that carries it. SYS is left out. It prints SUCCESS when there is no such owner, otherwise
 * the owners joined by ', '.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "upgdev3", fixable = false, lastModified = "12/16/25")
public class trgowner_no_admndbtrg extends Check {

    public trgowner_no_admndbtrg(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        fixable = false;
        minIncVersion = "NONE";
        maxExcVersion = "NONE";
        stage = Stage.PRECHECKS;
        severity = Severity.WARNING;
    }

    @Override
    public Action checkCode(String oh, String conName) {
        // The CONNECT BY walks role grants downwards, so a user who got the privilege through a
        // role granted to a role is also covered.
        String checkCode = engine.assemble(
                "DECLARE",
                "  owner_list VARCHAR2(4000) := NULL;",
                "BEGIN",
                "  FOR t IN (SELECT DISTINCT owner FROM sys.dba_triggers",
                "             WHERE base_object_type LIKE 'DATABASE%'",
                "               AND status = 'ENABLED' AND owner <> 'SYS'",
                "               AND owner NOT IN (",
                "                   SELECT grantee FROM sys.dba_sys_privs",
                "                    WHERE privilege = 'ADMINISTER DATABASE TRIGGER'",
                "                   UNION",
                "                   SELECT grantee FROM sys.dba_role_privs",
                "                    START WITH granted_role IN (SELECT grantee FROM sys.dba_sys_privs",
                "                                 WHERE privilege = 'ADMINISTER DATABASE TRIGGER')",
                "                    CONNECT BY NOCYCLE PRIOR grantee = granted_role)",
                "             ORDER BY owner) LOOP",
                "    IF (NVL(LENGTH(owner_list), 0) < 3800) THEN",
                "      IF (owner_list IS NOT NULL) THEN",
                "        owner_list := owner_list || ', ';",
                "      END IF;",
                "      owner_list := owner_list || t.owner;",
                "    END IF;",
                "  END LOOP;",
                "  IF (owner_list IS NULL) THEN",
                "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "  ELSE",
                "    DBMS_OUTPUT.PUT_LINE(owner_list);",
                "  END IF;",
                "END;",
                "/");
        return Action.newPlSqlAction(checkCode);
    }
}
