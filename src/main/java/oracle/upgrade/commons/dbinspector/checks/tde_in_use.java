/*
 * Warns when the container holds encrypted data (encrypted tablespaces or columns) while its
 * keystore is not open with auto-login: the upgrade restarts the database, and a keystore that
 * needs a password stays closed, so encrypted data can't be read during and after the upgrade.
 * checkCode returns a PL/SQL block that counts encrypted tablespaces in DBA_TABLESPACES and
 * encrypted columns in DBA_ENCRYPTED_COLUMNS and reads V$ENCRYPTION_WALLET. It prints SUCCESS when
 * nothing is encrypted or the keystore is OPEN and of an AUTOLOGIN type, otherwise the keystore
 * status and type, e.g. 'OPEN#PASSWORD'. Where V$ENCRYPTION_WALLET has no WALLET_TYPE column the
 * type is reported as UNKNOWN.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "upgdev3", fixable = false, lastModified = "12/16/25")
public class tde_in_use extends Check {

    public tde_in_use(ChecksEngine engine) {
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
        // From 12.1 the keystore rows are limited to the current container; the first row that is
        // not an open auto-login keystore is reported.
        String checkCode = engine.assemble(
                "DECLARE",
                "  enc_count NUMBER := 0;",
                "  w_status  VARCHAR2(30);",
                "  w_type    VARCHAR2(30);",
                "  w_cursor  SYS_REFCURSOR;",
                "BEGIN",
                "  SELECT COUNT(*) INTO enc_count FROM sys.dba_tablespaces WHERE encrypted = 'YES';",
                "  IF (enc_count = 0) THEN",
                "    SELECT COUNT(*) INTO enc_count FROM sys.dba_encrypted_columns;",
                "  END IF;",
                "  IF (enc_count = 0) THEN",
                "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "    RETURN;",
                "  END IF;",
                "  BEGIN",
                "    OPEN w_cursor FOR 'SELECT status, wallet_type FROM sys.v$encryption_wallet",
                "       WHERE con_id IN (0, SYS_CONTEXT(''USERENV'', ''CON_ID''))';",
                "  EXCEPTION WHEN OTHERS THEN",
                "    OPEN w_cursor FOR 'SELECT status, ''UNKNOWN'' FROM sys.v$encryption_wallet';",
                "  END;",
                "  LOOP",
                "    FETCH w_cursor INTO w_status, w_type;",
                "    EXIT WHEN w_cursor%NOTFOUND;",
                "    IF (NVL(w_status, 'X') <> 'OPEN' OR NVL(w_type, 'X') NOT IN ('AUTOLOGIN', 'LOCAL_AUTOLOGIN')) THEN",
                "      CLOSE w_cursor;",
                "      DBMS_OUTPUT.PUT_LINE(NVL(w_status, 'UNKNOWN') || '#' || NVL(w_type, 'UNKNOWN'));",
                "      RETURN;",
                "    END IF;",
                "  END LOOP;",
                "  CLOSE w_cursor;",
                "  DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "END;",
                "/");
        return Action.newPlSqlAction(checkCode);
    }
}
