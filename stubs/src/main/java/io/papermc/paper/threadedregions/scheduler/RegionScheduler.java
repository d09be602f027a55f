// Stand-in for the Paper server API (io.papermc.paper.threadedregions.scheduler.RegionScheduler).
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

/**
 * Tasks on the region owning a location's chunk; a task scheduled without delay runs on the next
 * tick.
 */
public interface RegionScheduler {
    ScheduledTask run(Plugin plugin, Location location, Consumer<ScheduledTask> task);
}
