// Stand-in for the Paper server API (io.papermc.paper.threadedregions.scheduler.AsyncScheduler).
package io.papermc.paper.threadedregions.scheduler;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/**
 * Tasks on a thread pool, timed in wall-clock units. A delay may be 0; a period must be positive.
 */
public interface AsyncScheduler {
    ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task);
    ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delay, TimeUnit unit);
    ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period, TimeUnit unit);
    /** Cancels the plugin's async tasks only. */
    void cancelTasks(Plugin plugin);
}
