/*
 * Runs mine resets: a global timer checks each active mine's next reset time, sends configured
 * countdown broadcasts and starts resets that are due, while percentage triggers enter the same
 * reset path. A reset fires pre-reset and reset events, moves players in the mine to its spawn,
 * then after 350 ms builds block batches in a delayed async task. Batches are refilled one at a
 * time, each on its region's scheduler, with control passed back through the global scheduler
 * between them. An empty queue finishes, saves and announces the reset; a missing world or any
 * RuntimeException aborts it and schedules another attempt.
 */
package org.bralevan.axomines.mines;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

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
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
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
    private final MineBorderService borderService;
    /**
     * Markers of mine name, second and next reset time, so each countdown message goes out once
     * per scheduled reset even when ticks land in the same second more than once.
     */
    private final Set<String> countdownSent = ConcurrentHashMap.newKeySet();
    private ScheduledTaskHandle timer = ScheduledTaskHandle.NOOP;

    public MineResetService(Plugin plugin,
                            ConfigurationService configurationService,
                            SchedulerService schedulerService,
                            LanguageService languageService,
                            MineManager mineManager,
                            MineBorderService borderService) {
        this.plugin = plugin;
        this.configurationService = configurationService;
        this.schedulerService = schedulerService;
        this.languageService = languageService;
        this.mineManager = mineManager;
        this.borderService = borderService;
    }

    public void start() {
        // Cancelling first means a restart never leaves two timers running.
        this.timer.cancel();
        // Seconds are turned into ticks at 20 per second: an interval of 5 seconds is a period of
        // 100 ticks.
        long period = this.configurationService.resetTickIntervalSeconds() * 20L;
        this.timer = this.schedulerService.globalTimer(this::tick, period, period);
    }

    public void restart() {
        this.start();
    }

    public void shutdown() {
        this.timer.cancel();
    }

    public void reset(Mine mine, ResetCause cause) {
        if (mine == null || !mine.isActive() || mine.isResetting()) {
            return;
        }

        MinePreResetEvent preResetEvent = new MinePreResetEvent(mine, cause);
        Bukkit.getPluginManager().callEvent(preResetEvent);

        if (preResetEvent.isCancelled()) {
            return;
        }

        // beginReset is a further guard after the pre-reset event; if it returns false nothing
        // else happens.
        if (!mine.beginReset()) {
            return;
        }

        World world = mine.world().orElse(null);
        if (world == null) {
            // Passing a null exception aborts without logging but still reschedules the next
            // reset.
            this.abortReset(mine, null);
            return;
        }

        if (this.borderService != null) {
            this.borderService.updateBorder(mine);
        }

        Bukkit.getPluginManager().callEvent(new MineResetEvent(mine, cause));
        this.broadcast("mine.reset-start", mine, Map.of("mine", mine.getName()));
        this.evacuatePlayers(mine);

        this.schedulerService.asyncDelayed(() -> {
            try {
                // Batches are built inside the delayed task; only the first processNextBatch goes
                // to the global scheduler, and a failure here aborts there too.
                Queue<BlockBatch> batches = new ArrayDeque<>(mine.getRegion().batches(world, this.configurationService.resetBatchSize()));
                this.schedulerService.global(() -> this.processNextBatch(mine, cause, world, batches));
            } catch (RuntimeException exception) {
                this.schedulerService.global(() -> this.abortReset(mine, exception));
            }
        }, Duration.ofMillis(350L));
    }

    public void checkPercentageReset(Mine mine) {
        if (!this.configurationService.resetPercentageTriggerEnabled()
                || !mine.isPercentageResetEnabled()
                || mine.isResetting()) {
            return;
        }
        if (mine.percentageResetThresholdReached()) {
            Bukkit.getPluginManager().callEvent(new MineCompleteEvent(mine));
            this.reset(mine, ResetCause.PERCENTAGE);
        }
    }

    private void tick() {
        Instant now = Instant.now();
        for (Mine mine : this.mineManager.getMines()) {
            if (!mine.isActive() || mine.isResetting()) {
                continue;
            }

            Duration remaining = Duration.between(now, mine.getNextReset());
            // A reset is due once the remaining time is zero or below.
            if (remaining.isNegative() || remaining.isZero()) {
                this.reset(mine, ResetCause.AUTOMATIC);
            } else {
                this.sendCountdowns(mine, remaining);
            }
        }
    }

    private void sendCountdowns(Mine mine, Duration remaining) {
        // toSeconds truncates, so a countdown entry of 10 matches any remaining time from 10 up to
        // just under 11 seconds.
        long seconds = remaining.toSeconds();
        if (!this.configurationService.resetCountdownSeconds().contains((int) seconds)) {
            return;
        }

        // Including the next reset time makes a rescheduled reset get its countdowns afresh.
        String marker = mine.getName() + ":" + seconds + ":" + mine.getNextReset().toEpochMilli();
        if (!this.countdownSent.add(marker)) {
            return;
        }

        this.broadcast("mine.reset-countdown", mine, Map.of(
                "mine", mine.getName(),
                "seconds", Long.toString(seconds)
        ));
    }

    /**
     * Handles one batch per call: it polls in a global task and schedules the next poll only when
     * the region task ends, so batches run one after another in queue order.
     */
    private void processNextBatch(Mine mine, ResetCause cause, World world, Queue<BlockBatch> batches) {
        BlockBatch batch = batches.poll();
        if (batch == null) {
            // An empty queue means every batch has been placed.
            mine.finishReset();
            this.mineManager.save(mine);
            if (this.borderService != null) {
                this.borderService.rebuildBorder(mine);
            }
            this.broadcast("mine.reset-finish", mine, Map.of("mine", mine.getName()));
            this.playResetEffects(mine);
            Bukkit.getPluginManager().callEvent(new MinePostResetEvent(mine, cause));
            return;
        }

        this.schedulerService.region(batch.anchor(), () -> {
            try {
                if (this.configurationService.skipUnloadedChunks() && !world.isChunkLoaded(batch.chunkX(), batch.chunkZ())) {
                    // Unloaded chunk: leave its blocks untouched and continue with the next batch.
                    this.schedulerService.global(() -> this.processNextBatch(mine, cause, world, batches));
                    return;
                }

                for (BlockPos position : batch.positions()) {
                    Material material = mine.getPalette().choose();
                    // Each position gets its own palette choice, and false asks Bukkit to set the
                    // block without applying physics.
                    world.getBlockAt(position.x(), position.y(), position.z()).setType(material, false);
                }

                this.schedulerService.global(() -> this.processNextBatch(mine, cause, world, batches));
            } catch (RuntimeException exception) {
                // Any RuntimeException while placing stops the chain, so later batches are not
                // placed.
                this.schedulerService.global(() -> this.abortReset(mine, exception));
            }
        });
    }

    private void abortReset(Mine mine, RuntimeException exception) {
        mine.abortReset();
        // The next attempt comes after the tick interval but at least 30 seconds: an interval of 5
        // gives 30 seconds from now.
        mine.setNextReset(Instant.now().plus(Duration.ofSeconds(Math.max(30L, this.configurationService.resetTickIntervalSeconds()))));
        this.mineManager.save(mine);
        if (this.borderService != null) {
            this.borderService.rebuildBorder(mine);
        }
        if (exception != null) {
            this.plugin.getLogger().severe("Could not reset mine " + mine.getName() + ": " + exception.getMessage());
        }
    }

    private void evacuatePlayers(Mine mine) {
        Location spawn = mine.spawnLocation().orElse(null);
        if (spawn == null) {
            // Logs whether the spawn is unset or its world is not loaded; in both cases no one is
            // moved and the reset still goes on.
            if (mine.getSpawnPoint().isEmpty()) {
                this.plugin.getLogger().warning("Mine " + mine.getName() + " has no safe spawn. Use /axomines setspawn " + mine.getName() + ".");
            } else {
                this.plugin.getLogger().warning("Mine " + mine.getName() + " safe spawn world is not loaded.");
            }
            return;
        }

        for (Player player : Bukkit.getOnlinePlayers()) {
            this.schedulerService.entity(player, () -> {
                // Checked inside the player's entity task, against their position when the task
                // runs.
                if (!mine.contains(player.getLocation())) {
                    return;
                }
                player.teleportAsync(spawn);
                if (this.configurationService.resetMessagesEnabled() && mine.getVisualSettings().messagesEnabled()) {
                    player.sendMessage(this.languageService.component(player, mine, "mine.evacuating", Map.of("mine", mine.getName())));
                }
            });
        }
    }

    private void broadcast(String path, Mine mine, Map<String, String> placeholders) {
        boolean messagesEnabled = this.configurationService.resetMessagesEnabled()
                && mine.getVisualSettings().messagesEnabled();
        boolean actionbarEnabled = this.configurationService.resetActionbarEnabled()
                && mine.getVisualSettings().actionbarEnabled();
        boolean consoleLoggingEnabled = this.configurationService.resetConsoleLoggingEnabled();

        // With every channel off, neither players nor the console get anything.
        if (!messagesEnabled && !actionbarEnabled && !consoleLoggingEnabled) {
            return;
        }

        if (messagesEnabled || actionbarEnabled) {
            for (Player player : Bukkit.getOnlinePlayers()) {
                this.schedulerService.entity(player, () -> {
                    // Built per player, since the language service takes the player and may give
                    // each player a different text.
                    Component message = this.languageService.component(player, mine, path, placeholders);
                    if (messagesEnabled) {
                        player.sendMessage(message);
                    }
                    if (actionbarEnabled) {
                        player.sendActionBar(message);
                    }
                });
            }
        }

        if (consoleLoggingEnabled) {
            // A null player asks the language service for text with no player, for the console.
            plugin.getLogger().info(languageService.plain(null, mine, path, placeholders));
        }
    }

    private void playResetEffects(Mine mine) {
        if (!this.configurationService.resetSoundEnabled() || !mine.getVisualSettings().soundsEnabled()) {
            return;
        }

        Sound sound = this.resetSound(mine);
        for (Player player : Bukkit.getOnlinePlayers()) {
            this.schedulerService.entity(player, () -> {
                // Heard by players inside the mine or anywhere in the mine's world.
                if (mine.contains(player.getLocation()) || player.getWorld().getName().equals(mine.getWorldName())) {
                    player.playSound(player.getLocation(), sound, 0.7F, 1.0F);
                }
            });
        }
    }

    private Sound resetSound(Mine mine) {
        String configured = mine.getVisualSettings().resetSound();
        if (configured == null || configured.isBlank()) {
            return Sound.ENTITY_PLAYER_LEVELUP;
        }

        Sound direct = this.soundByKey(configured);
        if (direct != null) {
            return direct;
        }

        // If the first lookup finds nothing, the legacy form is tried: "ENTITY_PLAYER_LEVELUP"
        // becomes "entity.player.levelup"; if that also fails the level-up sound is used.
        Sound legacy = this.soundByKey(configured.toLowerCase(Locale.ROOT).replace('_', '.'));
        return legacy == null ? Sound.ENTITY_PLAYER_LEVELUP : legacy;
    }

    private Sound soundByKey(String configured) {
        // fromString returns null for text that is not a valid key, and a key without a namespace
        // takes the minecraft namespace.
        NamespacedKey key = NamespacedKey.fromString(configured.toLowerCase(Locale.ROOT));
        return key == null ? null : Registry.SOUNDS.get(key);
    }
}
