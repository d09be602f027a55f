/*
 * Keeps every mine in memory keyed by its lower-cased name, persists mines through MineStorage,
 * and answers which active mine covers a location. Loading, saving and deleting rebuild an
 * immutable chunk index of active cuboid mines plus a list of other active mines, and mineAt reads
 * these volatile snapshots without locking. One ReentrantLock orders storage writes and deletes,
 * and each mine's dirty flag decides whether a save pass writes it. It also records, per player
 * UUID, the name of the mine that player is in.
 */
package org.bralevan.axomines.mines;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.bralevan.axomines.api.event.MineCreateEvent;
import org.bralevan.axomines.api.event.MineDeleteEvent;
import org.bralevan.axomines.scheduler.ScheduledTaskHandle;
import org.bralevan.axomines.scheduler.SchedulerService;
import org.bralevan.axomines.storage.MineStorage;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class MineManager {
    private final Plugin plugin;
    private final MineStorage storage;
    private SchedulerService schedulerService;
    /**
     * Keys come from key(), so lookups by exact name ignore case.
     */
    private final Map<String, Mine> mines = new ConcurrentHashMap<>();
    /**
     * Stores mine names, not Mine objects; currentMine resolves the name again through getMine, so
     * a deleted mine gives empty.
     */
    private final Map<UUID, String> currentMines = new ConcurrentHashMap<>();
    /**
     * Replaced as a whole by rebuildMineIndex and never changed in place; volatile so readers on
     * other threads see the newest snapshot.
     */
    private volatile Map<MineChunkKey, List<Mine>> activeMineIndex = Map.of();
    private volatile List<Mine> unindexedActiveMines = List.of();
    /**
     * Starting as NOOP lets startAutoSave cancel the previous task even on its first call.
     */
    private ScheduledTaskHandle autoSaveTask = ScheduledTaskHandle.NOOP;
    /**
     * Shared by saveAll, saveInternal and deleteStored so auto-save passes, single writes and
     * deletes do not overlap.
     */
    private final ReentrantLock saveLock = new ReentrantLock();

    public MineManager(Plugin plugin, MineStorage storage) {
        this(plugin, storage, null);
    }

    public MineManager(Plugin plugin, MineStorage storage, SchedulerService schedulerService) {
        this.plugin = plugin;
        this.storage = storage;
        this.schedulerService = schedulerService;
    }

    public void loadAll() {
        // Cleared first so a reload replaces the set; two stored mines whose names differ only by
        // case end with the later one kept.
        this.mines.clear();
        for (Mine mine : this.storage.loadAll()) {
            this.mines.put(this.key(mine.getName()), mine);
        }
        this.rebuildMineIndex();
    }

    public void saveAll() {
        this.saveAll(false);
    }

    /**
     * A normal pass returns at once if another save holds the lock and writes only dirty mines. A
     * forced pass waits up to five seconds for the lock and then writes every mine, dirty or not.
     */
    public void saveAll(boolean force) {
        if (!force) {
            if (!this.saveLock.tryLock()) {
                return;
            }
        } else {
            try {
                if (!this.saveLock.tryLock(5L, TimeUnit.SECONDS)) {
                    this.plugin.getLogger().warning("Timed out waiting for mine save lock during shutdown.");
                }
            } catch (InterruptedException ignored) {
                // The interrupt flag is restored and the save pass still runs.
                Thread.currentThread().interrupt();
            }
        }

        try {
            boolean anySaved = false;
            for (Mine mine : this.mines.values()) {
                if (!force && !mine.isDirty()) {
                    continue;
                }
                // Marking clean before the write means a markDirty that arrives while storage.save
                // runs leaves the mine dirty for the next pass.
                mine.markClean();
                this.storage.save(mine);
                anySaved = true;
            }
            // A pass that wrote nothing leaves the index as it was.
            if (anySaved) {
                this.rebuildMineIndex();
            }
        } finally {
            // A forced pass can reach here without having taken the lock after a timeout or
            // interrupt; this check keeps it from unlocking a lock it does not hold.
            if (this.saveLock.isHeldByCurrentThread()) {
                this.saveLock.unlock();
            }
        }
    }

    public void startAutoSave(SchedulerService schedulerService, long seconds) {
        this.schedulerService = schedulerService;
        this.autoSaveTask.cancel();
        // Floored at 30 seconds: 10 becomes 30, 120 stays 120; the first run comes one interval
        // after start.
        long intervalSeconds = Math.max(30L, seconds);
        // The method reference is the no-argument saveAll, a normal pass, so a tick that finds the
        // lock busy writes nothing until the next tick.
        this.autoSaveTask = schedulerService.asyncTimer(
                this::saveAll,
                Duration.ofSeconds(intervalSeconds),
                Duration.ofSeconds(intervalSeconds)
        );
    }

    public Collection<Mine> getMines() {
        return this.mines.values();
    }

    public Collection<Mine> sortedMines() {
        // Copied so sorting leaves the map untouched; order ignores case.
        ArrayList<Mine> sorted = new ArrayList<>(this.mines.values());
        sorted.sort(Comparator.comparing(Mine::getName, String.CASE_INSENSITIVE_ORDER));
        return sorted;
    }

    public Optional<Mine> getMine(String name) {
        if (name == null || name.isBlank()) {
            return Optional.empty();
        }

        // Three steps, for example "Gold_Mine": the key "gold_mine", then "gold mine", then a scan
        // comparing "goldmine" with each mine's name stripped the same way. In the scan the first
        // match in map iteration order wins if several names strip alike.
        String key = this.key(name);

        // Exact match
        Mine direct = this.mines.get(key);
        if (direct != null) return Optional.of(direct);

        // Underscores/hyphens → spaces
        String spaceNorm = name.replace('_', ' ').replace('-', ' ').toLowerCase(Locale.ROOT);
        Mine spaceMatch = this.mines.get(spaceNorm);
        if (spaceMatch != null) return Optional.of(spaceMatch);

        // Compare with all separators stripped
        String stripped = name.replace("_", "").replace("-", "").replace(" ", "").toLowerCase(Locale.ROOT);
        for (Mine mine : this.mines.values()) {
            String strippedMine = mine.getName().replace("_", "").replace("-", "").replace(" ", "").toLowerCase(Locale.ROOT);
            if (strippedMine.equals(stripped)) return Optional.of(mine);
        }

        return Optional.empty();
    }

    public Mine createMine(String name, Player owner, MineRegion region) {
        // The duplicate check ignores case, so "Gold" and "gold" cannot both exist.
        String key = this.key(name);
        if (this.mines.containsKey(key)) {
            throw new IllegalArgumentException("Mine already exists: " + name);
        }
        Mine mine = new Mine(name, region.worldName(), region);
        mine.setOwner(owner == null ? null : owner.getUniqueId());
        // New mines start inactive, so they stay out of the location index until activated and
        // saved.
        mine.setActive(false);
        MineCreateEvent event = new MineCreateEvent(mine);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            // A cancelled event throws before the mine is stored or saved.
            throw new IllegalStateException("Mine creation was cancelled by another plugin.");
        }
        this.mines.put(key, mine);
        mine.markDirty();
        this.save(mine, true);
        return mine;
    }

    public boolean deleteMine(String name) {
        Mine mine = this.mines.get(this.key(name));
        if (mine == null) {
            return false;
        }

        MineDeleteEvent event = new MineDeleteEvent(mine);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return false;
        }

        this.mines.remove(this.key(name));
        // Marked clean, so a save of it that is still queued writes nothing after the delete.
        mine.markClean();
        // The stored entry is removed on the scheduler when one is set, otherwise on the calling
        // thread.
        if (this.schedulerService != null) {
            this.schedulerService.async(() -> this.deleteStored(name));
        } else {
            this.deleteStored(name);
        }
        // Players recorded in this mine are dropped by a case-insensitive name match.
        this.currentMines.entrySet().removeIf(entry -> entry.getValue().equalsIgnoreCase(mine.getName()));
        this.rebuildMineIndex();
        return true;
    }

    /**
     * Holds the save lock, so a write of the mine that is under way ends before its file goes.
     */
    private void deleteStored(String name) {
        this.saveLock.lock();
        try {
            this.storage.delete(name);
        } finally {
            this.saveLock.unlock();
        }
    }

    public void save(Mine mine) {
        this.save(mine, true);
    }

    public void save(Mine mine, boolean async) {
        // The mine is marked dirty first, and saveInternal marks it clean. If the async write is
        // still pending, a concurrent saveAll may write it first, and the pending write is skipped.
        mine.markDirty();
        // With no scheduler the write runs on the calling thread even when async is requested.
        if (async && this.schedulerService != null) {
            this.schedulerService.async(() -> this.saveInternal(mine));
        } else {
            this.saveInternal(mine);
        }
    }

    private void saveInternal(Mine mine) {
        this.saveLock.lock();
        try {
            // A mine that is clean here was deleted, or already written by an auto-save pass.
            if (!mine.isDirty()) {
                return;
            }
            mine.markClean();
            this.storage.save(mine);
            // Each single write rebuilds the index, since saved state such as the active flag may
            // have changed.
            this.rebuildMineIndex();
        } finally {
            this.saveLock.unlock();
        }
    }

    public Optional<Mine> mineAt(Location location) {
        if (location == null || location.getWorld() == null) {
            return Optional.empty();
        }
        // Try spatial index first
        MineChunkKey key = new MineChunkKey(location.getWorld().getName(),
                location.getBlockX() >> 4,
                location.getBlockZ() >> 4);
        // Indexed mines are checked first, then non-cuboid ones; the best mine so far is passed on
        // so the overall highest priority wins.
        Mine best = this.highestPriorityContaining(this.activeMineIndex.get(key), location, null);
        // Also check unindexed active mines (non-cuboid regions)
        best = this.highestPriorityContaining(this.unindexedActiveMines, location, best);
        return Optional.ofNullable(best);
    }

    public Optional<Mine> currentMine(UUID playerId) {
        return this.currentMineName(playerId).flatMap(this::getMine);
    }

    public Optional<String> currentMineName(UUID playerId) {
        return Optional.ofNullable(this.currentMines.get(playerId));
    }

    public Optional<Mine> refreshCurrentMine(Player player) {
        Optional<Mine> mine = this.mineAt(player.getLocation());
        // A player outside every mine has their entry removed.
        this.setCurrentMine(player.getUniqueId(), mine.orElse(null));
        return mine;
    }

    public void setCurrentMine(UUID playerId, Mine mine) {
        if (mine == null) {
            this.currentMines.remove(playerId);
        } else {
            this.currentMines.put(playerId, mine.getName());
        }
    }

    public void clearPlayer(UUID playerId) {
        this.currentMines.remove(playerId);
    }

    public void clearCurrentMine(String mineName) {
        if (mineName == null || mineName.isBlank()) {
            return;
        }
        this.currentMines.entrySet().removeIf(entry -> entry.getValue().equalsIgnoreCase(mineName));
    }

    /**
     * Summed over every mine currently loaded; mines that were deleted no longer count.
     */
    public long playerBlocksMined(UUID playerId) {
        long total = 0L;
        for (Mine mine : this.mines.values()) {
            total += mine.getStats().playerBlocks(playerId);
        }
        return total;
    }

    public void markBlockMined(Player player, Mine mine) {
        mine.getStats().incrementMined(player.getUniqueId());
        // Only marks the mine dirty; the count is written by the next auto-save pass or explicit
        // save.
        mine.markDirty();
    }

    private Mine highestPriorityContaining(Collection<Mine> candidates, Location location, Mine best) {
        if (candidates == null || candidates.isEmpty()) {
            return best;
        }

        for (Mine mine : candidates) {
            // The comparison is strictly greater, so on equal priority the mine found first is
            // kept.
            if (mine.isActive() && mine.contains(location) && (best == null || mine.getPriority() > best.getPriority())) {
                best = mine;
            }
        }
        return best;
    }

    private void rebuildMineIndex() {
        Map<MineChunkKey, List<Mine>> rebuilt = new HashMap<>();
        List<Mine> fallback = new ArrayList<>();

        for (Mine mine : this.mines.values()) {
            if (!mine.isActive()) {
                continue;
            }

            // Non-cuboid regions have no chunk bounds here, so they go to a list that every mineAt
            // call scans.
            if (!(mine.getRegion() instanceof CuboidRegion cuboid)) {
                fallback.add(mine);
                continue;
            }

            // A cuboid spanning x 0 to 40 covers chunks 0 to 2, so the mine is listed under three
            // X columns times its Z chunk range.
            int minChunkX = cuboid.minX() >> 4;
            int maxChunkX = cuboid.maxX() >> 4;
            int minChunkZ = cuboid.minZ() >> 4;
            int maxChunkZ = cuboid.maxZ() >> 4;

            for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
                for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                    MineChunkKey chunkKey = new MineChunkKey(cuboid.worldName(), chunkX, chunkZ);
                    rebuilt.computeIfAbsent(chunkKey, ignored -> new ArrayList<>()).add(mine);
                }
            }
        }

        // Each list and the map are copied into immutable collections so a published snapshot
        // cannot change after assignment.
        Map<MineChunkKey, List<Mine>> compact = new HashMap<>(rebuilt.size());
        for (Map.Entry<MineChunkKey, List<Mine>> entry : rebuilt.entrySet()) {
            compact.put(entry.getKey(), List.copyOf(entry.getValue()));
        }

        this.activeMineIndex = Map.copyOf(compact);
        this.unindexedActiveMines = List.copyOf(fallback);
    }

    private String key(String name) {
        return name == null ? "" : name.toLowerCase(Locale.ROOT);
    }

    /**
     * A record gives value equality and hashing, so a key built in mineAt matches one built here.
     */
    private record MineChunkKey(String worldName, int chunkX, int chunkZ) {}
}
