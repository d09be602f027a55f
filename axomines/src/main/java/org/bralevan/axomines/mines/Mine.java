/*
 * Holds one mine's region, world, schedule and per-feature settings, together with the runtime
 * flags used while it is mined and reset. Each setter sets an atomic dirty flag, which markClean
 * clears. Region volume and the block count for a percentage reset are cached, recomputed when the
 * region or threshold changes, and read by percentMined, blocksLeft and
 * percentageResetThresholdReached. A reset is claimed with beginReset and then ended by
 * finishReset, which clears current stats and schedules the next reset, or by abortReset, which
 * only releases the claim.
 */
package org.bralevan.axomines.mines;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bralevan.axomines.rewards.Reward;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

public final class Mine {
    private final String name;
    private UUID owner;
    private String worldName;
    private MineRegion region;
    /**
     * Kept at least 1, so percentMined never divides by zero.
     */
    private volatile long regionVolume;
    /**
     * Always between 1 and regionVolume, and recomputed whenever the volume or threshold changes.
     */
    private volatile long percentageResetTargetBlocks;
    private int priority;
    private MineType type = MineType.CUBOID;
    private boolean active;
    private MineBlockPalette palette = MineBlockPalette.defaults();
    private Duration resetInterval = Duration.ofMinutes(10);
    /**
     * The first reset falls one default interval (10 minutes) after construction.
     */
    private Instant nextReset = Instant.now().plus(resetInterval);
    private boolean percentageResetEnabled = true;
    private double percentageResetThreshold = 85.0D;
    private MineSpawnPoint spawnPoint;
    private final MineStats stats = new MineStats();
    private final MineVisualSettings visualSettings = new MineVisualSettings();
    private final MinePermissionSettings permissionSettings = new MinePermissionSettings();
    private final MineMessageSettings messageSettings = new MineMessageSettings();
    private final MineDropSettings dropSettings = new MineDropSettings();
    private final MineBorderSettings borderSettings = new MineBorderSettings();
    private final List<Reward> rewards = new ArrayList<>();
    private final Map<String, Object> advanced = new ConcurrentHashMap<>();
    /**
     * Claim flag that lets only one reset run at a time.
     */
    private final AtomicBoolean resetting = new AtomicBoolean(false);
    private final AtomicBoolean dirty = new AtomicBoolean(false);

    public Mine(final String name, final String worldName, final MineRegion region) {
        this.name = name;
        this.worldName = worldName;
        this.region = region;
        // Computes the metrics at construction so volume and target are valid before any reads.
        refreshRegionMetrics();
    }

    public String getName() { return name; }
    public UUID getOwner() { return owner; }
    public boolean isDirty() { return dirty.get(); }
    public void markDirty() { dirty.set(true); }
    public void markClean() { dirty.set(false); }
    public void setOwner(final UUID owner) { this.owner = owner; markDirty(); }
    public String getWorldName() { return worldName; }
    public void setWorldName(final String worldName) { this.worldName = worldName; markDirty(); }
    public MineRegion getRegion() { return region; }

    public void setRegion(final MineRegion region) {
        this.region = region;
        // The type follows the new region's type. setType can still change it on its own.
        this.type = region.type();
        refreshRegionMetrics();
        markDirty();
    }

