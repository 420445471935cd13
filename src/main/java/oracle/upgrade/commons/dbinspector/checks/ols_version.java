/*
 * Warns when the OLS component is loaded but its registry version can't be upgraded directly. It
 * runs three queries: whether OLS is loaded, the CATPROC version and the OLS version. The check
 * passes when OLS is not loaded, when OLS matches CATPROC, or when the converted OLS version is in
 * the engine's C_UPGRADABLE_VERSIONS list.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "upgdev_c", fixable = false, lastModified = "10/10/18")
public class ols_version extends Check {
	public ols_version(ChecksEngine engine) {
		super(engine);
		PDBCompatible = true;
		fixable = false;
		minIncVersion = "NONE";
		maxExcVersion = "NONE";
		stage = Stage.PRECHECKS;
		severity = Severity.WARNING;
	}

	@Override
	public Action checkCode(String oh, String conName) throws SQLException {
		String ols_loaded_q = "SELECT nvl(dbms_registry.is_loaded('OLS'),0) from dual;";
		String ols_loaded = sql.quickSQL(conName, ols_loaded_q).get(0);

		// The nvl turns a null load status into 0, so a missing OLS registry entry also passes.
		if (ols_loaded.equals("0"))
			return Action.newJavaResult("SUCCESS");

		String catproc_version_q = "SELECT version FROM sys.registry$ WHERE cid = 'CATPROC';";
		String catproc_version = sql.quickSQL(conName, catproc_version_q).get(0);

		String ols_version_q = "SELECT version FROM sys.registry$ WHERE cid = 'OLS';";
		String ols_version = sql.quickSQL(conName, ols_version_q).get(0);
		String ols_version_n_dots;

		// The first two characters are read as the major release, and releases of 18 and later are
		// converted with a different dot count than older ones.
		if (Integer.parseInt(ols_version.substring(0, 2)) >= 18) {
			ols_version_n_dots = Utilities.convert_version_to_n_dots(ols_version, 0);
		} else {
			ols_version_n_dots = Utilities.convert_version_to_n_dots(ols_version, 3);
		}

		if (ols_version.equals(catproc_version)
				|| ("," + engine.val("C_UPGRADABLE_VERSIONS") + ",").contains("," + ols_version_n_dots + ","))
			return Action.newJavaResult("SUCCESS");

		return Action.newJavaResult("FAILURE");
	}
}
