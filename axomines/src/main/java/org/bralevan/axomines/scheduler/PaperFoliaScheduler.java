package org.bralevan.axomines.scheduler;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * Runs on Paper's region-aware schedulers, which Paper and Folia both provide. Global timers are
 * in ticks and never start or repeat faster than one tick; async work is timed in milliseconds.
 */
public final class PaperFoliaScheduler implements SchedulerService {
    private final Plugin plugin;

    public PaperFoliaScheduler(Plugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void global(Runnable runnable) {
        Bukkit.getGlobalRegionScheduler().run(plugin, task -> runnable.run());
    }

    @Override
    public ScheduledTaskHandle globalTimer(Runnable runnable, long delayTicks, long periodTicks) {
        ScheduledTask task = Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin, scheduled -> runnable.run(), Math.max(1L, delayTicks), Math.max(1L, periodTicks));
        return task::cancel;
    }

    @Override
    public void region(Location location, Runnable runnable) {
        Bukkit.getRegionScheduler().run(plugin, location, task -> runnable.run());
    }

    /**
     * If the entity is gone, the task is dropped without running.
     */
    @Override
    public void entity(Entity entity, Runnable runnable) {
        entity.getScheduler().run(plugin, task -> runnable.run(), null);
    }

    @Override
    public void async(Runnable runnable) {
        Bukkit.getAsyncScheduler().runNow(plugin, task -> runnable.run());
    }

    @Override
    public ScheduledTaskHandle asyncDelayed(Runnable runnable, Duration delay) {
        ScheduledTask task = Bukkit.getAsyncScheduler().runDelayed(plugin, scheduled -> runnable.run(), delay.toMillis(), TimeUnit.MILLISECONDS);
        return task::cancel;
    }

    @Override
    public ScheduledTaskHandle asyncTimer(Runnable runnable, Duration delay, Duration period) {
        ScheduledTask task = Bukkit.getAsyncScheduler().runAtFixedRate(plugin, scheduled -> runnable.run(), delay.toMillis(), Math.max(1L, period.toMillis()), TimeUnit.MILLISECONDS);
        return task::cancel;
    }

    /**
     * Entity and region tasks are not cancelled here; they end with their entity or the server.
     */
    @Override
    public void shutdown() {
        Bukkit.getGlobalRegionScheduler().cancelTasks(plugin);
        Bukkit.getAsyncScheduler().cancelTasks(plugin);
    }
}
