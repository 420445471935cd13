/*
 * Recommends gathering fixed-object statistics when none exist. checkCode returns a PL/SQL block
 * that prints SUCCESS if any SYS-owned X$ table in DBA_TAB_STATISTICS has a last_analyzed value.
 * Otherwise it prints a documentation reference made from the version token and a guide title.
 * fixUpCode returns a block that calls DBMS_STATS.GATHER_FIXED_OBJECTS_STATS.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
        contact = "upgdev2",
        fixable = true,
        lastModified = "11/21/18")

public class pre_fixed_objects extends Check {

    public pre_fixed_objects(ChecksEngine engine) {
        super(engine);

        PDBCompatible = true;// True if this check runs at PDB-level
        // False if CDB-level
        fixable = true;
        // No version bound is set on either side. The check is tagged as introduced in release 18
        // and only recommends.
        minIncVersion = "NONE";
        maxExcVersion = "NONE";
        introducedInRelease = "18";

        stage = Stage.PRECHECKS;
        severity = Severity.RECOMMEND;
    }

    /**
     * The SUCCESS test needs just one analyzed X$ table. If there are none, the printed line is
     * the doc_name text, and the IF/ELSIF chain on the version tokens picks which guide title is
     * appended.
     */
    @Override
    public Action checkCode(String oh, String conName) {
        // Requirement is: gather fixed objects stats if no stats gathered

        String checkCode = engine.assemble(
                "DECLARE",
                "  has_stats_cnt  number := 0;  -- # of fixed object tables that have stats",
                "  doc_name       VARCHAR2(80) := '';",
                "BEGIN",
                "  -- find # of fixed object tables that have had stats collected",
                "  execute immediate 'select count(*) from sys.dba_tab_statistics",
                "               where owner = ''SYS'' and table_name like ''X$%''",
                "               and last_analyzed is not null'",
                "  into has_stats_cnt;",
                "",
                "  -- if none of the fixed obj tables have had stats collected",
                "  -- then gather fixed objects stats",
                "  -- else do nothing",
                "  if has_stats_cnt > 0 then",
                "     DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "  else",
                "      doc_name := 'DB_VERSION_3_DOTS';",
                "      IF ('DB_VERSION_1_DOT' = '11.2') THEN",
                "        doc_name := doc_name || ' Oracle Database Performance Tuning Guide';",
                "      ELSIF ('DB_VERSION_1_DOT' = '12.1' OR 'DB_VERSION_3_DOTS' = '12.2.0.1') THEN",
                "        doc_name := doc_name || ' Oracle Database SQL Tuning Guide';",
                "      ELSE",
                "        doc_name := doc_name || ' Oracle Database Upgrade Guide';",
                "      END IF;",
                "      DBMS_OUTPUT.PUT_LINE(doc_name);",
                "  end if;",
                "END;",
                "/");

        return Action.newPlSqlAction(checkCode);
    }

    @Override
    public Action fixUpCode(String oh, String conName, boolean run) {

        // Gathering fixed-object statistics sets last_analyzed on the X$ tables, so the next
        // checkCode run counts more than zero and prints SUCCESS.
        String fixUpCode = engine.assemble(
                "DECLARE",
                "BEGIN",
                "   SYS.DBMS_STATS.GATHER_FIXED_OBJECTS_STATS;",
                "END;",
                "/");

        return Action.newPlSqlAction(fixUpCode);
    }
}
