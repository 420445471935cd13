/*
 * Backs the DROPGRP task. It builds a Grp from the builder's config, logger and convert job, then
 * calls dropGRP with the database name and the option "nonempty". Any AutoUpgException from the
 * drop propagates to the task runner unchanged.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import java.util.Optional;

import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBBuilder;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.rollback.Grp;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class DropGRP extends AbstractNonCDBToPDB {
    private final NonCDBToPDBBuilder nonCDBToPDBBuilder;

    public DropGRP(final NonCDBToPDBBuilder nonCDBToPDBBuilder) {
        super(nonCDBToPDBBuilder);
        this.nonCDBToPDBBuilder = nonCDBToPDBBuilder;
    }

    @Override
    public void action() throws AutoUpgException {
        final UpgradeConfig uc = nonCDBToPDBBuilder.getUc();
        Grp grp = new Grp(uc, nonCDBToPDBBuilder.getLogger(), nonCDBToPDBBuilder.getConvertJob());
        grp.dropGRP(uc.getDbName(), Optional.of("nonempty"));
    }
}
