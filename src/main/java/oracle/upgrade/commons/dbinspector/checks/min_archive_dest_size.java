/*
 * Reports an error when the archive log destination lacks room for the minimum amount of archive
 * log the engine expects the upgrade to generate. Everything runs in Java from the engine's
 * ArchiveInfo, and no SQL is issued.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.io.File;
import java.io.IOException;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.ArchiveInfo;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Archive destination size inspector.
 */
@CheckInfo(contact = "cmlim", fixable = false, lastModified = "02/28/19")
public class min_archive_dest_size extends Check
{

    public min_archive_dest_size(ChecksEngine engine)
    {
	super(engine);
	PDBCompatible = false;
	fixable = false;
	minIncVersion = "NONE";
	maxExcVersion = "NONE";
	stage = Stage.PRECHECKS;
	severity = Severity.ERROR;
    }

    @Override
    public Action checkCode(String oh, String conName) throws Exception
    {
	ArchiveInfo ai = engine.getArchiveInfo();
	File destination = new File(ai.getDestination());
	String dest_name = ai.getDestName();
	long min_archivelog_gen = ai.getMinArchiveGen();

	boolean enoughFreeSpaceInHD;
	try
	{
	    // A path that is not a directory gives false without measuring space, and a failure to
	    // measure also counts as not enough. Equal space is enough: 500 required with 500 usable
	    // passes.
	    enoughFreeSpaceInHD = destination.isDirectory()
		    && Utilities.getUsableSpace(destination.getPath(),
			    logger) >= min_archivelog_gen;
	}
	catch (IOException e)
	{
	    enoughFreeSpaceInHD = false;
	}

	// Nothing is reported when nothing is required or no destination name is known. Otherwise a
	// shortfall gives 'path#name#required#'.
	if ((min_archivelog_gen > 0)  && (! dest_name.isEmpty()) && !enoughFreeSpaceInHD)
	{
	    return Action.newJavaResult(destination + "#" + dest_name + "#"
		    + min_archivelog_gen + "#");
        }
	return Action.newJavaResult("SUCCESS");
    }

}
