/*
 * Constants shared by the whole program: platform facts and the UPG error codes. Each ERRORnnnn is
 * the code "UPG-nnnn" that errors.properties describes (UPG-nnnn.ERROR/.CAUSE/.ACTION); callers raise
 * it alone or as "code#detail".
 */
package oracle.upgrade.commons.context;

import java.io.File;

public final class Constants {

    private Constants() {
    }

    /**
     * File.separator is "\" on Windows and "/" elsewhere. pfileForTZUpgPath is built from it, and
     * this value is not a compile-time constant, so it must stay declared above pfileForTZUpgPath:
     * static initialisers run in textual order, and a later declaration would still be null when
     * used.
     */
    public static final String FILE_SEP = File.separator;
    /**
     * This is the running platform's separator, "\r\n" on Windows and "\n" elsewhere, so text
     * built with it differs between platforms.
     */
    public static final String NEW_LINE = System.lineSeparator();
    /**
     * An unset os.name gives "", which yields false. Lower-casing lets any capitalisation of a
     * name beginning with "windows" match, so each Windows name counts. Like FILE_SEP, this must
     * stay above pfileForTZUpgPath, which reads it during class initialisation.
     */
    public static final boolean IS_WINDOWS = System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    /**
     * Available processors, at least 2: callers size pools with CPU_CORES / 2.
     */
    public static final int CPU_CORES = Math.max(2, Runtime.getRuntime().availableProcessors());
    /**
     * Path of cmd.exe, which runs the commands on Windows.
     */
    public static final String WINDOWS_CMD_PTH = System.getenv("ComSpec") != null ? System.getenv("ComSpec")
            : "C:\\Windows\\System32\\cmd.exe";
    /**
     * Directory of the pfile under a home, appended to the target home: dbs, or database on Windows.
     */
    public static final String pfileForTZUpgPath = FILE_SEP + (IS_WINDOWS ? "database" : "dbs");

    /**
     * The number in each field name matches the digits of its code, e.g. ERROR1300 is "UPG-1300".
     * These are compile-time constants, so the compiler copies their values into every class that
     * uses them, and changing one needs those classes recompiled. The codes are not contiguous (no
     * 1304, 1305 or 1307), so each code used needs its own field here.
     */
    public static final String ERROR1300 = "UPG-1300";
    public static final String ERROR1301 = "UPG-1301";
    public static final String ERROR1302 = "UPG-1302";
    public static final String ERROR1303 = "UPG-1303";
    public static final String ERROR1306 = "UPG-1306";
    public static final String ERROR1308 = "UPG-1308";
    public static final String ERROR1309 = "UPG-1309";
    public static final String ERROR1310 = "UPG-1310";
    public static final String ERROR1311 = "UPG-1311";
    public static final String ERROR1312 = "UPG-1312";
    public static final String ERROR1313 = "UPG-1313";
    public static final String ERROR1314 = "UPG-1314";
    public static final String ERROR1315 = "UPG-1315";
    public static final String ERROR1316 = "UPG-1316";
    public static final String ERROR1317 = "UPG-1317";
    public static final String ERROR1318 = "UPG-1318";
    public static final String ERROR1400 = "UPG-1400";
    public static final String ERROR1401 = "UPG-1401";
    public static final String ERROR1402 = "UPG-1402";
    public static final String ERROR1403 = "UPG-1403";
    public static final String ERROR1404 = "UPG-1404";
    public static final String ERROR1405 = "UPG-1405";
    public static final String ERROR1406 = "UPG-1406";
    public static final String ERROR1407 = "UPG-1407";
    public static final String ERROR1408 = "UPG-1408";
    public static final String ERROR1409 = "UPG-1409";
    public static final String ERROR1410 = "UPG-1410";
    public static final String ERROR1411 = "UPG-1411";
    public static final String ERROR1412 = "UPG-1412";
    public static final String ERROR1414 = "UPG-1414";
    public static final String ERROR1415 = "UPG-1415";
    public static final String ERROR1416 = "UPG-1416";
    public static final String ERROR1417 = "UPG-1417";
    public static final String ERROR1418 = "UPG-1418";
    public static final String ERROR1419 = "UPG-1419";
    /**
     * The 1500 group has gaps too, from 1500 straight to 1509, so a missing field does not mean a
     * missing code.
     */
    public static final String ERROR1500 = "UPG-1500";
    public static final String ERROR1509 = "UPG-1509";
    public static final String ERROR1510 = "UPG-1510";
    public static final String ERROR1511 = "UPG-1511";
    public static final String ERROR1513 = "UPG-1513";
    public static final String ERROR1514 = "UPG-1514";
    public static final String ERROR1600 = "UPG-1600";
    public static final String ERROR1601 = "UPG-1601";
    public static final String ERROR1602 = "UPG-1602";
    public static final String ERROR1603 = "UPG-1603";
    public static final String ERROR1604 = "UPG-1604";
    public static final String ERROR1605 = "UPG-1605";
    public static final String ERROR1606 = "UPG-1606";
    public static final String ERROR1607 = "UPG-1607";
    public static final String ERROR1608 = "UPG-1608";
    /**
     * ERROR1699 stands apart from the 1600 to 1608 run; a new 16xx code must not be taken to be
     * 1609 without checking it.
     */
    public static final String ERROR1699 = "UPG-1699";
    public static final String ERROR1704 = "UPG-1704";
    public static final String ERROR1705 = "UPG-1705";
    public static final String ERROR1708 = "UPG-1708";
    public static final String ERROR1709 = "UPG-1709";
    public static final String ERROR1800 = "UPG-1800";
    public static final String ERROR1900 = "UPG-1900";
    public static final String ERROR1901 = "UPG-1901";
    public static final String ERROR2000 = "UPG-2000";
    public static final String ERROR2001 = "UPG-2001";
    public static final String ERROR2002 = "UPG-2002";
    public static final String ERROR2003 = "UPG-2003";
    /**
     * The list ends with the 3000 group, which skips 3002.
     */
    public static final String ERROR3000 = "UPG-3000";
    public static final String ERROR3001 = "UPG-3001";
    public static final String ERROR3003 = "UPG-3003";
    public static final String ERROR3004 = "UPG-3004";
    public static final String ERROR3005 = "UPG-3005";
}
