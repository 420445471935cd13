/*
 * Carries TDE wallet configuration and keystore files from a source home to a target home during
 * an upgrade. copyWallet runs three independent copies: wallet locations named in sqlnet.ora,
 * ORACLE_BASE/admin/<unique name>/wallet, and <home>/admin/<unique name>/wallet. It fails with
 * ERROR1509 if any of them reports a problem. The sqlnet.ora step reads both files through
 * SqlNetFile and adds wallet parameters the target lacks, with the source home path rewritten to
 * the target home. It then writes the target file and copies ewallet.p12 and cwallet.sso. File
 * copies never overwrite an existing target file.
 */
package oracle.upgrade.autoupgrade.utils.wallet;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Methods to handle wallets.
 */
public class Wallet {
  private static final String ENCRYPTION_WALLET_LOCATION = "ENCRYPTION_WALLET_LOCATION";
  private static final String WALLET_LOCATION = "WALLET_LOCATION";
  private static final String DIRECTORY_PROPERTY = "DIRECTORY";
  private static final String EWALLET = "ewallet.p12";
  private static final String CWALLET = "cwallet.sso";

  private final UpgradeConfig upgCfg;
  private final UpgLogger logger;
  private final String dbUnqiueName;

  /**
   * Constructor
   * @param upgCfg upgrade configuration object
   * @param logger logger
   */
  public Wallet(UpgradeConfig upgCfg, UpgLogger logger) {
    this.upgCfg = upgCfg;
    this.logger = logger;
    // The unique name is looked up once here, through Database.useSource with the DRAIN stage
    // name, and reused by both admin-directory copies.
    this.dbUnqiueName = Database.useSource(logger, upgCfg, Stage.DRAIN.toString()).getDbUniqueName();
  }

  /**
   * Copy TDE wallet locations from source to target.
   * @throws AutoUpgException if any of the wallet copy steps was not fully successful
   */
  public void copyWallet() throws AutoUpgException {
    logger.info(AppContext.lang.entxt("START"));
    logger.info(AppContext.lang.entxt("BEGIN") + AppContext.lang.entxt("WALLET_COPY"));

    // Each step is called before being combined with the running result, so one failure never
    // skips the later steps; writing fullSuccess && copyBaseWallet() would short-circuit them.
    boolean fullSuccess = copyTNSWallet();
    fullSuccess = copyBaseWallet() && fullSuccess;
    fullSuccess = copyHomeWallet() && fullSuccess;

    if (!fullSuccess) {
      logger.warn(AppContext.lang.entxt("WALLET_ISSUE", upgCfg.getSID()),
          AppContext.lang.txt("WALLET_ISSUE", upgCfg.getSID()));
    }

    logger.info(AppContext.lang.entxt("END") + AppContext.lang.entxt("WALLET_COPY"));
    logger.info(AppContext.lang.entxt("STOP"));

    // The exception is raised only after the END and STOP messages, so the log section is closed
    // on both outcomes.
    if (!fullSuccess) {
      throw new AutoUpgException(Constants.ERROR1509);
    }
  }

