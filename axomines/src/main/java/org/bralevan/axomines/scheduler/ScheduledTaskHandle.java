/*
 * Cancellable reference to a scheduled task; NOOP's cancel does nothing.
 */
package org.bralevan.axomines.scheduler;

@FunctionalInterface
public interface ScheduledTaskHandle {

    ScheduledTaskHandle NOOP = () -> {
    };

    void cancel();
}
