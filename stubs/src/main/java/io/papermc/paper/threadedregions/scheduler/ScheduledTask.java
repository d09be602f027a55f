// Stand-in for the Paper server API (io.papermc.paper.threadedregions.scheduler.ScheduledTask).
package io.papermc.paper.threadedregions.scheduler;

/**
 * A task handed to one of the schedulers.
 */
public interface ScheduledTask {
    CancelledState cancel();

    enum CancelledState {
        /** Cancelled now; it will not run. */
        CANCELLED_BY_CALLER,
        /** It was cancelled before. */
        CANCELLED_ALREADY,
        /** A one-shot task that is running now; it cannot be stopped. */
        RUNNING,
        /** A one-shot task that already ran. */
        ALREADY_EXECUTED,
        /** A repeating task that is running now; later runs are cancelled. */
        NEXT_RUNS_CANCELLED,
        NEXT_RUNS_CANCELLED_ALREADY
    }
}