  /**
   * Copy TDE wallet location from source and target TNS to target.
   * Method can perform full success (all went ok, true) or any sort of failure,
   * including some checks not done correctly due to the missing information (false).<br>
   * These checks and steps and possible return values of those are:<br>
   * - check if source and target sqlnet files could be read (true)/read error (false)<br>
   * - check if source has any of ENCRYPTION_WALLET_LOCATION or WALLET_LOCATION defined, 
   *    location defined (true) / not defined (true - no copy of TDE wallet to be done)<br>
   * - parameters already defined in target are left unchanged<br>
   * - add parameters defined only in source to target<br>
   * - if TDE keyfiles are found in source Wallet location, copy to target location; target location doesn't exist (true target is created where needed), 
   *   target exists (false unless source and target locations are the same, true if keystore files don't exist in source location)<br> 
   * @return true - fully successful, false - one of many issues potentially happened
   */
  private boolean copyTNSWallet() {
    logger.info(AppContext.lang.entxt("START"));

    // validate TNS_ADMIN locations
    String sourceTNS = upgCfg.getSourceTnsAdminDir();
    String targetTNS = upgCfg.getTargetTnsAdminDir();

    // "N/A" marks an unset TNS_ADMIN directory; the default is then <home>/network/admin, e.g.
    // /u01/src becomes /u01/src/network/admin.
    if (sourceTNS.equals("N/A")) {
          sourceTNS = Paths.get(upgCfg.getSourceHome(), "network", "admin").toString();
    }

    if (targetTNS.equals("N/A")) {
      targetTNS = Paths.get(upgCfg.getTargetHome(), "network", "admin").toString();
    }

    logger.info(AppContext.lang.entxt("WALLET_TNS_ADMIN_LOCATIONS", upgCfg.getSID(), sourceTNS, targetTNS));

    // search for the source sqlnet.ora location
    SqlNetFile sourceSqlNet;
    SqlNetFile targetSqlNet;

    // SqlNetFile throws IllegalStateException only when an existing sqlnet.ora cannot be read; a
    // missing file just yields an empty one.
    try {
      sourceSqlNet = new SqlNetFile(Paths.get(sourceTNS, "sqlnet.ora"), logger);
      targetSqlNet = new SqlNetFile(Paths.get(targetTNS, "sqlnet.ora"), logger);
    } catch (IllegalStateException e) {
      return false;
    }

    // check if source wallet location is defined
    String sourceWalletLocation = getWalletLocation(sourceSqlNet);

    // No wallet location in the source means there is nothing to carry over, which counts as
    // success.
    if (sourceWalletLocation == null) {
      logger.info(AppContext.lang.entxt("WALLET_NO_LOCATION", sourceSqlNet.toString(), upgCfg.getSID()));
      return true;
    }

    // source wallet parameter is defined and wallet location is defined as well
    boolean addedToTargetOK = true;

    // ENCRYPTION_WALLET_LOCATION is handled before WALLET_LOCATION; each is copied independently,
    // so the target can gain one, both or neither.
    for (String currentParameter : Arrays.asList(ENCRYPTION_WALLET_LOCATION, WALLET_LOCATION)) {
      String sourceDefinition = sourceSqlNet.getDefinition(currentParameter);
      String targetDefinition = targetSqlNet.getDefinition(currentParameter);

		logger.info(AppContext.lang.entxt("WALLET_PARAMETER_DETAILS",
				currentParameter, sourceDefinition, targetDefinition));

      // parameter is not defined in the source sqlnet.ora
      if (sourceDefinition == null) {
        logger.info(AppContext.lang.entxt("WALLET_SOURCE_NOT_DEFINED",
            currentParameter, sourceSqlNet.toString()));
        continue;
      }

      // parameter is defined in the target sqlnet.ora
      if (targetDefinition != null) {
        // An existing target definition is never changed, so target settings take precedence over
        // source ones.
        logger.info(AppContext.lang.entxt("WALLET_TARGET_DEFINED", currentParameter,
            targetSqlNet.toString()));
        continue;
      }

      // parameter in source sqlnet.ora is defined but doesn't have wallet location
      String walletLocation = sourceSqlNet.getPropertyValue(currentParameter, DIRECTORY_PROPERTY);

      if (walletLocation == null) {
        logger.info(AppContext.lang.entxt("WALLET_NO_LOCATION", sourceSqlNet.toString(), upgCfg.getSID()));
        continue;
      }

      // Replace source home with target home in the parameter value
      targetDefinition = sourceDefinition.replace(upgCfg.getSourceHome(), upgCfg.getTargetHome());
      logger.info(AppContext.lang.entxt("WALLET_ADD_PARAM", currentParameter,
          targetSqlNet.toString()));

      // Add target definition for the wallet in the target file from the source
      if (!targetSqlNet.addParameter(targetDefinition.replaceAll(currentParameter + "\\s*=", ""),
          currentParameter, null)) {
        logger.warn(AppContext.lang.entxt("WALLET_NO_UPDATE",
            currentParameter, targetTNS), AppContext.lang.txt("WALLET_NO_UPDATE",
            currentParameter, targetTNS));
        addedToTargetOK = false;
      }
    }

    // We reached the end of processing of both parameters, let's write the new target
    // sqlnet.ora file. A write is performed only if the targetSqlnet file was changed before
    addedToTargetOK = targetSqlNet.writeUpdatedFile() && addedToTargetOK;

    // Now that we have updated target sqlnet.ora we need to copy wallet files to target if those files don't exist
    String targetWalletLocation = getWalletLocation(targetSqlNet);
    if (targetWalletLocation != null) {
      addedToTargetOK = copyWalletFiles(sourceWalletLocation, targetWalletLocation) && addedToTargetOK;
    } else {
      logger.info(AppContext.lang.entxt("WALLET_NO_LOCATION", targetSqlNet.toString(),
          upgCfg.getSID()));
      // Here the source had a location but the target still has none, e.g. a target parameter with
      // no DIRECTORY entry; this is treated as a failure.
      addedToTargetOK = false;
    }

    logger.info(AppContext.lang.entxt("END"));

    return addedToTargetOK;
  }

