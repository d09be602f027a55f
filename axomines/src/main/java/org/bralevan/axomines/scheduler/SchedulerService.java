/*
 * Declares the scheduling calls the plugin uses to run work globally, at a location, for an entity
 * or asynchronously. The timer and delayed variants return a ScheduledTaskHandle; global timers
 * take ticks, while async ones take Durations.
 */
package org.bralevan.axomines.scheduler;

import java.time.Duration;

import org.bukkit.Location;
import org.bukkit.entity.Entity;

public interface SchedulerService {
    void global(Runnable runnable);
    ScheduledTaskHandle globalTimer(Runnable runnable, long delayTicks, long periodTicks);
    void region(Location location, Runnable runnable);
    void entity(Entity entity, Runnable runnable);
    void async(Runnable runnable);
    ScheduledTaskHandle asyncDelayed(Runnable runnable, Duration delay);
    ScheduledTaskHandle asyncTimer(Runnable runnable, Duration delay, Duration period);
    void shutdown();
}
