// Stand-in for the Paper server API (io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler).
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/**
 * Tasks on the global region (the server thread). Delays and periods are in ticks and must be at
 * least 1; a task scheduled without delay runs on the next tick.
 */
public interface GlobalRegionScheduler {
    ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task);
    ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks);
    /** Cancels the plugin's global tasks only. */
    void cancelTasks(Plugin plugin);
}
