package org.bralevan.axomines.mines;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * Box of whole blocks, bounds inclusive. The constructor takes two corners in any order (click
 * order) and sorts them, so (5, 1, 9) and (2, 7, 3) give min (2, 1, 3) and max (5, 7, 9).
 */
public record CuboidRegion(
        String worldName,
        int minX,
        int minY,
        int minZ,
        int maxX,
        int maxY,
        int maxZ
) implements MineRegion {

    public CuboidRegion {
        int lowX = Math.min(minX, maxX);
        int lowY = Math.min(minY, maxY);
        int lowZ = Math.min(minZ, maxZ);
        maxX = Math.max(minX, maxX);
        maxY = Math.max(minY, maxY);
        maxZ = Math.max(minZ, maxZ);
        minX = lowX;
        minY = lowY;
        minZ = lowZ;
    }

    @Override
    public MineType type() {
        return MineType.CUBOID;
    }

    /**
     * Compares the world by name and the block coordinates of the location, both edges included.
     */
    @Override
    public boolean contains(Location location) {
        if (location == null || location.getWorld() == null || !worldName.equals(location.getWorld().getName())) {
            return false;
        }
        int x = location.getBlockX();
        int y = location.getBlockY();
        int z = location.getBlockZ();
        return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
    }

    /**
     * Middle of the block box: a region from x 0 to 9 has its centre at x 5.0.
     */
    @Override
    public Location center(World world) {
        return new Location(
                world,
                minX + (maxX - (double) minX + 1.0D) / 2.0D,
                minY + (maxY - (double) minY + 1.0D) / 2.0D,
                minZ + (maxZ - (double) minZ + 1.0D) / 2.0D
        );
    }

    /**
     * Counted in long, so a region larger than the int range is not cut short.
     */
    @Override
    public long volume() {
        return ((long) maxX - minX + 1L) * ((long) maxY - minY + 1L) * ((long) maxZ - minZ + 1L);
    }

    /**
     * One chunk column at a time, each chunk's blocks are split into batches of at most batchSize,
     * and each batch's anchor is its first block, so the anchor lies in that chunk. Runs off the
     * main thread, so it only builds locations and positions and touches no block.
     */
    @Override
    public List<BlockBatch> batches(World world, int batchSize) {
        int size = Math.max(1, batchSize);
        List<BlockBatch> batches = new ArrayList<>();
        for (int chunkX = minX >> 4; chunkX <= maxX >> 4; chunkX++) {
            for (int chunkZ = minZ >> 4; chunkZ <= maxZ >> 4; chunkZ++) {
                int fromX = Math.max(minX, chunkX << 4);
                int toX = Math.min(maxX, (chunkX << 4) + 15);
                int fromZ = Math.max(minZ, chunkZ << 4);
                int toZ = Math.min(maxZ, (chunkZ << 4) + 15);
                List<BlockPos> positions = new ArrayList<>();
                for (int y = minY; y <= maxY; y++) {
                    for (int x = fromX; x <= toX; x++) {
                        for (int z = fromZ; z <= toZ; z++) {
                            positions.add(new BlockPos(x, y, z));
                            if (positions.size() == size) {
                                batches.add(batch(world, chunkX, chunkZ, positions));
                                positions = new ArrayList<>();
                            }
                        }
                    }
                }
                if (!positions.isEmpty()) {
                    batches.add(batch(world, chunkX, chunkZ, positions));
                }
            }
        }
        return batches;
    }

    private static BlockBatch batch(World world, int chunkX, int chunkZ, List<BlockPos> positions) {
        BlockPos first = positions.getFirst();
        return new BlockBatch(new Location(world, first.x(), first.y(), first.z()), chunkX, chunkZ, List.copyOf(positions));
    }
}
