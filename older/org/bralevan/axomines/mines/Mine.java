/*
 * Holds one mine's settings and run-time state: region and world, block palette, reset timing,
 * spawn point, stats, and per-mine visual, permission, message, reward and free-form advanced
 * settings. beginReset claims the reset flag atomically so only one caller wins. finishReset
 * clears the flag, zeroes the current mined count and schedules the next timed reset, so the two
 * must be paired. blocksLeft and percentMined are derived from the region volume and the current
 * mined count.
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
    private int priority;
    /**
     * setRegion copies the region's type here; setType can change it on its own.
     */
    private MineType type = MineType.CUBOID;
    private boolean active;
    private MineBlockPalette palette = MineBlockPalette.defaults();
    private Duration resetInterval = Duration.ofMinutes(10);
    /**
     * Field initializers run in order, so resetInterval is already set and a new mine's first
     * reset is ten minutes away.
     */
    private Instant nextReset = Instant.now().plus(resetInterval);
    private double percentageResetThreshold = 85.0D;
    private MineSpawnPoint spawnPoint;

    private final MineStats stats = new MineStats();
    private final MineVisualSettings visualSettings = new MineVisualSettings();
    private final MinePermissionSettings permissionSettings = new MinePermissionSettings();
    private final MineMessageSettings messageSettings = new MineMessageSettings();
    private final List<Reward> rewards = new ArrayList<>();
    private final Map<String, Object> advanced = new ConcurrentHashMap<>();

    /**
     * compareAndSet on this flag lets exactly one of several callers claim a reset.
     */
    private final AtomicBoolean resetting = new AtomicBoolean(false);

    public Mine(String name, String worldName, MineRegion region) {
        this.name = name;
        this.worldName = worldName;
        this.region = region;
    }

    public String getName() {
        return name;
    }

    public UUID getOwner() {
        return owner;
    }

    public void setOwner(UUID owner) {
        this.owner = owner;
    }

    public String getWorldName() {
        return worldName;
    }

    public void setWorldName(String worldName) {
        this.worldName = worldName;
    }

    public MineRegion getRegion() {
        return region;
    }

    public void setRegion(MineRegion region) {
        this.region = region;
        this.type = region.type();
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public MineType getType() {
        return type;
    }

    public void setType(MineType type) {
        this.type = type;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public MineBlockPalette getPalette() {
        return palette;
    }

    public void setPalette(MineBlockPalette palette) {
        this.palette = palette;
    }

    public Duration getResetInterval() {
        return resetInterval;
    }

    public void setResetInterval(Duration resetInterval) {
        // Zero or negative intervals become ten minutes.
        this.resetInterval = resetInterval.isNegative() || resetInterval.isZero() ? Duration.ofMinutes(10) : resetInterval;
    }

    public Instant getNextReset() {
        return nextReset;
    }

    public void setNextReset(Instant nextReset) {
        this.nextReset = nextReset;
    }

    public double getPercentageResetThreshold() {
        return percentageResetThreshold;
    }

    public void setPercentageResetThreshold(double percentageResetThreshold) {
        // Clamped to 1–100, e.g. 150 becomes 100 and 0 becomes 1.
        this.percentageResetThreshold = Math.max(1.0D, Math.min(100.0D, percentageResetThreshold));
    }

    public Optional<MineSpawnPoint> getSpawnPoint() {
        return Optional.ofNullable(spawnPoint);
    }

    public void setSpawnPoint(MineSpawnPoint spawnPoint) {
        this.spawnPoint = spawnPoint;
    }

    public Optional<Location> spawnLocation() {
        return getSpawnPoint().flatMap(MineSpawnPoint::toLocation);
    }

    public MineStats getStats() {
        return stats;
    }

    public MineVisualSettings getVisualSettings() {
        return visualSettings;
    }

    public MinePermissionSettings getPermissionSettings() {
        return permissionSettings;
    }

    public MineMessageSettings getMessageSettings() {
        return messageSettings;
    }

    public List<Reward> getRewards() {
        return rewards;
    }

    public Map<String, Object> getAdvanced() {
        return advanced;
    }

    public boolean isResetting() {
        return resetting.get();
    }

    /**
     * Returns false while a reset is already running, in which case the caller must not start its
     * own.
     */
    public boolean beginReset() {
        return resetting.compareAndSet(false, true);
    }

    public void finishReset() {
        resetting.set(false);
        stats.resetCurrent();
        // Measured from now, so an early reset restarts the timer instead of keeping the old
        // schedule.
        nextReset = Instant.now().plus(resetInterval);
    }

    public boolean contains(Location location) {
        return region.contains(location);
    }

    public Optional<World> world() {
        // Empty when no world with that name is loaded.
        return Optional.ofNullable(Bukkit.getWorld(worldName));
    }

    public Location center() {
        return world().map(region::center).orElse(null);
    }

    public Duration remainingResetTime() {
        // Negative once nextReset has passed.
        return Duration.between(Instant.now(), nextReset);
    }

    public long blocksLeft() {
        // Floored at zero even when more blocks were counted than the volume holds.
        return Math.max(0L, region.volume() - stats.getCurrentBlocksMined());
    }

    public double percentMined() {
        // Volume is floored at 1 so the division never divides by zero; e.g. 500 mined of 1000
        // gives 50.0, and the result is capped at 100.
        long volume = Math.max(1L, region.volume());
        return Math.min(100.0D, (stats.getCurrentBlocksMined() * 100.0D) / volume);
    }
}
