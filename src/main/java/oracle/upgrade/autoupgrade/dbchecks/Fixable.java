/*
 * A fixups flow (pre or post upgrade).
 */
package oracle.upgrade.autoupgrade.dbchecks;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

interface Fixable extends Stoppable {

    void executeFixups() throws AutoUpgException;
}
