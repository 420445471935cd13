/*
 * Runs timer events one at a time on a single-thread executor, driven by a daemon thread that
 * wakes at a fixed interval. Each event keeps its next due time in an insertion-ordered map. A
 * pass runs every due event in the order added, waits for it to finish and advances its due time
 * by its timer. Events must be added before start, since the sleep interval is fixed there. Stop
 * shuts the executor down and interrupts the loop thread.
 */
package oracle.upgrade.autoupgrade.jobManager.aloop;

import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.logger.UpgLogger;

/**
 * <br>
 * Simple table driven event loop aimed to perform timed event processing<br><br>
 * {@code
 * EventLoop ev = EventLoop.newInstance(someLogger);<br>
 * ev.addLast({@link TimerEvent} customEvent)<br>
 * &nbsp;&nbsp;&nbsp;.addLast({@link TimerEvent} customEvent1);<br>
 * ev.start();<br>
 * }
 */
public class EventLoop {
    /**
     * One worker thread, so a slow event delays the rest of the pass.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(1, runnable -> {
        Thread thread = Executors.defaultThreadFactory().newThread(runnable);
        thread.setName("exec_loop");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<TimerEvent, LocalDateTime> iEvents = new LinkedHashMap<>();
    private Thread thread = null;
    private final UpgLogger logger;

    private EventLoop(UpgLogger logger) {
        this.logger = logger;
    }

    /**
     * creates a new event loop
     *
     * @param logger logger
     * @return new instance
     */
    public static EventLoop newInstance(UpgLogger logger) {
        return new EventLoop(logger);
    }

    /**
     * @param event adds ${TimerEvent} to the end of the list
     * @return current ${EventLoop}
     */
    public EventLoop addLast(TimerEvent event) {
        // Example: initialDelay 15 and timer 30 make the first run due 45 seconds after this call.
        // Adding the same event again replaces its due time.
        LocalDateTime firstExecution =
                LocalDateTime.now().plusSeconds(event.initialDelay()).plusSeconds(event.timer());
        iEvents.put(event, firstExecution);
        return this;
    }

    /**
     * Starts execution of events
     */
    public void start() {
        if (iEvents.size() == 0) {
            return;
        }
        // Sleeps for the largest timer, at least one second; the first pass runs before any sleep.
        final int sleep = minSleepTime();
        thread = new Thread("event_loop") {

            @Override
            public void run() {
                do {
                    executeLoop();
                    try {
                        TimeUnit.SECONDS.sleep(sleep);
                    } catch (InterruptedException e) {
                        // Restores the interrupt so the loop condition ends the thread after stop.
                        Thread.currentThread().interrupt();
                    }
                } while (!Thread.currentThread().isInterrupted());
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * runs every event whose execution time is due
     * and schedules its next execution
     */
    private void executeLoop() {

        for (Map.Entry<TimerEvent, LocalDateTime> entry : iEvents.entrySet()) {
            TimerEvent event = entry.getKey();
            LocalDateTime nextEventExecution = entry.getValue();
            LocalDateTime now = LocalDateTime.now();
            if (executor.isShutdown()) {
                break;
            }
            // Due times advance from the scheduled time, not the run time. An event due at
            // 12:00:00 with timer 10 that runs at 12:00:30 is next due at 12:00:10, so it runs
            // again on the following pass.
            if (nextEventExecution.compareTo(now) <= 0) {
                try {
                    Future<?> r = executor.submit(event);
                    // Replacing the value of an existing key is not a structural change to the
                    // LinkedHashMap, so the iteration continues.
                    iEvents.put(event, nextEventExecution.plusSeconds(event.timer()));

                    try {
                        // Waits for the event so events never overlap; an exception from it is
                        // logged and the pass goes on.
                        r.get();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    } catch (Exception e) {
                        logger.warn(AppContext.lang.entxt("JM_7"), e);
                    }
                } catch (RejectedExecutionException ignored) {
                }
            }
        }
    }


    /**
     * Stop execution of events
     */
    public void stop() {
        // shutdownNow interrupts a running event. Later submits are rejected and skipped, and the
        // isShutdown check ends a pass early. The thread is null if start found no events.
        executor.shutdownNow();
        if (this.thread != null) {
            this.thread.interrupt();
        }
    }

    /**
     * Returns the largest timer among the events, not the smallest. Example: timers 30 and 10 give
     * 30, and no events give 1.
     */
    private int minSleepTime() {
        int seconds = 1;
        for (Map.Entry<TimerEvent, LocalDateTime> e : iEvents.entrySet()) {
            TimerEvent event = e.getKey();
            if (seconds < event.timer()) {
                seconds = event.timer();
            }
        }
        return seconds;
    }
}
