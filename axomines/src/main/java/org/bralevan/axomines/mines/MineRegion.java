/*
 * Contract for a mine's area: its shape, world, membership test, centre, block count and split
 * into reset batches.
 */
package org.bralevan.axomines.mines;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.World;

public interface MineRegion {
    MineType type();
    String worldName();
    boolean contains(Location location);
    Location center(World world);
    long volume();
    List<BlockBatch> batches(World world, int batchSize);
}
