/*
 * Recommends refreshing materialized views that are not fresh before the upgrade: those DBA_MVIEWS
 * reports as STALE, NEEDS_COMPILE or UNUSABLE. After the upgrade such views may need a complete
 * refresh. checkCode returns a PL/SQL block that prints SUCCESS when every view is fresh and
 * otherwise the count and the views. There is no fixup: a refresh can take long and is scheduled
 * by the DBA.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "upgdev5", fixable = false, lastModified = "12/16/26")
public class mv_refresh extends Check {

    public mv_refresh(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        fixable = false;
        minIncVersion = "NONE";
        maxExcVersion = "NONE";
        stage = Stage.PRECHECKS;
        severity = Severity.RECOMMEND;
    }

    @Override
    public Action checkCode(String oh, String conName) {
        // A failure prints 'count#OWNER.MVIEW ...'.
        String checkCode = engine.assemble(
                "DECLARE",
                "  mv_count NUMBER := 0;",
                "  mv_list  VARCHAR2(4000);",
                "BEGIN",
                "  FOR m IN (SELECT owner, mview_name FROM sys.dba_mviews",
                "             WHERE staleness IN ('STALE', 'NEEDS_COMPILE', 'UNUSABLE')",
                "             ORDER BY owner, mview_name) LOOP",
                "    mv_count := mv_count + 1;",
                "    IF NVL(LENGTH(mv_list), 0) < 3700 THEN",
                "      mv_list := LTRIM(mv_list||' '||m.owner||'.'||m.mview_name);",
                "    END IF;",
                "  END LOOP;",
                "  IF mv_count = 0 THEN",
                "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "  ELSE",
                "    DBMS_OUTPUT.PUT_LINE(mv_count||'#'||mv_list);",
                "  END IF;",
                "END;",
                "/");
        return Action.newPlSqlAction(checkCode);
    }
}
