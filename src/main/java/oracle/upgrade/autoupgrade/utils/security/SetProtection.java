/*
 * Keeps the files of a job private to the owner, and readable by the owner's group, because the
 * logs and generated scripts describe the database. Every file under the job directory gets
 * rw-r----- (0640) and every folder rwxr-x--- (0750); on Windows, where there are no such modes,
 * the files are left readable and writable by the owner only. It runs on a timer while jobs run,
 * so it never throws: a file it cannot change is only logged at debug level.
 */
package oracle.upgrade.autoupgrade.utils.security;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Set;
import java.util.stream.Stream;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.Constants;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public final class SetProtection {

    private static final int FILE_MODE = Constants.S_IRUSR | Constants.S_IWUSR | Constants.S_IRGRP;
    private static final int DIR_MODE = FILE_MODE | Constants.S_IXUSR | Constants.S_IXGRP;
    /** Permissions in the order of the mode bits, from 0400 down to 0001. */
    private static final PosixFilePermission[] BITS = {
        PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_EXECUTE,
        PosixFilePermission.GROUP_READ, PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_EXECUTE,
        PosixFilePermission.OTHERS_READ, PosixFilePermission.OTHERS_WRITE, PosixFilePermission.OTHERS_EXECUTE
    };

    /**
     * Protects everything under the job directory of the job's database.
     */
    public void setProtections(Job job, Settings settings, UpgLogger logger) {
        try {
            final UpgradeConfig uc = settings.getDbSettings(job.getDbname());
            final String jobDir = uc == null ? null : uc.path(Directories.JOB_DIRECTORY.name());
            if (jobDir == null || !new File(jobDir).isDirectory()) {
                return;
            }
            try (Stream<Path> paths = Files.walk(Paths.get(jobDir))) {
                paths.forEach(p -> protect(p, logger));
            }
        } catch (IOException | RuntimeException e) {
            logger.debug("File protections of job " + job.getJobId() + " not set: " + e.getMessage());
        }
    }

    private static void protect(Path path, UpgLogger logger) {
        try {
            final boolean dir = Files.isDirectory(path);
            if (oracle.upgrade.commons.context.Constants.IS_WINDOWS) {
                final File f = path.toFile();
                f.setReadable(false, false);
                f.setReadable(true, true);
                f.setWritable(false, false);
                f.setWritable(true, true);
                if (dir) {
                    f.setExecutable(false, false);
                    f.setExecutable(true, true);
                }
            } else {
                Files.setPosixFilePermissions(path, permissions(dir ? DIR_MODE : FILE_MODE));
            }
        } catch (IOException | RuntimeException e) {
            logger.debug("File protection not set on " + path + ": " + e.getMessage());
        }
    }

    private static Set<PosixFilePermission> permissions(int mode) {
        final Set<PosixFilePermission> set = EnumSet.noneOf(PosixFilePermission.class);
        for (int i = 0; i < BITS.length; i++) {
            if ((mode & (Constants.S_IRUSR >> i)) != 0) {
                set.add(BITS[i]);
            }
        }
        return set;
    }
}
