/*
 * Warns about tables of user schemas whose column data was not upgraded to the latest version of
 * its object type (DATA_UPGRADED = 'NO' in DBA_TAB_COLS). It is the user-schema half of
 * invalid_sys_tabledata and reuses its PL/SQL with the owner test reversed: checkCode prints
 * SUCCESS or 'count#OWNER.TABLE ...', and fixUpCode runs ALTER TABLE ... UPGRADE INCLUDING DATA.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "upgdev5", fixable = true, lastModified = "12/16/26")
public class invalid_usr_tabledata extends Check {

    public invalid_usr_tabledata(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        fixable = true;
        minIncVersion = "NONE";
        maxExcVersion = "NONE";
        stage = Stage.PRECHECKS;
        severity = Severity.WARNING;
    }

    @Override
    public Action checkCode(String oh, String conName) {
        return Action.newPlSqlAction(invalid_sys_tabledata.listTables(engine, "NOT MEMBER OF"));
    }

    @Override
    public Action fixUpCode(String oh, String conName, boolean run) {
        return Action.newPlSqlAction(invalid_sys_tabledata.upgradeTables(engine, "NOT MEMBER OF"));
    }
}
