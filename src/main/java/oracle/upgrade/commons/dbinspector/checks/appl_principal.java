/*
 * Informs about Real Application Security application users (principals that live outside the
 * database user list, in DBA_XS_USERS). XSGUEST, the only one the database creates itself, is left
 * out. Before 12.1 the view does not exist and the check passes.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "upgdev1", fixable = false, lastModified = "03/12/19")
public class appl_principal extends Check {

    public appl_principal(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        fixable = false;
        minIncVersion = "12.1";
        maxExcVersion = "NONE";
        stage = Stage.PRECHECKS;
        severity = Severity.INFO;
    }

    /**
     * Prints the number of application users, SUCCESS when there are none.
     */
    @Override
    public Action checkCode(String oh, String conName) {
        String checkCode = engine.assemble(
                "DECLARE",
                "  principals NUMBER := 0;",
                "BEGIN",
                "  EXECUTE IMMEDIATE 'SELECT COUNT(*) FROM sys.dba_xs_users WHERE name <> ''XSGUEST'''",
                "    INTO principals;",
                "  IF principals = 0 THEN",
                "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "  ELSE",
                "    DBMS_OUTPUT.PUT_LINE(principals);",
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
