/*
 * Warns when DB_BLOCK_SIZE is below 4096 bytes. With 2 KB blocks the maximum index key length is
 * so small that indexes the new release creates on its dictionary can fail with ORA-01450.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "upgdev4", fixable = false, lastModified = "03/12/19")
public class db_block_size extends Check {

    public db_block_size(ChecksEngine engine) {
        super(engine);
        PDBCompatible = false;
        fixable = false;
        minIncVersion = "NONE";
        maxExcVersion = "NONE";
        stage = Stage.PRECHECKS;
        severity = Severity.WARNING;
    }

    /**
     * Prints the block size when it is below 4096, else SUCCESS.
     */
    @Override
    public Action checkCode(String oh, String conName) {
        String checkCode = engine.assemble(
                "DECLARE",
                "  block_size NUMBER;",
                "BEGIN",
                "  SELECT TO_NUMBER(value) INTO block_size FROM v$parameter WHERE name = 'db_block_size';",
                "  IF block_size < 4096 THEN",
                "    DBMS_OUTPUT.PUT_LINE(block_size);",
                "  ELSE",
                "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "  END IF;",
                "END;",
                "/");
        return Action.newPlSqlAction(checkCode);
    }
}
