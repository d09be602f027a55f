// Stand-in for the Paper server API (io.papermc.paper.threadedregions.scheduler.EntityScheduler).
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/**
 * Tasks that follow one entity. When the entity is removed before a task runs, the task is dropped
 * and its retired callback (may be null) runs instead.
 */
public interface EntityScheduler {
    /** Runs on the next tick; null when the entity is already removed. */
    ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired);
}
