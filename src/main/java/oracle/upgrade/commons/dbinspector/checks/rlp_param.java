/*
 * Warns when REMOTE_LOGIN_PASSWORDFILE asks for a password file (EXCLUSIVE or SHARED) but the
 * instance has none, or one without any user: after the upgrade no password file can be carried to
 * the target home and remote administrative logons fail. checkCode returns a PL/SQL block that
 * reads the parameter from V$PARAMETER and counts V$PWFILE_USERS; it prints SUCCESS when the
 * parameter is NONE or the file lists users, otherwise the parameter value, e.g. 'EXCLUSIVE'.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "upgdev3", fixable = false, lastModified = "12/16/25")
public class rlp_param extends Check {

    public rlp_param(ChecksEngine engine) {
        super(engine);
        PDBCompatible = false;
        fixable = false;
        minIncVersion = "NONE";
        maxExcVersion = "NONE";
        stage = Stage.PRECHECKS;
        severity = Severity.WARNING;
    }

    @Override
    public Action checkCode(String oh, String conName) {
        // A password file always lists SYS, so no row at all means there is no usable file.
        String checkCode = engine.assemble(
                "DECLARE",
                "  rlp_value  VARCHAR2(30);",
                "  pwf_users  NUMBER := 0;",
                "BEGIN",
                "  SELECT UPPER(value) INTO rlp_value FROM sys.v$parameter",
                "   WHERE name = 'remote_login_passwordfile';",
                "  IF (rlp_value IS NULL OR rlp_value = 'NONE') THEN",
                "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "    RETURN;",
                "  END IF;",
                "  SELECT COUNT(*) INTO pwf_users FROM sys.v$pwfile_users;",
                "  IF (pwf_users > 0) THEN",
                "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "  ELSE",
                "    DBMS_OUTPUT.PUT_LINE(rlp_value);",
                "  END IF;",
                "EXCEPTION",
                "  WHEN NO_DATA_FOUND THEN DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "END;",
                "/");
        return Action.newPlSqlAction(checkCode);
    }
}
