/*
 * Warns when SEC_CASE_SENSITIVE_LOGON is FALSE. The parameter is deprecated, and with the default
 * exclusive logon mode of the new release case-insensitive passwords no longer work, so accounts can
 * be locked out after the upgrade.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "PKNAGGS", fixable = false, lastModified = "03/12/19")
public class case_insensitive_auth extends Check {

    public case_insensitive_auth(ChecksEngine engine) {
        super(engine);
        PDBCompatible = false;
        fixable = false;
        minIncVersion = "NONE";
        maxExcVersion = "NONE";
        stage = Stage.PRECHECKS;
        severity = Severity.WARNING;
    }

    /**
     * Prints the target release token when the parameter is FALSE; a missing parameter passes.
     */
    @Override
    public Action checkCode(String oh, String conName) {
        String checkCode = engine.assemble(
                "DECLARE",
                "  case_sensitive VARCHAR2(10);",
                "BEGIN",
                "  SELECT UPPER(value) INTO case_sensitive FROM v$parameter",
                "   WHERE name = 'sec_case_sensitive_logon';",
                "  IF case_sensitive = 'FALSE' THEN",
                "    DBMS_OUTPUT.PUT_LINE('C_ORACLE_VERSION_REPORT');",
                "  ELSE",
                "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "  END IF;",
                "EXCEPTION",
                "  WHEN NO_DATA_FOUND THEN DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "END;",
                "/");
        return Action.newPlSqlAction(checkCode);
    }
}
