/*
 * Keeps every mine in memory under its lower-cased name, loads and saves mines through the storage
 * layer, and answers name and location lookups. Creation and deletion fire cancellable events
 * before the map changes, and deletion also clears players whose current mine was the deleted one.
 * A second map records each player's current mine by name, so current-mine lookups go back through
 * the name map. Per-player mined totals are summed across the stats of every mine.
 */
package org.bralevan.axomines.mines;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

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
    /**
     * Keys are lower-cased with Locale.ROOT so lookups ignore case; each Mine keeps its name as
     * typed.
     */
    private final Map<String, Mine> mines = new ConcurrentHashMap<>();
    private final Map<UUID, String> currentMines = new ConcurrentHashMap<>();
    /**
     * Starts as a no-op handle so startAutoSave can cancel it without a null check.
     */
    private ScheduledTaskHandle autoSaveTask = ScheduledTaskHandle.NOOP;

    public MineManager(Plugin plugin, MineStorage storage) {
        this.plugin = plugin;
        this.storage = storage;
    }

    public void loadAll() {
        // Replaces everything, so mines no longer in storage disappear from memory.
        mines.clear();
        for (Mine mine : storage.loadAll()) {
            mines.put(key(mine.getName()), mine);
        }
    }

    public void saveAll() {
        storage.saveAll(mines.values());
    }

    public void startAutoSave(SchedulerService schedulerService, long seconds) {
        autoSaveTask.cancel();
        // Seconds become ticks at 20 per second, e.g. 300 seconds gives 6000 ticks for both the
        // first delay and the period; the earlier timer is cancelled first so timers do not stack.
        autoSaveTask = schedulerService.globalTimer(this::saveAll, seconds * 20L, seconds * 20L);
    }

    public Collection<Mine> getMines() {
        // A live view of the map, not a copy.
        return mines.values();
    }

    public Collection<Mine> sortedMines() {
        ArrayList<Mine> sorted = new ArrayList<>(mines.values());
        sorted.sort(Comparator.comparing(Mine::getName, String.CASE_INSENSITIVE_ORDER));
        return sorted;
    }

    public Optional<Mine> getMine(String name) {
        return Optional.ofNullable(mines.get(key(name)));
    }

    public Mine createMine(String name, Player owner, MineRegion region) {
        String key = key(name);
        if (mines.containsKey(key)) {
            // The check ignores case, so "Gold" collides with "gold".
            throw new IllegalArgumentException("Mine already exists: " + name);
        }
        Mine mine = new Mine(name, region.worldName(), region);
        mine.setOwner(owner == null ? null : owner.getUniqueId());
        // New mines start inactive, so mineAt and the break listener ignore them until they are
        // enabled.
        mine.setActive(false);

        MineCreateEvent event = new MineCreateEvent(mine);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            // Cancellation throws rather than returning, and the mine is neither added to the map
            // nor saved.
            throw new IllegalStateException("Mine creation was cancelled by another plugin.");
        }

        mines.put(key, mine);
        storage.save(mine);
        return mine;
    }

    public boolean deleteMine(String name) {
        Mine mine = mines.get(key(name));
        if (mine == null) return false;

        MineDeleteEvent event = new MineDeleteEvent(mine);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;

        mines.remove(key(name));
        storage.delete(name);
        // currentMines stores names, so entries are matched against the mine's name ignoring case.
        currentMines.entrySet().removeIf(entry -> entry.getValue().equalsIgnoreCase(mine.getName()));
        return true;
    }

    public void save(Mine mine) {
        storage.save(mine);
    }

    public Optional<Mine> mineAt(Location location) {
        // Only active mines count; where regions overlap, the highest priority wins.
        return mines.values().stream()
                .filter(Mine::isActive)
                .filter(mine -> mine.contains(location))
                .max(Comparator.comparingInt(Mine::getPriority));
    }

    public Optional<Mine> currentMine(UUID playerId) {
        return currentMineName(playerId).flatMap(this::getMine);
    }

    public Optional<String> currentMineName(UUID playerId) {
        return Optional.ofNullable(currentMines.get(playerId));
    }

    public void setCurrentMine(UUID playerId, Mine mine) {
        if (mine == null) {
            currentMines.remove(playerId);
        } else {
            // Only the name is stored; currentMine resolves it on each call, so it returns
            // whatever mine loadAll last put under that name.
            currentMines.put(playerId, mine.getName());
        }
    }

    public void clearPlayer(UUID playerId) {
        currentMines.remove(playerId);
    }

    public long playerBlocksMined(UUID playerId) {
        long total = 0L;
        for (Mine mine : mines.values()) {
            total += mine.getStats().playerBlocks(playerId);
        }
        return total;
    }

    public void markBlockMined(Player player, Mine mine) {
        mine.getStats().incrementMined(player.getUniqueId());
    }

    private String key(String name) {
        return name == null ? "" : name.toLowerCase(Locale.ROOT);
    }
}
