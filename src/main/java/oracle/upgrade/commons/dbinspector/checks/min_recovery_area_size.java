/*
 * For databases with a fast recovery area set and running in ARCHIVELOG mode, checks that the area
 * can hold the minimum size the upgrade needs. It can fix this by writing a larger
 * db_recovery_file_dest_size into the upgrade pfiles. checkCode compares the pfile value and the
 * free disk space against the engine's RecoveryInfo. fixUpCode reads the same RecoveryInfo and
 * refuses to write when the disk is too small.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.io.File;
import java.io.IOException;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.io.PFileOperation;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.RecoveryInfo;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Recovery area size inspector.
 */
@CheckInfo(contact = "cmlim", fixable = true, lastModified = "02/28/19")
public class min_recovery_area_size extends Check
{

    public min_recovery_area_size(ChecksEngine engine)
    {
	super(engine);
	PDBCompatible = false;
	fixable = true;
	minIncVersion = "NONE";
	maxExcVersion = "NONE";
	stage = Stage.PRECHECKS;
	severity = Severity.ERROR;
    }

    @Override
    public Action checkCode(String oh, String conName) throws Exception
    {
	String db_recovery_modes = null;
	String db_recovery_logs = null;
	RecoveryInfo ri = engine.getRecoveryInfo();
	File riName = new File(ri.getName());

	// With no recovery area set, the check passes before any disk or pfile is looked at.
	if (!ri.get_db_fra_set())
	    return Action.newJavaResult("SUCCESS");
	boolean enoughFreeSpaceInHD;
	try
	{
	    // Usable space must be strictly greater than the minimum, so equality fails here. A
	    // measuring failure is logged with UNKNOWN as the usable size and counts as not enough.
	    enoughFreeSpaceInHD = riName.isDirectory() && Utilities
		    .getUsableSpace(ri.getName(), logger) > ri.getMinFraSize();
	}
	catch (IOException e)
	{
	    enoughFreeSpaceInHD = false;
	    logger.error(
			AppContext.lang.entxt("MIN_RECOVERY_SIZE_UNAVAILABLE",
				ri.getMinFraSize(), ri.getName(), "UNKNOWN"),
			AppContext.lang.txt("MIN_RECOVERY_SIZE_UNAVAILABLE",
				ri.getMinFraSize(), ri.getName(), "UNKNOWN"));
	}

	//get the DB log mode.
	String db_log_mode = engine.db_log_mode();
	// Any other log mode passes. The two labels only shape the report. Archivelog alone gives
	// 'archivelog mode' with 'archived logs' or null. Flashback, when on (any value but "0"),
	// gives 'archivelog and flashback' with 'archived and flashback logs' or 'flashback logs'.
	// Which logs label is used depends on whether archived logs live in the recovery area.
	if (db_log_mode.equalsIgnoreCase("ARCHIVELOG"))
	{
	    db_recovery_modes = "archivelog mode";
	    if (ri.get_is_archivelog_in_fra())
	    {
		db_recovery_logs = "archived logs";
	    }
	    else
	    {
		db_recovery_logs = null;
	    }
	    if (!engine.db_flashback_on().equalsIgnoreCase("0"))
	    {
		db_recovery_modes = "archivelog and flashback";
		if (ri.get_is_archivelog_in_fra())
		{
		    db_recovery_logs = "archived and flashback logs";
		}
		else
		{
		    db_recovery_logs = "flashback logs";
		}
	    }
	    String pFileParamValue = engine.getParamFromPFile(
		    "db_recovery_file_dest_size",
		    PFileScope.DURING_UPGRADE);

	    boolean paramInpFile = (pFileParamValue != null);
	    // The minimum is converted from bytes to megabytes and truncated, so 1500.7 MB becomes
	    // "1500M". A pfile value at least that large passes at once, which is the state fixUpCode
	    // leaves behind.
	    String newSizeMB =  (long) engine.convertUnits( ChecksEngine.Unit.Bytes, ri.getMinFraSize(), ChecksEngine.Unit.MB ) + "M";

	    if (paramInpFile && engine.convertToBytes(pFileParamValue) >= engine.convertToBytes(newSizeMB))
		return Action.newJavaResult("SUCCESS");
     	    // Otherwise it passes only when no additional size is needed and the disk has room.
     	    // The report holds seven '#'-terminated fields: modes, logs, area path, limit, used,
     	    // available and minimum size.
     	    if (ri.getAdditionalSize() <= 0 && enoughFreeSpaceInHD)
	    {
		return Action.newJavaResult("SUCCESS");
	    }
	    return Action.newJavaResult(db_recovery_modes + "#" + db_recovery_logs + "#" + ri.getName()
					+ "#" + ri.getLimit() + "#" + ri.getUsed()
					+ "#" + ri.getAvail() + "#"
					+ ri.getMinFraSize() + "#");
	}
	return Action.newJavaResult("SUCCESS");
    }

    @Override
    public Action fixUpCode(String oh, String conName, boolean run)
	    throws Exception
    {
	if (run)
	{
	    RecoveryInfo ri = engine.getRecoveryInfo();
	    Long usableSpace = Utilities.getUsableSpace(ri.getName(), logger);
	    Long new_spacelimit = ri.getMinFraSize();
	    // Too little usable space is logged and thrown as an IOException before either pfile
	    // changes; an IOException from measuring the space also goes to the caller.
	    if (usableSpace < new_spacelimit)
	    {
		logger.error(
			AppContext.lang.entxt("MIN_RECOVERY_SIZE_UNAVAILABLE",
				new_spacelimit, ri.getName(), usableSpace),
			AppContext.lang.txt("MIN_RECOVERY_SIZE_UNAVAILABLE",
				new_spacelimit, ri.getName(), usableSpace));
		throw new IOException (
			AppContext.lang.entxt("MIN_RECOVERY_SIZE_UNAVAILABLE",
			new_spacelimit, ri.getName(), usableSpace));
	    }
	    // The same truncated megabyte value goes to both scopes, matching what checkCode compares
	    // against.
	    String newSizeMB =  (long) engine.convertUnits( ChecksEngine.Unit.Bytes, new_spacelimit, ChecksEngine.Unit.MB ) + "M";
	    engine.fixUpPfile("db_recovery_file_dest_size", newSizeMB,
			      PFileOperation.UPDATE_OR_ADD, PFileScope.DURING_UPGRADE);
	    engine.fixUpPfile("db_recovery_file_dest_size", newSizeMB,
			      PFileOperation.UPDATE_OR_ADD, PFileScope.AFTER_UPGRADE);
	}
	return Action.newJavaFix();
    }


}
