/*
 * Tells that the database holds RMAN recovery catalog schemas, whose version must be brought to
 * the release of the RMAN client used after the upgrade. checkCode returns a PL/SQL block that
 * finds every schema owning an RCVER table (the catalog version table) and reads its highest
 * version. It prints SUCCESS when there is none, otherwise 'OWNER version' entries joined by ', ',
 * e.g. 'RCAT 12.02.00.01'. There is no fixup: UPGRADE CATALOG runs from the RMAN client.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "upgdev3", fixable = false, lastModified = "12/16/25")
public class rman_recovery_version extends Check {

    public rman_recovery_version(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        fixable = false;
        minIncVersion = "NONE";
        maxExcVersion = "NONE";
        stage = Stage.PRECHECKS;
        severity = Severity.INFO;
    }

    @Override
    public Action checkCode(String oh, String conName) {
        // The owner comes from the dictionary and is quoted with ENQUOTE_NAME before use. An RCVER
        // table that can't be read is listed without a version.
        String checkCode = engine.assemble(
                "DECLARE",
                "  cat_version VARCHAR2(30);",
                "  cat_list    VARCHAR2(4000) := '';",
                "BEGIN",
                "  FOR c IN (SELECT owner FROM sys.dba_tables WHERE table_name = 'RCVER'",
                "             ORDER BY owner) LOOP",
                "    BEGIN",
                "      EXECUTE IMMEDIATE 'SELECT MAX(version) FROM '",
                "        || DBMS_ASSERT.ENQUOTE_NAME(c.owner, FALSE) || '.RCVER' INTO cat_version;",
                "    EXCEPTION WHEN OTHERS THEN cat_version := '';",
                "    END;",
                "    IF (NVL(LENGTH(cat_list), 0) < 3800) THEN",
                "      IF (cat_list IS NOT NULL) THEN",
                "        cat_list := cat_list || ', ';",
                "      END IF;",
                "      cat_list := cat_list || c.owner || ' ' || cat_version;",
                "    END IF;",
                "  END LOOP;",
                "  IF (cat_list IS NULL) THEN",
                "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "  ELSE",
                "    DBMS_OUTPUT.PUT_LINE(cat_list);",
                "  END IF;",
                "END;",
                "/");
        return Action.newPlSqlAction(checkCode);
    }
}
