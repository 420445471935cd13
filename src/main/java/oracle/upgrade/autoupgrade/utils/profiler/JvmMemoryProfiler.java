/*
 * Memory use of this JVM for the status command.
 */
package oracle.upgrade.autoupgrade.utils.profiler;

public final class JvmMemoryProfiler {

    private static final long MB = 1024L * 1024L;

    private JvmMemoryProfiler() {
    }

    /**
     * @return the heap in use and the most the heap may grow to, such as "120MB/4096MB"
     */
    public static String getMemoryUsage() {
        final Runtime runtime = Runtime.getRuntime();
        final long used = runtime.totalMemory() - runtime.freeMemory();
        return used / MB + "MB/" + runtime.maxMemory() / MB + "MB";
    }
}
