/*
 * Flags an olap_page_pool_size setting in the pfile used before the upgrade, and the fixup deletes
 * it from the pfiles used during and after the upgrade. Both steps go through the engine's pfile
 * helpers.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.io.PFileOperation;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "upgdev_b", fixable = false, lastModified = "02/07/19")
public class olap_page_pool_size extends Check {

	public olap_page_pool_size(ChecksEngine engine) {
		super(engine);
		PDBCompatible = false;
		fixable = true;
		minIncVersion = "NONE";
		maxExcVersion = "NONE";
		introducedInRelease = "18";
		stage = Stage.PRECHECKS;
		severity = Severity.WARNING;
	}

	@Override
	public Action checkCode(String oh, String conName) throws Exception {
		String pFileParamValue = engine.getParamFromPFile("olap_page_pool_size", PFileScope.BEFORE_UPGRADE);
		// A null lookup means the parameter is absent from the before-upgrade pfile, which is the
		// passing case; any value at all, even an empty one, fails.
		if (pFileParamValue == null) {
			return Action.newJavaResult("SUCCESS");
		} else {
			return Action.newJavaResult("FAILURE");
		}
	}

	@Override
	public Action fixUpCode(String oh, String conName, boolean run) throws Exception {
		// Remove the parameter from the pfiles used during and after the upgrade
		String parameter = "olap_page_pool_size";
		String value = null;
		if (run) {
			// The DELETE operation is given a null value because no new value is written; the
			// before-upgrade pfile is never edited here.
			engine.fixUpPfile("olap_page_pool_size", value, PFileOperation.DELETE, PFileScope.DURING_UPGRADE);
			engine.fixUpPfile("olap_page_pool_size", value, PFileOperation.DELETE, PFileScope.AFTER_UPGRADE);
		}
		return Action.newJavaFix();
	}

}
