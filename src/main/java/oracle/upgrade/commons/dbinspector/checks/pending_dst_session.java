/*
 * Reports a daylight saving time (time zone file) upgrade window that was opened with DBMS_DST and
 * never ended. checkCode returns a PL/SQL block that reads DST_UPGRADE_STATE from
 * DATABASE_PROPERTIES and prints SUCCESS when it is NONE (or absent); otherwise it prints the state
 * and the secondary time zone file version, e.g. 'PREPARE#32'. There is no fixup: the window must be
 * ended or completed with DBMS_DST by the user.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "upgdev3", fixable = false, lastModified = "12/16/25")
public class pending_dst_session extends Check {

    public pending_dst_session(ChecksEngine engine) {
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
        // A missing property row (NO_DATA_FOUND) means no DST window was ever used: SUCCESS.
        String checkCode = engine.assemble(
                "DECLARE",
                "  dst_state   VARCHAR2(128);",
                "  dst_sec_ver VARCHAR2(128);",
                "BEGIN",
                "  SELECT property_value INTO dst_state FROM sys.database_properties",
                "   WHERE property_name = 'DST_UPGRADE_STATE';",
                "  IF (dst_state IS NULL OR UPPER(dst_state) = 'NONE') THEN",
                "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "  ELSE",
                "    BEGIN",
                "      SELECT property_value INTO dst_sec_ver FROM sys.database_properties",
                "       WHERE property_name = 'DST_SECONDARY_TT_VERSION';",
                "    EXCEPTION WHEN NO_DATA_FOUND THEN dst_sec_ver := NULL;",
                "    END;",
                "    DBMS_OUTPUT.PUT_LINE(dst_state || '#' || NVL(dst_sec_ver, 'NONE'));",
                "  END IF;",
                "EXCEPTION",
                "  WHEN NO_DATA_FOUND THEN DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "END;",
                "/");
        return Action.newPlSqlAction(checkCode);
    }
}
