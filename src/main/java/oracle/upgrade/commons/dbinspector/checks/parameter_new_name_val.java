/*
 * Warns about initialization parameters in the pfile used during the upgrade that were replaced by
 * a parameter of another name taking its value in another form: a buffer count becomes a cache
 * size in bytes, and parallel_io_cap_enabled=TRUE becomes parallel_degree_limit=IO. The table gives
 * old name, new name and the first target release in which the old name is replaced. fixUpCode
 * deletes the old name from the pfiles used during and after the upgrade and, where the new name is
 * not set there yet, adds it with the converted value.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.io.PFileOperation;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "upgdev5", fixable = true, lastModified = "12/16/26")
public class parameter_new_name_val extends Check {

    /** Old name, new name, first target release in which the new name replaces the old one. */
    private static final String[][] REPLACED = {
            {"db_block_buffers", "db_cache_size", "10.1"},
            {"buffer_pool_keep", "db_keep_cache_size", "10.1"},
            {"buffer_pool_recycle", "db_recycle_cache_size", "10.1"},
            {"parallel_io_cap_enabled", "parallel_degree_limit", "12.1"},
    };

    /** The "buffers:n" part of a buffer pool setting such as "(buffers:1000, lru_latches:2)". */
    private static final Pattern BUFFERS = Pattern.compile("(?i)buffers\\s*:\\s*(\\d+)");

    public parameter_new_name_val(ChecksEngine engine) {
        super(engine);
        PDBCompatible = false;
        fixable = true;
        minIncVersion = "NONE";
        maxExcVersion = "NONE";
        stage = Stage.PRECHECKS;
        severity = Severity.WARNING;
    }

    @Override
    public Action checkCode(String oh, String conName) throws Exception {
        // A failure gives one field, each entry 'old=value -> new=value', e.g.
        // 'db_block_buffers=1000 -> db_cache_size=8192000'; a replacement with no value reads
        // 'old=value -> (removed)'.
        List<String> found = new ArrayList<String>();
        for (String[] r : replacedInPfile()) {
            found.add(r[0] + "=" + r[3] + " -> " + (r[4] == null ? "(removed)" : r[1] + "=" + r[4]));
        }
        if (found.isEmpty()) {
            return Action.newJavaResult("SUCCESS");
        }
        return Action.newJavaResult(String.join(", ", found) + "#");
    }

    @Override
    public Action fixUpCode(String oh, String conName, boolean run) throws Exception {
        if (run) {
            for (String[] r : replacedInPfile()) {
                for (PFileScope scope : new PFileScope[] {PFileScope.DURING_UPGRADE, PFileScope.AFTER_UPGRADE}) {
                    engine.fixUpPfile(r[0], null, PFileOperation.DELETE, scope);
                    // A value the DBA already gave the new name is kept.
                    if (r[4] != null && engine.getParamFromPFile(r[1], scope) == null) {
                        engine.fixUpPfile(r[1], r[4], PFileOperation.UPDATE_OR_ADD, scope);
                    }
                }
            }
        }
        return Action.newJavaFix();
    }

    /** Table rows whose old name is set in the during-upgrade pfile: old, new, release, value, new value. */
    private List<String[]> replacedInPfile() throws Exception {
        String target = engine.val("C_ORACLE_HIGH_VERSIONFULL");
        String blockSize = engine.getParamFromPFile("db_block_size", PFileScope.DURING_UPGRADE);
        long blockBytes = blockSize == null ? 8192 : Long.parseLong(unquote(blockSize));
        List<String[]> found = new ArrayList<String[]>();
        for (String[] r : REPLACED) {
            if (Utilities.cmpVersions(target, r[2], Utilities.occurs(r[2], '.')) < 0) {
                continue;
            }
            String value = engine.getParamFromPFile(r[0], PFileScope.DURING_UPGRADE);
            if (value != null) {
                found.add(new String[] {r[0], r[1], r[2], value, newValue(r[0], value, blockBytes)});
            }
        }
        return found;
    }

    /**
     * The value the new parameter takes, or null when the old setting needs no replacement:
     * parallel_io_cap_enabled gives IO only for TRUE; a buffer count, plain or in the
     * "(buffers:n, ...)" form, gives n times the block size in bytes.
     */
    static String newValue(String oldName, String oldValue, long blockBytes) {
        String value = unquote(oldValue);
        if (oldName.equals("parallel_io_cap_enabled")) {
            return value.equalsIgnoreCase("TRUE") ? "IO" : null;
        }
        Matcher m = BUFFERS.matcher(value);
        String buffers = m.find() ? m.group(1) : value;
        return String.valueOf(Long.parseLong(buffers) * blockBytes);
    }

    private static String unquote(String value) {
        return value.replace("'", "").replace("\"", "").trim();
    }
}
