// Stand-in for the Paper server API (io.papermc.paper.threadedregions.scheduler.EntityScheduler).
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/**
 * Tasks that follow one entity. When the entity is removed before a task runs, the task is dropped
 * and its retired callback (may be null) runs instead. Delays and periods are in ticks, at least 1.
 */
public interface EntityScheduler {
    /** False when the entity is already removed; a delay under 1 counts as 1. */
    boolean execute(Plugin plugin, Runnable run, Runnable retired, long delay);
    /** Null when the entity is already removed. */
    ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired);
    ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks);
    ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long initialDelayTicks, long periodTicks);
}
