/*
 * What the checks of one container run with: the configuration, a SQL client on the home of the
 * stage (source before the upgrade, target after it), the container's stage log, the snapshot's
 * constants, the three pfiles, the job's temp directory, and helpers that read the database
 * (archive destination, recovery area, tablespaces, undo and log modes) or shape text (assemble,
 * serializeTable, units). Before PL/SQL runs, every constant name in it (DB_VERSION_4_DOTS,
 * C_ORACLE_VERSION_REPORT, ...) is replaced by its value, so a block may test and print them.
 */
package oracle.upgrade.commons.dbinspector;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.io.PFileManager;
import oracle.upgrade.commons.io.PFileOperation;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.io.ResourceFinder;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.ArchiveInfo;
import oracle.upgrade.commons.pojos.RecoveryInfo;
import oracle.upgrade.commons.pojos.Tablespace;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.sql.ExecuteSql;

public class ChecksEngine {

    public enum Unit {
        Bytes(0), KB(1), MB(2), GB(3), TB(4);

        private final double factor;

        Unit(int power) {
            this.factor = Math.pow(1024, power);
        }
    }

    /**
     * Where the fix-up scripts live among the resources.
     */
    private static final String FIXUP_SCRIPTS = "preupgrade/fixups/";
    private static final Object SCRIPTS_LOCK = new Object();

    private final UpgLogger logger;
    private final UpgradeConfig uc;
    private final File beforeUpgPFile, duringUpgPFile, afterUpgPFile;
    private final SteadyData steadyData;
    private final String tempDir;
    private final ExecuteSql sql;

    public ChecksEngine(UpgLogger logger, UpgradeConfig uc, Stage stage, File beforeUpgPFile, File duringUpgPFile,
                        File afterUpgPFile, SteadyData steadyData, String tempDir) {
        this.logger = logger;
        this.uc = uc;
        this.beforeUpgPFile = beforeUpgPFile;
        this.duringUpgPFile = duringUpgPFile;
        this.afterUpgPFile = afterUpgPFile;
        this.steadyData = steadyData;
        this.tempDir = tempDir;
        this.sql = isTargetStage(stage) ? ExecuteSql.execFromTarget(logger, uc) : ExecuteSql.execFromSource(logger, uc);
    }

    /**
     * The post-upgrade stages query the upgraded database through the target home.
     */
    static boolean isTargetStage(Stage stage) {
        return stage == Stage.POSTCHECKS || stage == Stage.POSTFIXUPS;
    }

    /**
     * Runs SQL*Plus text in the container after replacing the constant names in it.
     *
     * @return the non-blank output lines; none for null text
     * @throws SQLException when the output has an error line
     */
    List<String> execute(String conName, String code) throws SQLException {
        return sql.quickSQL(conName, code == null ? null : replaceConstants(code));
    }

    /**
     * Longer names first, so a name that starts another one cannot break it.
     */
    String replaceConstants(String code) {
        List<String> names = new ArrayList<>(steadyData.getConstants().keySet());
        names.sort((a, b) -> b.length() - a.length());
        for (String name : names) {
            code = code.replace(name, String.valueOf(steadyData.getConstants().get(name)));
        }
        return code;
    }

    /**
     * @return the lines joined by new lines
     */
    public String assemble(String... lines) {
        return String.join("\n", lines);
    }

    /**
     * @return the value of a constant of the snapshot, or null
     */
    public String val(String key) {
        Object value = steadyData.getConstants().get(key);
        return value == null ? null : value.toString();
    }

    public UpgradeConfig getUpgradeConfig() {
        return uc;
    }

    /**
     * The log of the whole run, beside the container's stage log that the checks write to.
     */
    public UpgLogger getAutoUpgLogger() {
        return steadyData.getLogger();
    }

    UpgLogger getLogger() {
        return logger;
    }

    ExecuteSql getSql() {
        return sql;
    }

    /**
     * The directory for files a fixup prepares for the upgrade (the job's temp directory).
     */
    public String getFilesBase() {
        return tempDir;
    }

    /**
     * @return the value of the parameter in the pfile of the scope as written (quotes kept), or
     * null when the pfile has no such parameter
     */
    public String getParamFromPFile(String name, PFileScope scope) throws IOException {
        return PFileManager.newInstanceWithoutInstanceName(pfile(scope), logger).getParameterValue(name);
    }

    /**
     * Deletes the parameter from the pfile of the scope, or sets it to the value there.
     */
    public void fixUpPfile(String name, String value, PFileOperation operation, PFileScope scope) throws IOException {
        PFileManager manager = PFileManager.newInstanceWithoutInstanceName(pfile(scope), logger);
        if (operation == PFileOperation.DELETE) {
            manager.deleteParameter(name);
        } else {
            manager.setParameter(name, value);
        }
    }

