/*
 * Parameter object handed to the Windows service actions and AlterJobProcesses: the database
 * handle, configuration, logger, job id and stage name of the job they work for. Built through
 * DispatcherHelperBuilder.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper;

import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class DispatcherHelper {

    private final Database db;
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    /**
     * Holds 0 when the builder's job method was never called, because the builder field is an int
     * and keeps its default.
     */
    private final int job;
    /**
     * Null unless the builder was given a stage.
     */
    private final String stage;

    /**
     * Private, so build is the only way to make one. It copies the builder's values at that
     * moment, so later setter calls on the same builder do not change a helper already built.
     */
    private DispatcherHelper(DispatcherHelperBuilder builder) {
        this.db = builder.db;
        this.uc = builder.uc;
        this.logger = builder.logger;
        this.job = builder.job;
        this.stage = builder.stage;
    }

    public UpgradeConfig getUc() {
        return uc;
    }

    public UpgLogger getLogger() {
        return logger;
    }

    public String getStage() {
        return stage;
    }

    /**
     * Each setter stores its value and returns the same builder, so calls chain in any order. A
     * value never set stays null (or 0 for job), and a setter called twice keeps the last value.
     */
    public static class DispatcherHelperBuilder {
        private Database db;
        private UpgradeConfig uc;
        private UpgLogger logger;
        private int job;
        private String stage;

        public DispatcherHelperBuilder db(Database db) {
            this.db = db;
            return this;
        }

        public DispatcherHelperBuilder uc(UpgradeConfig uc) {
            this.uc = uc;
            return this;
        }

        public DispatcherHelperBuilder logger(UpgLogger logger) {
            this.logger = logger;
            return this;
        }

        public DispatcherHelperBuilder job(int job) {
            this.job = job;
            return this;
        }

        public DispatcherHelperBuilder stage(String stage) {
            this.stage = stage;
            return this;
        }

        /**
         * Can be called more than once; each call makes a new helper from the values set so far,
         * and nothing here checks that any of them was set.
         */
        public DispatcherHelper build() {
            return new DispatcherHelper(this);
        }
    }
}
