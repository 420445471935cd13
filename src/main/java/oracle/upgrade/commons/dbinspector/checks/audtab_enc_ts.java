/*
 * Warns when audit trail tables (SYS/SYSTEM AUD$ and FGA_LOG$, the unified trail AUDSYS.AUD$UNIFIED)
 * have segments in an encrypted tablespace. The upgrade has to read and change them, so the keystore
 * must be open for the whole upgrade. Segments are used rather than tables because the unified
 * trail is partitioned and has no tablespace of its own in DBA_TABLES.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "klee", fixable = false, lastModified = "03/12/19")
public class audtab_enc_ts extends Check {

    public audtab_enc_ts(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        fixable = false;
        minIncVersion = "NONE";
        maxExcVersion = "NONE";
        stage = Stage.PRECHECKS;
        severity = Severity.WARNING;
    }

    /**
     * Prints 'OWNER.TABLE (TABLESPACE)' entries joined by commas, or SUCCESS.
     */
    @Override
    public Action checkCode(String oh, String conName) {
        String checkCode = engine.assemble(
                "DECLARE",
                "  tabs VARCHAR2(4000);",
                "BEGIN",
                "  FOR t IN (SELECT DISTINCT g.owner || '.' || g.segment_name || ' (' || g.tablespace_name || ')' tab",
                "              FROM sys.dba_segments g, sys.dba_tablespaces s",
                "             WHERE g.tablespace_name = s.tablespace_name",
                "               AND s.encrypted = 'YES'",
                "               AND ((g.owner IN ('SYS', 'SYSTEM') AND g.segment_name IN ('AUD$', 'FGA_LOG$'))",
                "                 OR (g.owner = 'AUDSYS' AND g.segment_name = 'AUD$UNIFIED'))",
                "             ORDER BY 1) LOOP",
                "    IF tabs IS NOT NULL THEN",
                "      tabs := tabs || ', ';",
                "    END IF;",
                "    tabs := SUBSTR(tabs || t.tab, 1, 3900);",
                "  END LOOP;",
                "  IF tabs IS NULL THEN",
                "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "  ELSE",
                "    DBMS_OUTPUT.PUT_LINE(tabs);",
                "  END IF;",
                "END;",
                "/");
        return Action.newPlSqlAction(checkCode);
    }
}
