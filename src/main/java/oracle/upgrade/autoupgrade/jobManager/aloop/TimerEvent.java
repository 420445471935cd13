/*
 * A task the EventLoop runs again and again: first due initialDelay() plus timer() seconds after it
 * is added, then every timer() seconds.
 */
package oracle.upgrade.autoupgrade.jobManager.aloop;

public abstract class TimerEvent implements Runnable {

    /**
     * @return seconds between two runs
     */
    abstract int timer();

    /**
     * @return extra seconds before the first run; none by default
     */
    public int initialDelay() {
        return 0;
    }
}
