// Stand-in for the Paper server API (org.bukkit.World): one in-memory world of block types.
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.inventory.ItemStack;

/**
 * Block types live in a map (absent = AIR); every chunk counts as loaded; dropped items are only
 * recorded and printed.
 */
public final class World {
    private final String name;
    private final UUID uid;
    private final Map<Long, Material> blocks = new ConcurrentHashMap<>();
    private final List<Drop> drops = new CopyOnWriteArrayList<>();
    private final Consumer<String> out;

    /** A dropped item and where it fell. */
    public record Drop(Location location, ItemStack item) {}

    public World(String name, Consumer<String> out) {
        this.name = name;
        this.uid = UUID.nameUUIDFromBytes(("World:" + name).getBytes(StandardCharsets.UTF_8));
        this.out = out;
    }

    public String getName() { return name; }
    public UUID getUID() { return uid; }

    public boolean isChunkLoaded(int chunkX, int chunkZ) { return true; }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    public Block getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    public void dropItemNaturally(Location location, ItemStack item) {
        drops.add(new Drop(location.clone(), item.clone()));
        out.accept("[world drop] " + item.getType().name() + " x" + item.getAmount()
                + " at " + location.getBlockX() + " " + location.getBlockY() + " " + location.getBlockZ());
    }

    /** Stand-in accessor: every item dropped so far, oldest first. */
    public List<Drop> drops() { return drops; }

    /** Stand-in accessor used by Block. */
    public Material typeAt(int x, int y, int z) { return blocks.getOrDefault(key(x, y, z), Material.AIR); }

    /** Stand-in accessor used by Block; AIR removes the entry. */
    public void typeAt(int x, int y, int z, Material type) {
        if (type.isAir()) {
            blocks.remove(key(x, y, z));
        } else {
            blocks.put(key(x, y, z), type);
        }
    }

    private static long key(int x, int y, int z) {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | (y & 0xFFFL);
    }

    @Override
    public String toString() { return "World{" + name + "}"; }
}
