/*
 * Builds CuboidRegion values directly, with no server running, and checks corner sorting, the
 * inclusive contains test, the long volume and the batches a region is split into. The two worlds
 * built here let contains and the batch anchors be checked against a world.
 */
package org.bralevan.axomines.mines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.World;
import org.junit.jupiter.api.Test;

/**
 * The region rules the reset and tracking jobs rest on.
 */
class CuboidRegionTest {
    private final World world = new World("world", line -> { });
    private final World other = new World("other", line -> { });

    @Test
    void cornersAreSortedWhateverTheClickOrder() {
        // The corners come in as (5, 70, -3) and (-2, 60, 9). Each axis is sorted on its own, so
        // the region equals the one given as (-2, 60, -3) to (5, 70, 9).
        CuboidRegion region = new CuboidRegion("world", 5, 70, -3, -2, 60, 9);

        assertEquals(new CuboidRegion("world", -2, 60, -3, 5, 70, 9), region);
        assertEquals(-2, region.minX());
        assertEquals(60, region.minY());
        assertEquals(-3, region.minZ());
        assertEquals(5, region.maxX());
        assertEquals(70, region.maxY());
        assertEquals(9, region.maxZ());
        assertEquals(MineType.CUBOID, region.type());
    }

    @Test
    void containsIsInclusiveAtTheEdgesAndNeedsTheSameWorld() {
        CuboidRegion region = new CuboidRegion("world", 0, 10, 0, 15, 20, 15);

        assertTrue(region.contains(new Location(world, 0, 10, 0)));
        // A block coordinate covers the whole unit cube, so 15.9 still lies in max block 15, while
        // 16 is outside.
        assertTrue(region.contains(new Location(world, 15.9, 20.9, 15.9)));
        // -0.1 floors to block -1, just below minX 0.
        assertFalse(region.contains(new Location(world, -0.1, 15, 5)));
        assertFalse(region.contains(new Location(world, 16, 15, 5)));
        assertFalse(region.contains(new Location(world, 5, 21, 5)));
        assertFalse(region.contains(new Location(world, 5, 9.9, 5)));
        // The same coordinates in another world are outside.
        assertFalse(region.contains(new Location(other, 5, 15, 5)));
    }

    @Test
    void volumeCountsEveryBlockInLong() {
        assertEquals(1L, new CuboidRegion("world", 0, 0, 0, 0, 0, 0).volume());
        // Each side counts both ends, so 16 × 11 × 16 = 2816 blocks, even with the corners given
        // in reverse.
        assertEquals(16L * 11L * 16L, new CuboidRegion("world", 15, 20, 15, 0, 10, 0).volume());
        // 100000 x 384 x 100000 blocks, far beyond the int range.
        assertEquals(3_840_000_000_000L, new CuboidRegion("world", -50_000, -64, -50_000, 49_999, 319, 49_999).volume());
    }

    @Test
    void batchesCoverEveryBlockOnceWithinOneChunkAndTheSizeLimit() {
        // Spans chunks -1..1 on x and 0..2 on z, with uneven edges.
        CuboidRegion region = new CuboidRegion("world", -5, 0, 3, 20, 4, 40);
        // The region holds 26 × 5 × 38 = 4940 blocks, so a limit of 130 forces several batches per
        // chunk column.
        int batchSize = 130;

        List<BlockBatch> batches = region.batches(world, batchSize);
        Set<BlockPos> seen = new HashSet<>();
        for (BlockBatch batch : batches) {
            assertTrue(batch.positions().size() <= batchSize);
            assertFalse(batch.positions().isEmpty());
            // Shifting right by 4 floors to the chunk coordinate even for negatives, so x -5 lands
            // in chunk -1.
            assertEquals(batch.chunkX(), batch.anchor().getBlockX() >> 4);
            assertEquals(batch.chunkZ(), batch.anchor().getBlockZ() >> 4);
            assertEquals(world, batch.anchor().getWorld());
            for (BlockPos position : batch.positions()) {
                assertEquals(batch.chunkX(), position.x() >> 4);
                assertEquals(batch.chunkZ(), position.z() >> 4);
                assertTrue(region.contains(new Location(world, position.x(), position.y(), position.z())));
                // HashSet.add returns false for a repeat, which catches a block listed in two
                // batches.
                assertTrue(seen.add(position), "block listed twice: " + position);
            }
        }
        // With no repeats and a total equal to the volume, every block appears exactly once.
        assertEquals(region.volume(), seen.size());
    }
}
