/*
 * Declares how the plugin runs work: globally, at a location, on an entity's scheduler or
 * asynchronously, with cancellable handles for repeating and delayed tasks.
 */
package org.bralevan.axomines.scheduler;

import java.time.Duration;

import org.bukkit.Location;
import org.bukkit.entity.Entity;

public interface SchedulerService {

    void global(Runnable task);

    ScheduledTaskHandle globalTimer(Runnable task, long initialDelayTicks, long periodTicks);

    void region(Location location, Runnable task);

    void entity(Entity entity, Runnable task);

    void async(Runnable task);

    ScheduledTaskHandle asyncDelayed(Runnable task, Duration delay);

    void shutdown();
}
