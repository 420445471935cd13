/*
 * Warns that the multimedia component (ORDIM) is installed while the target release no longer
 * supports it. checkCode returns a PL/SQL block that prints SUCCESS when ORDIM is not loaded, and
 * otherwise the number of user table columns whose type belongs to ORDSYS, which tells whether the
 * component is actually in use. There is no fixup: the data has to be moved to other types
 * (for example BLOBs) before the component can be removed.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "upgdev5", fixable = false, lastModified = "12/16/26")
public class ordim_desupport extends Check {

    public ordim_desupport(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        fixable = false;
        minIncVersion = "NONE";
        maxExcVersion = "NONE";
        introducedInRelease = "19";
        stage = Stage.PRECHECKS;
        severity = Severity.WARNING;
    }

    @Override
    public Action checkCode(String oh, String conName) {
        // The component's own schemas are left out of the column count. A failure prints
        // 'columns#', e.g. '0#' for an installed but unused component.
        String checkCode = engine.assemble(
                "DECLARE",
                "  col_count NUMBER := 0;",
                "BEGIN",
                "  IF sys.dbms_registry.is_loaded('ORDIM') IS NULL THEN",
                "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "  ELSE",
                "    SELECT COUNT(*) INTO col_count FROM sys.dba_tab_cols",
                "     WHERE data_type_owner = 'ORDSYS'",
                "       AND owner NOT IN ('SYS', 'ORDSYS', 'ORDDATA', 'ORDPLUGINS', 'SI_INFORMTN_SCHEMA', 'MDSYS');",
                "    DBMS_OUTPUT.PUT_LINE(col_count||'#');",
                "  END IF;",
                "END;",
                "/");
        return Action.newPlSqlAction(checkCode);
    }
}
