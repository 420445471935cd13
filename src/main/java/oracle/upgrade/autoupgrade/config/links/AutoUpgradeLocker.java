/*
 * Creates or opens the lock file named by the gear and tries to take a non-blocking exclusive lock
 * on it. On success it stores the lock in the gear and hands control to the next link. Any failure
 * prints the message to standard error and throws IllegalStateException, so the chain does not
 * continue.
 */
package oracle.upgrade.autoupgrade.config.links;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.StandardOpenOption;

import oracle.upgrade.autoupgrade.config.CLILink;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.commons.context.AppContext;

/**
 * AutoUpgradeLocker checks if the tool is already running by taking an
 * exclusive lock on the lock file.
 */
public final class AutoUpgradeLocker extends CLILink {
    @Override
    public void process(SettingsGear gear) {
        File file = new File(gear.getLockFile());
        FileChannel fc;
        try {
            // CREATE lets the first run make the file. The error message names the logs base
            // rather than the file path.
            fc = FileChannel.open(file.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        } catch (IOException ioe) {
            System.err.println(AppContext.lang.txt("AUL_LOCK_FILE_ERR", gear.getLogsBase()));
            throw new IllegalStateException(AppContext.lang.txt("AUL_LOCK_FILE_ERR", gear.getLogsBase()));
        }
        FileLock fileLock;
        try {
            // tryLock returns at once with null when another program holds the lock, instead of
            // waiting for it.
            fileLock = fc.tryLock();
        } catch (IOException e) {
            closeQuietly(fc);
            System.err.println(AppContext.lang.txt("AUL_NO_LOCK_ACQUIRED"));
            throw new IllegalStateException(AppContext.lang.txt("AUL_NO_LOCK_ACQUIRED"));
        }
        if (fileLock == null) {
            closeQuietly(fc);
            System.err.println(AppContext.lang.txt("AUL_ALREADY_RUNNING"));
            throw new IllegalStateException(AppContext.lang.txt("AUL_ALREADY_RUNNING"));
        }

        gear.setFileLock(fileLock);
        // Normal operation
        nextLink(gear);
    }

    private static void closeQuietly(FileChannel fc) {
        try {
            fc.close();
        } catch (IOException ignored) {
            // nothing more can be done here
        }
    }
}
