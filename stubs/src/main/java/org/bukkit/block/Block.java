// Stand-in for the Paper server API (org.bukkit.block.Block): a position in a stand-in World.
package org.bukkit.block;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;

/**
 * Reads and writes the world's block map; holds no state of its own.
 */
public final class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Location getLocation() { return new Location(world, x, y, z); }
    public Material getType() { return world.typeAt(x, y, z); }

    /** Physics are not simulated, so applyPhysics changes nothing. */
    public void setType(Material type, boolean applyPhysics) {
        if (!type.isBlock()) {
            throw new IllegalArgumentException("Material " + type + " is not a block");
        }
        world.typeAt(x, y, z, type);
    }

    /** One item of the block's own material when that material is an item; none for air. */
    public Collection<ItemStack> getDrops(ItemStack tool) {
        Material type = getType();
        return new ArrayList<>(type.isAir() || !type.isItem() ? List.of() : List.of(new ItemStack(type, 1)));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Block block && block.world == world && block.x == x && block.y == y && block.z == z;
    }

    @Override
    public int hashCode() { return Objects.hash(world.getName(), x, y, z); }

    @Override
    public String toString() { return "Block{" + world.getName() + "," + x + "," + y + "," + z + "=" + getType() + "}"; }
}
