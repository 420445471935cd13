/*
 * Recommends gathering dictionary statistics after the upgrade. checkCode returns a PL/SQL block
 * that compares the newest last_analyzed of the SYS dictionary tables (X$ tables left out) in
 * DBA_TAB_STATISTICS with the time the CATPROC registry entry was last changed, which the upgrade
 * sets. It prints SUCCESS when statistics were gathered after that; otherwise the release token.
 * fixUpCode returns a block that calls DBMS_STATS.GATHER_DICTIONARY_STATS.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "upgdev3", fixable = true, lastModified = "12/16/25")
public class post_dictionary extends Check {

    public post_dictionary(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        fixable = true;
        minIncVersion = "NONE";
        maxExcVersion = "NONE";
        stage = Stage.POSTCHECKS;
        severity = Severity.RECOMMEND;
    }

    @Override
    public Action checkCode(String oh, String conName) {
        // No statistics at all (NULL) also reports. A missing CATPROC row passes.
        String checkCode = engine.assemble(
                "DECLARE",
                "  last_stats  DATE;",
                "  upgraded_on DATE;",
                "BEGIN",
                "  SELECT modified INTO upgraded_on FROM sys.registry$ WHERE cid = 'CATPROC';",
                "  SELECT MAX(last_analyzed) INTO last_stats FROM sys.dba_tab_statistics",
                "   WHERE owner = 'SYS' AND table_name NOT LIKE 'X$%';",
                "  IF (last_stats IS NOT NULL AND last_stats >= upgraded_on) THEN",
                "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "  ELSE",
                "    DBMS_OUTPUT.PUT_LINE('C_ORACLE_VERSION_REPORT');",
                "  END IF;",
                "EXCEPTION",
                "  WHEN NO_DATA_FOUND THEN DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "END;",
                "/");
        return Action.newPlSqlAction(checkCode);
    }

    @Override
    public Action fixUpCode(String oh, String conName, boolean run) {
        // Gathering sets last_analyzed to now, after the registry change, so the check then passes.
        String fixUpCode = engine.assemble(
                "BEGIN",
                "  SYS.DBMS_STATS.GATHER_DICTIONARY_STATS;",
                "END;",
                "/");
        return Action.newPlSqlAction(fixUpCode);
    }
}
