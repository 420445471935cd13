/*
 * Progress of the GRP stage: update gets 1 when a step succeeded and 0 when it failed.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

public final class StageGRPProgress extends StageProgress {

    @Override
    protected String valueName() {
        return "status";
    }
}