  /**
   * Copy files from ORACLE_BASE/admin/<db-unique-name>/wallet directory from source to target.
   * @return true - success (no error), false - unsuccessful
   */
  private boolean copyBaseWallet() {
    logger.info(AppContext.lang.entxt("START"));
    // Example: base /u01/base and unique name ORCL give /u01/base/admin/ORCL/wallet on each side;
    // when both bases are equal, copyWalletFiles returns true at once.
    final Path sourceWalletLocation = Paths.get(upgCfg.getSourceBase(), "admin",
        dbUnqiueName, "wallet");
    final Path targetWalletLocation = Paths.get(upgCfg.getTargetBase(), "admin",
        dbUnqiueName, "wallet");

    boolean baseCopy = copyWalletFiles(sourceWalletLocation.toString(),
        targetWalletLocation.toString());
    logger.info(AppContext.lang.entxt("END"));
    return baseCopy;
  }

  /**
   * Copy files from ?/admin/<db-unique-name>/wallet directory from source to target.
   * @return true - success (no error), false - unsuccessful
   */
  private boolean copyHomeWallet() {
    logger.info(AppContext.lang.entxt("START"));
    // Same layout under the source and target homes instead of the bases.
    final Path sourceWalletLocation = Paths.get(upgCfg.getSourceHome(), "admin",
        dbUnqiueName, "wallet");
    final Path targetWalletLocation = Paths.get(upgCfg.getTargetHome(), "admin",
        dbUnqiueName, "wallet");

    boolean homeCopy = copyWalletFiles(sourceWalletLocation.toString(),
        targetWalletLocation.toString());
    logger.info(AppContext.lang.entxt("END"));

    return homeCopy;
  }

  /**
   * Copy ewallet.p12 and cwallet.sso from source to target directory, unless target directory is the same as source.
   * @param source source wallet file location
   * @param target target wallet file location
   * @return true - target folder is the same as source, or each wallet file is missing in source or was copied;
   *  false - any of the wallet files could not be copied
   */
  private boolean copyWalletFiles(final String source, final String target) {
    // This is a plain string comparison, so only identically spelled paths are recognised as the
    // same directory.
    if (source.equals(target)) {
      return true;
    }

    // Both files are tried even if the first fails, because each result is stored before they are
    // combined.
    boolean eCopyOK = copyToTargetIfNecessary(Paths.get(source, EWALLET),
        Paths.get(target, EWALLET));

    boolean cCopyOK = copyToTargetIfNecessary(Paths.get(source, CWALLET),
        Paths.get(target, CWALLET));

    return eCopyOK && cCopyOK;
  }

