/*
 * Warns when the database time zone data version is newer than the time zone content version this
 * release reports as C_LTZ_CONTENT_VER, and can copy the matching time zone data files out of the
 * source home. checkCode reads the database version through Utilities.getTimeZone and compares it
 * with the engine value. fixUpCode reads that same version again to name the files to copy. It
 * copies them into a zoneinfo tree under the engine's files base, in a folder named for the
 * lowercased database name. The copy runs only when run is true and the source and target homes
 * differ.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.util.ArrayList;
import java.util.List;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "upgdev_a", fixable = true, lastModified = "02/12/19")
public class new_time_zones_exist extends Check {

	public new_time_zones_exist(ChecksEngine engine) {
		super(engine);
		PDBCompatible = true;
		fixable = true;
		minIncVersion = "NONE";
		maxExcVersion = "NONE";
		stage = Stage.PRECHECKS;
		severity = Severity.WARNING;
		mode = ExecutionMode.SHARED;
	}

	@Override
	public Action checkCode(String oh, String conName) throws UpgException {
		String result;
		// Both versions are parsed to int, so the comparison is numeric, and a non-numeric value
		// from either source throws NumberFormatException out of the check.
		int DB_TZ_VERSION = Integer.parseInt(Utilities.getTimeZone(uc, logger, sql, conName));
		int C_LTZ_CONTENT_VER = Integer.parseInt(engine.val("C_LTZ_CONTENT_VER"));
		// An equal or older database version passes; for example a database at 32 against a
		// content version of 32 or 33 gives SUCCESS.
		if (DB_TZ_VERSION <= C_LTZ_CONTENT_VER) {
			result = "SUCCESS";
		} else {
			// A failing result packs four '#'-separated fields: the four-dot database version, the
			// database time zone version, the release version and the content version, so 33
			// against 32 yields "<db version>#33#<release>#32".
			result = engine.val("DB_VERSION_4_DOTS") + "#" + DB_TZ_VERSION + "#"
					+ engine.val("C_ORACLE_VERSION_REPORT") + "#" + C_LTZ_CONTENT_VER;
		}
		return Action.newJavaResult(result);
	}

	@Override
	public Action fixUpCode(String oh, String conName, boolean run) throws UpgException {
		if (run) {
			// With identical source and target homes there is nothing separate to copy from, so
			// the fixup only logs NEW_TZ_FAIL and returns the fix action.
			if (uc.getSourceHome().equals(uc.getTargetHome())) {
				logger.warn(AppContext.lang.entxt("NEW_TZ_FAIL"), AppContext.lang.txt("NEW_TZ_FAIL"));
				return Action.newJavaFix();
			}
			// Files are read from <source home>/oracore/zoneinfo and written to <files
			// base>/<lowercased db name>/zoneinfo.
			String sourceDir = engine.getUpgradeConfig().getSourceHome() + Constants.FILE_SEP + "oracore"
					+ Constants.FILE_SEP + "zoneinfo";
			String preUpgDir = engine.getFilesBase() + Constants.FILE_SEP
					+ engine.getUpgradeConfig().getDbName().toLowerCase();
			String tmpTargetDir = preUpgDir + Constants.FILE_SEP + "zoneinfo";

			// The two lists are paired by index, so each source entry must sit at the same
			// position as its target; seven entries are the readme plus two .dat files in each of
			// the top, big and little folders.
			List<String> sourceZoneinfoFileList = new ArrayList<String>(7);
			List<String> targetZoneinfoFileList = new ArrayList<String>(7);
			String version = Utilities.getTimeZone(uc, logger, sql, conName);
			try {
				// The big and little target subfolders are created before any copy so that the
				// nested target paths exist.
				Utilities.createDir(tmpTargetDir + Constants.FILE_SEP + "big");
				Utilities.createDir(tmpTargetDir + Constants.FILE_SEP + "little");
				sourceZoneinfoFileList.add(sourceDir + Constants.FILE_SEP + "readme.txt");
				sourceZoneinfoFileList.add(sourceDir + Constants.FILE_SEP + "timezlrg_" + version + ".dat");
				sourceZoneinfoFileList.add(sourceDir + Constants.FILE_SEP + "timezone_" + version + ".dat");
				sourceZoneinfoFileList.add(sourceDir + Constants.FILE_SEP + "big" + Constants.FILE_SEP + "timezlrg_" + version + ".dat");
				sourceZoneinfoFileList.add(sourceDir + Constants.FILE_SEP + "big" + Constants.FILE_SEP + "timezone_" + version + ".dat");
				sourceZoneinfoFileList.add(sourceDir + Constants.FILE_SEP + "little" + Constants.FILE_SEP + "timezlrg_" + version + ".dat");
				sourceZoneinfoFileList.add(sourceDir + Constants.FILE_SEP + "little" + Constants.FILE_SEP + "timezone_" + version + ".dat");

				targetZoneinfoFileList.add(tmpTargetDir + Constants.FILE_SEP + "readme.txt");
				targetZoneinfoFileList.add(tmpTargetDir + Constants.FILE_SEP + "timezlrg_" + version + ".dat");
				targetZoneinfoFileList.add(tmpTargetDir + Constants.FILE_SEP + "timezone_" + version + ".dat");
				targetZoneinfoFileList.add(tmpTargetDir + Constants.FILE_SEP + "big" + Constants.FILE_SEP + "timezlrg_" + version + ".dat");
				targetZoneinfoFileList.add(tmpTargetDir + Constants.FILE_SEP + "big" + Constants.FILE_SEP + "timezone_" + version + ".dat");
				targetZoneinfoFileList.add(tmpTargetDir + Constants.FILE_SEP + "little" + Constants.FILE_SEP + "timezlrg_" + version + ".dat");
				targetZoneinfoFileList.add(tmpTargetDir + Constants.FILE_SEP + "little" + Constants.FILE_SEP + "timezone_" + version + ".dat");

				// Files are copied in list order, and an UpgException from any copy leaves the
				// loop, so later files in the list are not copied.
				for (int i = 0; i < sourceZoneinfoFileList.size(); i++) {
					Utilities.copyFile(sourceZoneinfoFileList.get(i), targetZoneinfoFileList.get(i));
				}
			} catch (UpgException e) {
				// A failed copy is logged in English and in the local language with the exception
				// message appended, and it is not rethrown, so the fixup still returns a normal
				// fix action.
				String msgeng = AppContext.lang.entxt( "TIMEZONE_FIXUP_FAILED" ) + e.getMessage();
				String msgloc = AppContext.lang.txt( "TIMEZONE_FIXUP_FAILED" ) + e.getMessage();
				engine.getAutoUpgLogger().error( msgeng, e, msgloc);
			}
		}
		return Action.newJavaFix();
	}
}
