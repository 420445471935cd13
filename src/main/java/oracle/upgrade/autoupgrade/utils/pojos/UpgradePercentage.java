/*
 * One row of the upgrade progress table: a container and how far its upgrade is.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

public final class UpgradePercentage {

    private final String conName;
    private volatile String percentage;

    public UpgradePercentage(String conName, String percentage) {
        this.conName = conName;
        this.percentage = percentage;
    }

    public String getConName() {
        return conName;
    }

    public String getPercentage() {
        return percentage;
    }

    public void setPercentage(String percentage) {
        this.percentage = percentage;
    }
}
