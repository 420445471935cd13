/*
 * A stage call that takes the stage, so one wrapper method serves the pre and post variants.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

@FunctionalInterface
public interface ExecHelper<T> {

    void apply(T t) throws AutoUpgException;
}
