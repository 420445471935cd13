/*
 * Carries what the conversion tasks need (the config, the task logger, the job, the status
 * singleton, the stage and the current task list) and hands out the action of each task. It is
 * built through the nested NonCDBBuilder, once per task.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb;

import java.util.List;

import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.ChangeCompatible;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.CheckPluginCompatibility;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.CreatePluggableDatabase;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.DropGRP;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.NonCDBToPDBSQL;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.PerformDescribe;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class NonCDBToPDBBuilder {

    /**
     * The same list object the builder was given, not a copy, so changes made to that list
     * elsewhere are seen here.
     */
    private final List<NonCDBEnum> nonCdbEnum;
    /**
     * The builder's job value, 0 if job was never called on it.
     */
    private final int convertJob;
    private final UpgLogger logger;
    private final ManageStatus manageStatus;
    private final UpgradeConfig uc;
    private final Stage stage;

    /**
     * Private, so instances come only from NonCDBBuilder.build. All fields are final, so an
     * instance's values are fixed once it is made.
     */
    private NonCDBToPDBBuilder(NonCDBBuilder b) {
        this.nonCdbEnum = b.nonCdbEnum;
        this.convertJob = b.job;
        this.logger = b.logger;
        this.manageStatus = b.manageStatus;
        this.uc = b.uc;
        this.stage = b.stage;
    }

    public UpgradeConfig getUc() {
        return uc;
    }

    public UpgLogger getLogger() {
        return logger;
    }

    public Stage getStage() {
        return stage;
    }

    public ManageStatus getManageStatus() {
        return manageStatus;
    }

    /**
     * @return the id of the job being converted
     */
    public int getConvertJob() {
        return convertJob;
    }

    /**
     * Each get method here makes a new action bound to this builder, so two calls give two
     * separate actions that share the same config, logger, job, status and stage.
     */
    public DropGRP getDropGRP() {
        return new DropGRP(this);
    }

    public ChangeCompatible getChangeCompatible() {
        return new ChangeCompatible(this);
    }

    public PerformDescribe getPerformDescribe() {
        return new PerformDescribe(this);
    }

    public CheckPluginCompatibility getCheckPluginCompatibilyty() {
        return new CheckPluginCompatibility(this);
    }

    public CreatePluggableDatabase getCreatePluggableDatabase() {
        return new CreatePluggableDatabase(this);
    }

    public NonCDBToPDBSQL getNonCDBToPDBSQL() {
        return new NonCDBToPDBSQL(this);
    }

    /**
     * Fluent builder of NonCDBToPDBBuilder.
     */
    public static class NonCDBBuilder {
        /**
         * Fields not set stay null, and job stays 0. Build does not check them, so a builder can
         * be built with any of them missing.
         */
        private List<NonCDBEnum> nonCdbEnum;
        private int job;
        private UpgLogger logger;
        private ManageStatus manageStatus;
        private UpgradeConfig uc;
        private Stage stage;

        /**
         * Stores the list reference itself, so a later change to that list by the caller shows in
         * every instance built from this builder.
         */
        public NonCDBBuilder nonCdbEnum(List<NonCDBEnum> nonCdbEnum) {
            this.nonCdbEnum = nonCdbEnum;
            return this;
        }

        public NonCDBBuilder job(int job) {
            this.job = job;
            return this;
        }

        public NonCDBBuilder logger(UpgLogger logger) {
            this.logger = logger;
            return this;
        }

        public NonCDBBuilder manageStatus(ManageStatus manageStatus) {
            this.manageStatus = manageStatus;
            return this;
        }

        public NonCDBBuilder uc(UpgradeConfig uc) {
            this.uc = uc;
            return this;
        }

        public NonCDBBuilder stage(Stage stage) {
            this.stage = stage;
            return this;
        }

        /**
         * May be called again after more setters. Each call yields a separate instance holding the
         * values set at that moment, which fits making one instance per task.
         */
        public NonCDBToPDBBuilder build() {
            return new NonCDBToPDBBuilder(this);
        }
    }
}
