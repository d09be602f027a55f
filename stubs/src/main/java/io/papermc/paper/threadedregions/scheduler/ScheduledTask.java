// Stand-in for the Paper server API (io.papermc.paper.threadedregions.scheduler.ScheduledTask).
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * A task handed to one of the schedulers.
 */
public interface ScheduledTask {
    Plugin getOwningPlugin();
    boolean isRepeatingTask();
    CancelledState cancel();
    ExecutionState getExecutionState();

    default boolean isCancelled() {
        ExecutionState state = getExecutionState();
        return state == ExecutionState.CANCELLED || state == ExecutionState.CANCELLED_RUNNING;
    }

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

    enum ExecutionState {
        IDLE,
        RUNNING,
        FINISHED,
        CANCELLED,
        CANCELLED_RUNNING
    }
}
