/*
 * Thread counts of this JVM for the status command.
 */
package oracle.upgrade.autoupgrade.utils.profiler;

import java.lang.management.ManagementFactory;

public final class ThreadsProfiler {

    private ThreadsProfiler() {
    }

    /**
     * @return the most live threads at one time since the JVM started
     */
    public static int getMaxThread() {
        return ManagementFactory.getThreadMXBean().getPeakThreadCount();
    }

    /**
     * @return the live threads now
     */
    public static int getCurrentThreadCount() {
        return ManagementFactory.getThreadMXBean().getThreadCount();
    }
}
