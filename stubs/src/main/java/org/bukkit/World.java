// Stand-in for the Paper server API (org.bukkit.World): one in-memory world of block types.
package org.bukkit;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.inventory.ItemStack;

/**
 * Block types live in a map (absent = AIR); every chunk counts as loaded; dropped items are only
 * printed.
 */
public final class World {
    private final String name;
    private final Map<Long, Material> blocks = new ConcurrentHashMap<>();
    private final Consumer<String> out;

    public World(String name, Consumer<String> out) {
        this.name = name;
        this.out = out;
    }

    public String getName() { return name; }

    public boolean isChunkLoaded(int chunkX, int chunkZ) { return true; }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    public void dropItemNaturally(Location location, ItemStack item) {
        out.accept("[world drop] " + item.getType().name() + " x" + item.getAmount()
                + " at " + location.getBlockX() + " " + location.getBlockY() + " " + location.getBlockZ());
    }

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
