/*
 * Progress of the POSTUPGRADE stage: update gets the percentage of post-upgrade steps done.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

public final class StagePostUpgradeProgress extends StageProgress {

    @Override
    protected String valueName() {
        return "percentage";
    }
}
