/*
 * Tells that the source database is a Standard Edition database. Such a database has no flashback
 * database, so no restore point protects the upgrade (the configuration sets restoration to "no"
 * for it) and the user must take a backup before. checkCode returns a PL/SQL block that reads
 * the database banner from V$VERSION, in the same way as the edition test of the configuration,
 * and prints SUCCESS unless it names Standard Edition; then it prints the banner.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "upgdev3", fixable = false, lastModified = "12/16/25")
public class standard_edition extends Check {

    public standard_edition(ChecksEngine engine) {
        super(engine);
        PDBCompatible = false;
        fixable = false;
        minIncVersion = "NONE";
        maxExcVersion = "NONE";
        stage = Stage.PRECHECKS;
        severity = Severity.INFO;
    }

    @Override
    public Action checkCode(String oh, String conName) {
        // Only a banner naming Standard Edition reports; any other banner passes.
        String checkCode = engine.assemble(
                "DECLARE",
                "  db_banner VARCHAR2(4000) := NULL;",
                "BEGIN",
                "  FOR b IN (SELECT banner FROM sys.v$version",
                "             WHERE UPPER(banner) LIKE '%DATABASE%STANDARD EDITION%') LOOP",
                "    db_banner := b.banner;",
                "  END LOOP;",
                "  IF (db_banner IS NULL) THEN",
                "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "  ELSE",
                "    DBMS_OUTPUT.PUT_LINE(REPLACE(db_banner, '#', ' '));",
                "  END IF;",
                "END;",
                "/");
        return Action.newPlSqlAction(checkCode);
    }
}