    public int getPriority() { return priority; }
    public void setPriority(final int priority) { this.priority = priority; markDirty(); }
    public MineType getType() { return type; }
    public void setType(final MineType type) { this.type = type; markDirty(); }
    public boolean isActive() { return active; }
    public void setActive(final boolean active) { this.active = active; markDirty(); }
    public MineBlockPalette getPalette() { return palette; }
    public void setPalette(final MineBlockPalette palette) { this.palette = palette; markDirty(); }
    public Duration getResetInterval() { return resetInterval; }
    public void setResetInterval(final Duration resetInterval) {
        // Zero or negative intervals fall back to 10 minutes. An already scheduled nextReset is
        // not moved.
        this.resetInterval = resetInterval.isNegative() || resetInterval.isZero()
            ? Duration.ofMinutes(10)
            : resetInterval;
        markDirty();
    }
    public Instant getNextReset() { return nextReset; }
    public void setNextReset(final Instant nextReset) { this.nextReset = nextReset; markDirty(); }
    public double getPercentageResetThreshold() { return percentageResetThreshold; }
    public boolean isPercentageResetEnabled() { return percentageResetEnabled; }
    public void setPercentageResetEnabled(final boolean percentageResetEnabled) {
        this.percentageResetEnabled = percentageResetEnabled;
        markDirty();
    }
    public void setPercentageResetThreshold(final double percentageResetThreshold) {
        // Clamped to 1..100, so 150 becomes 100 and 0 becomes 1, and the block target is then
        // recomputed.
        this.percentageResetThreshold = Math.max(1.0D, Math.min(100.0D, percentageResetThreshold));
        refreshPercentageResetTarget();
        markDirty();
    }
    public Optional<MineSpawnPoint> getSpawnPoint() { return Optional.ofNullable(spawnPoint); }
    public void setSpawnPoint(final MineSpawnPoint spawnPoint) { this.spawnPoint = spawnPoint; markDirty(); }
    public Optional<Location> spawnLocation() { return getSpawnPoint().flatMap(MineSpawnPoint::toLocation); }

    public MineStats getStats() { return stats; }
    public MineVisualSettings getVisualSettings() { return visualSettings; }
    public MinePermissionSettings getPermissionSettings() { return permissionSettings; }
    public MineMessageSettings getMessageSettings() { return messageSettings; }
    public MineDropSettings getDropSettings() { return dropSettings; }
    public MineBorderSettings getBorderSettings() { return borderSettings; }
    public List<Reward> getRewards() { return rewards; }
    public Map<String, Object> getAdvanced() { return advanced; }

    public boolean isResetting() { return resetting.get(); }
    /**
     * compareAndSet returns true only for the caller that flips the flag. Concurrent callers get
     * false until the reset finishes or aborts.
     */
    public boolean beginReset() { return resetting.compareAndSet(false, true); }
    /**
     * The next reset is timed from the moment this reset finishes, not from the previous schedule.
     */
    public void finishReset() {
        resetting.set(false);
        stats.resetCurrent();
        nextReset = Instant.now().plus(resetInterval);
        markDirty();
    }
    /**
     * Leaves stats and nextReset unchanged and does not mark the mine dirty.
     */
    public void abortReset() { resetting.set(false); }

    public boolean contains(final Location location) { return region.contains(location); }

    public Optional<World> world() {
        return Optional.ofNullable(Bukkit.getWorld(worldName));
    }

    public Location center() {
        // Null when the mine's world is not loaded.
        return world().map(region::center).orElse(null);
    }

    public Duration remainingResetTime() {
        // Becomes negative once nextReset has passed.
        return Duration.between(Instant.now(), nextReset);
    }

    public long blocksLeft() {
        // Clamped at 0, so a mined count above the volume never yields a negative count.
        return Math.max(0L, regionVolume - stats.getCurrentBlocksMined());
    }

    public double percentMined() {
        // Capped at 100. For example, 50 blocks mined out of a volume of 200 gives 25.0.
        return Math.min(100.0D, (stats.getCurrentBlocksMined() * 100.0D) / regionVolume);
    }

    /**
     * Compares the blocks mined in the current cycle against the precomputed target block count.
     */
    public boolean percentageResetThresholdReached() {
        // With a threshold of 85 and a volume of 1000 the target is 850, so the check turns true
        // at the 850th mined block.
        return stats.getCurrentBlocksMined() >= percentageResetTargetBlocks;
    }

    private void refreshRegionMetrics() {
        this.regionVolume = Math.max(1L, region.volume());
        refreshPercentageResetTarget();
    }

    private void refreshPercentageResetTarget() {
        // Rounds up and clamps to 1..volume. For example, 85% of 7 blocks is 5.95, giving 6, and
        // 1% of 10 blocks is 0.1, giving 1.
        this.percentageResetTargetBlocks = Math.max(
            1L,
            Math.min(regionVolume, (long) Math.ceil((percentageResetThreshold / 100.0D) * regionVolume))
        );
    }
}
