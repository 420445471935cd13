/*
 * A stage call that takes no argument.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

@FunctionalInterface
public interface ExecHelper2 {

    void apply2() throws AutoUpgException;
}