  /**
   * Copy single file from source to target if it doesn't exist there, creating the target directory if needed.
   * @param source - source Path
   * @param target - target Path
   * @return true - source file doesn't exist or it was copied successfully,
   * false otherwise
   */
  private boolean copyToTargetIfNecessary(Path source, Path target) {
    Path targetDir = target.getParent();

    // A keystore file absent from the source is not an error; there is simply nothing to copy.
    if (!Files.exists(source)) {
      logger.info(AppContext.lang.entxt("FILE_DOES_NOT_EXIST", source.toString()));
      return true;
    }

    // An existing target file is never overwritten and counts as a failure, even if it matches the
    // source.
    if (Files.exists(target)) {
      logger.warn(AppContext.lang.entxt("FILE_EXISTS", target), AppContext.lang.txt("FILE_EXISTS", target));
      return false;
    }

    // Missing parent directories are created before the permission check, since isWritable on a
    // missing directory returns false.
    if (!Files.exists(targetDir)) {
      try {
        Files.createDirectories(targetDir);
      } catch (IOException e) {
        logger.warn(AppContext.lang.entxt("MKDIR_FAILED", targetDir), AppContext.lang.txt("MKDIR_FAILED", targetDir));
        return false;
      }
    }

    if (!Files.isReadable(source) || !Files.isWritable(targetDir)) {
      logger.warn(AppContext.lang.entxt("COPY_FILE_FAILED", source.toString(), target.toString()),
          AppContext.lang.txt("COPY_FILE_FAILED", source.toString(), target.toString()));
      return false;
    }

    try {
      logger.info(AppContext.lang.entxt("COPY_FILE", source, target));
      // Without copy options Files.copy refuses to replace a file, so a target that appears after
      // the exists check lands in the IOException branch.
      Files.copy(source, target);
    } catch (IOException e) {
      logger.warn(AppContext.lang.entxt("COPY_FILE_FAILED", source.toString(), target.toString()),
          AppContext.lang.txt("COPY_FILE_FAILED", source.toString(), target.toString()));
      return false;
    }
    return true;
  }

  /**
   * Get the name of the wallet parameter (ENCRYPTION_WALLET_LOCATION or WALLET_LOCATION) defined in sqlnet.ora.
   * @param sqlnet SqlNetFIle type onject
   * @return parameter name (or null if none is defined)
   */
  private String getWalletParameter(SqlNetFile sqlnet) {
    String walletParameter = null;

    // When both parameters are defined, ENCRYPTION_WALLET_LOCATION wins; lookups ignore letter
    // case.
    if (sqlnet.getDefinition(ENCRYPTION_WALLET_LOCATION) != null) {
      walletParameter = ENCRYPTION_WALLET_LOCATION;
    } else if (sqlnet.getDefinition(WALLET_LOCATION) != null) {
      walletParameter = WALLET_LOCATION;
    }

    logger.info(AppContext.lang.entxt("WALLET_PARAMETER", sqlnet.toString(),
        walletParameter));

    return walletParameter;
  }

  /**
   * Get TDE wallet directory location from ENCRYPTION_WALLET_LOCATION or WALLET_LOCATION defined in sqlnet.ora.
   * @param sqlnet SqlNetFIle type onject
   * @return String object with directory (or null if not found)
   */
  private String getWalletLocation(SqlNetFile sqlnet) {
    final String walletParameter = getWalletParameter(sqlnet);
    String walletLocation = null;

    if (walletParameter != null) {
      // Null both when the parameter has no (DIRECTORY = ...) entry and when neither parameter
      // exists.
      walletLocation = sqlnet.getPropertyValue(walletParameter, DIRECTORY_PROPERTY);
    }

    logger.info(AppContext.lang.entxt("WALLET_LOCATION", sqlnet.toString(), walletLocation));

    return walletLocation;
  }
}
