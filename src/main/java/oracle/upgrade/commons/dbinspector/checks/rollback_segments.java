/*
 * Reports rollback segments when the database does not use automatic undo. checkCode returns
 * SUCCESS directly for AUTO undo. Otherwise it queries the rollback segments, joined with their
 * segments and data files, and returns them as a serialized '@'-separated table with a fixed
 * header. There is no fixup.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.util.List;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
        contact = "upgdev4",
        fixable = false,
        lastModified = "10/10/18")

public class rollback_segments extends Check {

    public rollback_segments(ChecksEngine engine) {
        super(engine);

        // This check runs at CDB level and can't be fixed automatically.
        PDBCompatible = false;// True if this check runs at PDB-level,
        // False if CDB-level
        fixable = false;

        minIncVersion = "NONE";
        maxExcVersion = "NONE";
        introducedInRelease = "18";

        stage = Stage.PRECHECKS;
        severity = Severity.WARNING;
    }

    @Override
    public Action checkCode(String oh, String conName)
            throws Exception {

        // With AUTO undo mode, no rollback segments are inspected.
        if (engine.db_undo(conName).equals("AUTO")) {
            return Action.newJavaResult("SUCCESS");
        } else {

            // Each row is one '@'-joined string. Its fields are "tablespace / segment", segment,
            // tablespace, status, ON/OFF autoextend, KB in use (segment bytes /1024,
            // rounded up), next extent and max extents. Autoextend is ON when the summed
            // maxbytes-bytes headroom rounds above 0 KB. DECODE treats maxbytes 0 as no headroom.
            String rbs_segs = engine.assemble(
                    "SELECT t.tablespace_name||' / '|| r.segment_name||'@'|| r.segment_name||'@'||t.tablespace_name||",
                    "'@'||r.status||'@'||",
                    "       CASE ",
                    "              when round(SUM(DECODE(d.maxbytes, 0, 0, d.maxbytes-d.bytes)/1024)) > 0 THEN 'ON' ",
                    "              ELSE 'OFF' ",
                    "       END||'@'|| ",
                    "       ceil(max(t.bytes)/1024) ",
                    "||'@'||r.next_extent||'@'|| r.max_extents ",
                    " FROM SYS.dba_rollback_segs r ",
                    " JOIN SYS.dba_segments t on r.segment_name = t.segment_name ",
                    "      AND t.segment_type IN ('ROLLBACK', 'TYPE2 UNDO') ",
                    " JOIN sys.dba_data_files d on d.tablespace_name = t.tablespace_name ",
                    " WHERE r.owner='PUBLIC' OR ",
                    "       (r.owner='SYS' AND r.segment_name != 'SYSTEM') ",
                    "GROUP BY r.segment_name, t.tablespace_name, r.status, r.next_extent, r.max_extents ",
                    "ORDER BY t.tablespace_name, r.segment_name;");

            List<String> rollback_segs = sql.quickSQL(conName, rbs_segs);

            // The eight header fields must stay in step with the eight '@'-separated fields of
            // each row.
            String header = "Tablespace Name / Segment Name@Segment Name@Tablespace name@Status@Autoextend@Inuse@Next Extents@Max Extents";

            String reslt = engine.serializeTable(rollback_segs, "@", header);
            return Action.newJavaResult(reslt);
        }
   }
}
