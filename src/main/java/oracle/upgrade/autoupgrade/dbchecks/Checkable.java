/*
 * A checks flow (pre or post upgrade). Its tool box is handed on to the fixups flow that follows.
 */
package oracle.upgrade.autoupgrade.dbchecks;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

interface Checkable extends Stoppable {

    void executeChecks() throws AutoUpgException;

    ChecksToolBox getChecksToolBox();
}