    private File pfile(PFileScope scope) {
        switch (scope) {
            case BEFORE_UPGRADE:
                return beforeUpgPFile;
            case DURING_UPGRADE:
                return duringUpgPFile;
            default:
                return afterUpgPFile;
        }
    }

    /**
     * Copies the fix-up script from the resources into the temp directory, beside the scripts it
     * calls with @@, and returns its path.
     *
     * @throws IllegalArgumentException when there is no such script
     * @throws UncheckedIOException     when it cannot be copied
     */
    public String getPathToFixUpScript(String script) {
        File target = new File(tempDir, script);
        synchronized (SCRIPTS_LOCK) {
            try (InputStream in = new ResourceFinder(FIXUP_SCRIPTS + script).getResourceAsStream()) {
                if (in == null) {
                    throw new IllegalArgumentException(script);
                }
                File tmp = new File(tempDir, script + ".tmp");
                Files.copy(in, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
                Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return target.getAbsolutePath();
    }

    /**
     * The archive log destination of the database and the archive log an upgrade is expected to
     * write there: about the size of the dictionary (SYSTEM and SYSAUX in use in the root) for
     * each container. Nothing is expected outside ARCHIVELOG mode, and no destination is named when
     * the logs go to the recovery area.
     */
    public ArchiveInfo getArchiveInfo() throws SQLException, UpgException {
        if (!db_log_mode().equalsIgnoreCase("ARCHIVELOG")) {
            return new ArchiveInfo("", "", 0L);
        }
        List<String> dest = sql.quickSQL("CDB$ROOT", assemble(
                "SELECT dest_name||'#'||destination FROM v$archive_dest",
                " WHERE status = 'VALID' AND destination IS NOT NULL",
                "   AND destination <> 'USE_DB_RECOVERY_FILE_DEST'",
                " ORDER BY dest_id;"));
        if (dest.isEmpty()) {
            return new ArchiveInfo("", "", 0L);
        }
        String[] nameDest = dest.get(0).split("#", 2);
        return new ArchiveInfo(nameDest[1], nameDest[0], expectedRedo());
    }

    /**
     * The recovery area and what the upgrade needs of it: room for the expected archive log (and
     * flashback log, taken as much again) beside what is used now.
     */
    public RecoveryInfo getRecoveryInfo() throws SQLException, UpgException {
        List<String> rows = sql.quickSQL("CDB$ROOT",
                "SELECT name||'#'||space_limit||'#'||space_used FROM v$recovery_file_dest;");
        String[] fra = rows.isEmpty() ? new String[]{"", "0", "0"} : rows.get(0).split("#", -1);
        String name = fra[0];
        long limit = Long.parseLong(fra[1]);
        long used = Long.parseLong(fra[2]);
        boolean fraSet = !name.isEmpty();
        List<String> inFra = sql.quickSQL("CDB$ROOT", assemble(
                "SELECT COUNT(*) FROM v$archive_dest",
                " WHERE status = 'VALID' AND destination = 'USE_DB_RECOVERY_FILE_DEST';"));
        boolean archivelogInFra = fraSet && !inFra.isEmpty() && !inFra.get(0).equals("0");
        long expected = fraSet && db_log_mode().equalsIgnoreCase("ARCHIVELOG") ? expectedRedo() : 0L;
        if (!db_flashback_on().equals("0")) {
            expected *= 2;
        }
        Long minFraSize = used + expected;
        return new RecoveryInfo(name, fraSet, archivelogInFra, minFraSize, minFraSize - limit, limit, used, limit - used);
    }

    private long expectedRedo() throws SQLException {
        long dictionary = Long.parseLong(sql.quickSQL("CDB$ROOT",
                "SELECT NVL(SUM(bytes),0) FROM dba_segments WHERE tablespace_name IN ('SYSTEM','SYSAUX');").get(0));
        return dictionary * (uc.isCdb() ? uc.getPdbNamesList().size() + 1 : 1);
    }

    /**
     * @return the undo_management parameter of the container, upper-cased (AUTO or MANUAL)
     */
    public String db_undo(String conName) throws SQLException {
        List<String> rows = sql.quickSQL(conName, "SELECT UPPER(value) FROM v$parameter WHERE name = 'undo_management';");
        return rows.isEmpty() ? "" : rows.get(0);
    }

    /**
     * @return ARCHIVELOG, NOARCHIVELOG or MANUAL
     */
    public String db_log_mode() throws UpgException {
        return Utilities.getDBLogMode(uc, logger, sql);
    }

    /**
     * @return "0" when flashback is off, "1" when it is on
     */
    public String db_flashback_on() throws SQLException {
        return sql.quickSQL("CDB$ROOT", "SELECT DECODE(flashback_on, 'NO', 0, 1) FROM v$database;").get(0);
    }

    public double convertUnits(Unit from, Long value, Unit to) {
        return value * from.factor / to.factor;
    }

    /**
     * @param size a number of bytes, or a number with K, M, G, T or P after it (quotes allowed),
     *             e.g. 1500M
     */
    public long convertToBytes(String size) {
        String s = size.replace("'", "").replace("\"", "").trim().toUpperCase();
        int power = "KMGTP".indexOf(s.charAt(s.length() - 1)) + 1;
        if (power > 0) {
            s = s.substring(0, s.length() - 1).trim();
        }
        return (long) (Double.parseDouble(s) * Math.pow(1024, power));
    }

    /**
     * Renders rows of delimited fields as a text table under the delimited header, each column as
     * wide as its widest field and a dashed line under the header.
     */
    public String serializeTable(List<String> rows, String delim, String header) {
        List<String[]> table = new ArrayList<>();
        table.add(header.split(Pattern.quote(delim), -1));
        for (String row : rows) {
            table.add(row.split(Pattern.quote(delim), -1));
        }
        int columns = table.get(0).length;
        int[] widths = new int[columns];
        for (String[] fields : table) {
            for (int i = 0; i < columns && i < fields.length; i++) {
                widths[i] = Math.max(widths[i], fields[i].length());
            }
        }
        StringBuilder sb = new StringBuilder();
        for (int r = 0; r < table.size(); r++) {
            String[] fields = table.get(r);
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < columns; i++) {
                line.append(String.format("%-" + widths[i] + "s  ", i < fields.length ? fields[i] : ""));
            }
            sb.append(line.toString().replaceAll("\\s+$", "")).append('\n');
            if (r == 0) {
                for (int i = 0; i < columns; i++) {
                    sb.append("-".repeat(widths[i])).append(i < columns - 1 ? "  " : "");
                }
                sb.append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * The tablespaces the upgrade writes to - SYSTEM, SYSAUX, the undo tablespace and the
     * temporary tablespace of SYS - with their sizes in MB. The upgrade is taken to need 20% more
     * than is in use in SYSTEM and SYSAUX (at least 100 MB), and 150 MB of temporary space; the
     * undo need is added by the tablespaces check.
     */
    public List<Tablespace> tablespaces(String conName) throws SQLException {
        List<String> rows = sql.quickSQL(conName, assemble(
                "SELECT t.tablespace_name||'@'||t.contents||'@'||t.extent_management||'@'||",
                "       CEIL(f.alloc/1048576)||'@'||CEIL(NVL(s.free,0)/1048576)||'@'||",
                "       FLOOR(f.auto_avail/1048576)||'@'||f.auto||'@'||f.file_name",
                "  FROM dba_tablespaces t",
                "  JOIN (SELECT tablespace_name, SUM(bytes) alloc,",
                "               SUM(DECODE(autoextensible,'YES',GREATEST(maxbytes-bytes,0),0)) auto_avail,",
                "               MAX(autoextensible) auto, MIN(file_name) file_name",
                "          FROM dba_data_files GROUP BY tablespace_name",
                "        UNION ALL",
                "        SELECT tablespace_name, SUM(bytes),",
                "               SUM(DECODE(autoextensible,'YES',GREATEST(maxbytes-bytes,0),0)),",
                "               MAX(autoextensible), MIN(file_name)",
                "          FROM dba_temp_files GROUP BY tablespace_name) f",
                "    ON f.tablespace_name = t.tablespace_name",
                "  LEFT JOIN (SELECT tablespace_name, SUM(bytes) free FROM dba_free_space GROUP BY tablespace_name) s",
                "    ON s.tablespace_name = t.tablespace_name",
                " WHERE t.tablespace_name IN ('SYSTEM','SYSAUX')",
                "    OR t.tablespace_name = (SELECT UPPER(value) FROM v$parameter WHERE name = 'undo_tablespace')",
                "    OR t.tablespace_name = (SELECT temporary_tablespace FROM dba_users WHERE username = 'SYS')",
                " ORDER BY 1;"));
        List<Tablespace> tablespaces = new ArrayList<>();
        for (String row : rows) {
            String[] f = row.split("@", -1);
            if (f.length != 8) {
                continue;
            }
            String name = f[0];
            String contents = f[1];
            boolean temp = contents.equals("TEMPORARY");
            long allocated = Long.parseLong(f[3]);
            long inUse = temp ? 0L : allocated - Long.parseLong(f[4]);
            long autoExtendAvail = Long.parseLong(f[5]);
            boolean autoExtend = f[6].equals("YES");
            long available = allocated + autoExtendAvail;
            long req = temp ? 150L : name.equals("SYSTEM") || name.equals("SYSAUX") ? Math.max(100L, inUse / 5) : 0L;
            long minReq = inUse + req;
            long toIncrease = Math.max(0L, minReq - allocated);
            long addAlloc = Math.max(0L, minReq - available);
            tablespaces.add(new Tablespace(name, contents, f[7], allocated, inUse, autoExtendAvail, available, req,
                    toIncrease, minReq, addAlloc, autoExtend, temp, f[2].equals("LOCAL")));
        }
        return tablespaces;
    }
}
