/*
 * Warns when a standby destination of a primary database is not in sync. checkCode returns a
 * PL/SQL block that, on a PRIMARY database, lists the archive destinations of
 * V$ARCHIVE_DEST_STATUS that ship to a standby (type not LOCAL, CROSS-INSTANCE or UNKNOWN, status
 * neither INACTIVE nor DEFERRED) whose status is not VALID or, where the GAP_STATUS column exists,
 * whose gap status is not NO GAP. It prints SUCCESS when there is none, otherwise the destinations and their state joined
 * by ', ', e.g. 'LOG_ARCHIVE_DEST_2 VALID RESOLVABLE GAP'.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "upgdev3", fixable = false, lastModified = "12/16/25")
public class sync_standby_db extends Check {

    public sync_standby_db(ChecksEngine engine) {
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
        // Without GAP_STATUS (ORA-00904 on older releases) only the status is compared.
        String checkCode = engine.assemble(
                "DECLARE",
                "  db_role   VARCHAR2(30);",
                "  dest_list VARCHAR2(4000);",
                "  dest_sel  VARCHAR2(1000) := 'SELECT LISTAGG(dest_name || '' '' || status GAPCOL,",
                "      '', '') WITHIN GROUP (ORDER BY dest_id)",
                "      FROM sys.v$archive_dest_status",
                "     WHERE type NOT IN (''LOCAL'', ''UNKNOWN'', ''CROSS-INSTANCE'')",
                "       AND status NOT IN (''INACTIVE'', ''DEFERRED'')",
                "       AND (status <> ''VALID'' GAPCOND)';",
                "BEGIN",
                "  SELECT database_role INTO db_role FROM sys.v$database;",
                "  IF (db_role <> 'PRIMARY') THEN",
                "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "    RETURN;",
                "  END IF;",
                "  BEGIN",
                "    EXECUTE IMMEDIATE REPLACE(REPLACE(dest_sel, 'GAPCOL', ' || '' '' || gap_status'),",
                "      'GAPCOND', 'OR NVL(gap_status, ''NO GAP'') <> ''NO GAP''') INTO dest_list;",
                "  EXCEPTION WHEN OTHERS THEN",
                "    IF sqlcode = -904 THEN",
                "      EXECUTE IMMEDIATE REPLACE(REPLACE(dest_sel, 'GAPCOL', ''), 'GAPCOND', '')",
                "        INTO dest_list;",
                "    ELSE",
                "      RAISE;",
                "    END IF;",
                "  END;",
                "  IF (dest_list IS NULL) THEN",
                "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "  ELSE",
                "    DBMS_OUTPUT.PUT_LINE(dest_list);",
                "  END IF;",
                "END;",
                "/");
        return Action.newPlSqlAction(checkCode);
    }
}
