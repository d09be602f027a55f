/*
 * Runs mine resets. A global timer goes through every mine on each interval: it resets each due
 * mine and sends countdown messages to those not yet due. A reset fires a cancellable pre-reset
 * event, marks the mine as resetting and moves players out. It then builds block batches on async
 * tasks and refills one batch at a time on that batch's region scheduler, returning to the global
 * scheduler between batches. When the queue runs out, the mine is finished and saved, the finish
 * is announced, effects play and the post-reset event fires. No tick runs until start is called.
 */
package org.bralevan.axomines.mines;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bralevan.axomines.api.event.MineCompleteEvent;
import org.bralevan.axomines.api.event.MinePostResetEvent;
import org.bralevan.axomines.api.event.MinePreResetEvent;
import org.bralevan.axomines.api.event.MineResetEvent;
import org.bralevan.axomines.config.ConfigurationService;
import org.bralevan.axomines.lang.LanguageService;
import org.bralevan.axomines.scheduler.ScheduledTaskHandle;
import org.bralevan.axomines.scheduler.SchedulerService;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class MineResetService {
    private final Plugin plugin;
    private final ConfigurationService configurationService;
    private final SchedulerService schedulerService;
    private final LanguageService languageService;
    private final MineManager mineManager;
    /**
     * Keys of countdowns already sent, built from the mine name, the seconds left and the
     * next-reset time in epoch milliseconds. Each countdown step goes out once per reset cycle,
     * even when several ticks land on the same second.
     */
    private final Set<String> countdownSent = ConcurrentHashMap.newKeySet();
    /**
     * Starts as NOOP so that start and shutdown can call cancel before any real timer exists.
     */
    private ScheduledTaskHandle timer = ScheduledTaskHandle.NOOP;

    public MineResetService(
            Plugin plugin,
            ConfigurationService configurationService,
            SchedulerService schedulerService,
            LanguageService languageService,
            MineManager mineManager
    ) {
        this.plugin = plugin;
        this.configurationService = configurationService;
        this.schedulerService = schedulerService;
        this.languageService = languageService;
        this.mineManager = mineManager;
    }

    public void start() {
        // Cancelling first means calling start again, as restart does, does not leave two timers
        // running.
        timer.cancel();
        // Seconds times 20 ticks per second, so an interval of 5 seconds gives a 100-tick delay
        // and period.
        long period = configurationService.resetTickIntervalSeconds() * 20L;
        timer = schedulerService.globalTimer(this::tick, period, period);
    }

    public void restart() {
        start();
    }

    public void shutdown() {
        timer.cancel();
    }

    public void reset(Mine mine, ResetCause cause) {
        // Skips null, inactive and already-resetting mines, so repeated triggers do not start
        // overlapping resets.
        if (mine == null || !mine.isActive() || mine.isResetting()) {
            return;
        }
        MinePreResetEvent preResetEvent = new MinePreResetEvent(mine, cause);
        Bukkit.getPluginManager().callEvent(preResetEvent);
        if (preResetEvent.isCancelled() || !mine.beginReset()) {
            return;
        }
        World world = mine.world().orElse(null);
        // With the world not loaded, the resetting flag is cleared at once so the mine does not
        // stay marked as resetting.
        if (world == null) {
            mine.finishReset();
            return;
        }
        Bukkit.getPluginManager().callEvent(new MineResetEvent(mine, cause));
        broadcast("mine.reset-start", mine, Map.of("mine", mine.getName()));
        // Players are moved out before any block changes.
        evacuatePlayers(mine);
        // After a 350 ms delay, a second async task builds the batch queue, and processing then
        // starts on the global scheduler.
        schedulerService.asyncDelayed(() -> schedulerService.async(() -> {
            Queue<BlockBatch> batches = new ArrayDeque<>(mine.getRegion().batches(world, configurationService.resetBatchSize()));
            schedulerService.global(() -> processNextBatch(mine, cause, world, batches));
        }), Duration.ofMillis(350));
    }

    public void checkPercentageReset(Mine mine) {
        // Does nothing while the trigger is off or a reset is running, so a threshold crossed
        // during a reset does not start another.
        if (!configurationService.resetPercentageTriggerEnabled() || mine.isResetting()) {
            return;
        }
        if (mine.percentMined() >= mine.getPercentageResetThreshold()) {
            // The complete event fires even when the pre-reset event later cancels the reset.
            Bukkit.getPluginManager().callEvent(new MineCompleteEvent(mine));
            reset(mine, ResetCause.PERCENTAGE);
        }
    }

    private void tick() {
        Instant now = Instant.now();
        for (Mine mine : mineManager.getMines()) {
            if (!mine.isActive() || mine.isResetting()) {
                continue;
            }
            // Zero or negative time means the reset is due; a next reset 2 s in the past gives -2
            // s and an AUTOMATIC reset.
            Duration remaining = Duration.between(now, mine.getNextReset());
            if (remaining.isNegative() || remaining.isZero()) {
                reset(mine, ResetCause.AUTOMATIC);
                continue;
            }
            sendCountdowns(mine, remaining);
        }
    }

    private void sendCountdowns(Mine mine, Duration remaining) {
        // toSeconds truncates, so 9.8 s left counts as 9, and a message is sent only if that
        // number is in the configured countdown list.
        long seconds = remaining.toSeconds();
        if (!configurationService.resetCountdownSeconds().contains((int) seconds)) {
            return;
        }
        // The next-reset timestamp makes the keys differ from cycle to cycle, so the same second
        // is announced again before the next reset.
        String marker = mine.getName() + ":" + seconds + ":" + mine.getNextReset().toEpochMilli();
        if (!countdownSent.add(marker)) {
            return;
        }
        broadcast("mine.reset-countdown", mine, Map.of(
                "mine", mine.getName(),
                "seconds", Long.toString(seconds)
        ));
    }

    private void processNextBatch(Mine mine, ResetCause cause, World world, Queue<BlockBatch> batches) {
        // Each call takes one batch, and the next call is scheduled only after that batch is
        // written, so batches run one after another in queue order.
        BlockBatch batch = batches.poll();
        if (batch == null) {
            // An empty queue ends the reset: the flag is cleared, the mine is saved, the finish
            // message goes out, effects play, then the post-reset event fires.
            mine.finishReset();
            mineManager.save(mine);
            broadcast("mine.reset-finish", mine, Map.of("mine", mine.getName()));
            playResetEffects(mine);
            Bukkit.getPluginManager().callEvent(new MinePostResetEvent(mine, cause));
            return;
        }
        schedulerService.region(batch.anchor(), () -> {
            // With skipping on, a batch in an unloaded chunk is left unchanged but still counts as
            // done. With skipping off, every batch is written.
            if (!configurationService.skipUnloadedChunks() || world.isChunkLoaded(batch.chunkX(), batch.chunkZ())) {
                for (BlockPos position : batch.positions()) {
                    // A material is drawn from the palette separately for each block.
                    Material material = mine.getPalette().choose();
                    // The false argument sets the block without applying physics updates.
                    world.getBlockAt(position.x(), position.y(), position.z()).setType(material, false);
                }
            }
            schedulerService.global(() -> processNextBatch(mine, cause, world, batches));
        });
    }

    private void evacuatePlayers(Mine mine) {
        Location spawn = mine.spawnLocation().orElse(null);
        if (spawn == null) {
            // The warning tells a missing spawn point apart from a spawn whose world is not
            // loaded. Either way nobody is teleported, and the reset still goes ahead.
            if (mine.getSpawnPoint().isEmpty()) {
                plugin.getLogger().warning("Mine " + mine.getName() + " has no safe spawn. Use /axomines setspawn " + mine.getName() + ".");
            } else {
                plugin.getLogger().warning("Mine " + mine.getName() + " safe spawn world is not loaded.");
            }
            return;
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            // The containment check and the teleport run on each player's own entity scheduler.
            schedulerService.entity(player, () -> {
                if (!mine.contains(player.getLocation())) {
                    return;
                }
                player.teleportAsync(spawn);
                player.sendMessage(languageService.component(player, mine, "mine.evacuating", Map.of("mine", mine.getName())));
            });
        }
    }

    private void broadcast(String path, Mine mine, Map<String, String> placeholders) {
        if (!configurationService.resetBroadcastEnabled()) {
            return;
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            player.sendMessage(languageService.component(player, mine, path, placeholders));
            if (configurationService.resetActionbarEnabled()) {
                player.sendActionBar(languageService.component(player, mine, path, placeholders));
            }
        }
        // Also logs a plain-text copy, built with no player.
        plugin.getLogger().info(languageService.plain(null, mine, path, placeholders));
    }

    private void playResetEffects(Mine mine) {
        if (!configurationService.resetSoundEnabled() && !configurationService.resetParticlesEnabled()) {
            return;
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Effects reach players inside the mine or anywhere in the mine's world; players in
            // other worlds are skipped.
            if (!mine.contains(player.getLocation()) && !player.getWorld().getName().equals(mine.getWorldName())) {
                continue;
            }
            if (configurationService.resetSoundEnabled()) {
                player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.7f, 1.0f);
            }
            if (configurationService.resetParticlesEnabled()) {
                // Twelve particles spread 0.5 blocks on each axis around a point one block above
                // the player's feet, with zero speed.
                player.spawnParticle(Particle.END_ROD, player.getLocation().add(0, 1, 0), 12, 0.5, 0.5, 0.5, 0.0);
            }
        }
    }
}
