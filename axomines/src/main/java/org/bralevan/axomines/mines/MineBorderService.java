/*
 * Draws and removes a block border around cuboid mines. updateBorder picks a material from the
 * mine's border settings using its remaining percentage and state. scheduleRender then records
 * that geometry and material per mine in desiredBorders. Only when the request changed, or a
 * rebuild is forced, does it queue one task per chunk through schedulerService.region. Block
 * positions are computed per geometry, grouped by chunk and cached. Each task rechecks that its
 * request is still the current one, so tasks from a superseded request do nothing.
 */
package org.bralevan.axomines.mines;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.bralevan.axomines.scheduler.SchedulerService;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

public final class MineBorderService {
    private final SchedulerService schedulerService;
    /**
     * Latest requested render state per mine, keyed by the lowercased mine name.
     */
    private final Map<String, BorderRenderState> desiredBorders = new ConcurrentHashMap<>();
    /**
     * Chunk-grouped positions, computed the first time a geometry is seen and reused for later
     * renders of the same shape.
     */
    private final Map<BorderGeometryKey, List<BorderChunk>> geometryCache = new ConcurrentHashMap<>();
    /**
     * Gives every new state a distinct sequence, so two requests with equal geometry and material,
     * such as forced rebuilds, are still unequal. Tasks from the older one then see a mismatch and
     * exit.
     */
    private final AtomicLong renderSequence = new AtomicLong();

    public MineBorderService(final SchedulerService schedulerService) {
        this.schedulerService = schedulerService;
    }

    public void updateBorder(final Mine mine) {
        updateBorder(mine, false);
    }

    public void rebuildBorder(final Mine mine) {
        updateBorder(mine, true);
    }

    /**
     * Disabled borders, unloaded worlds and non-cuboid regions are skipped.
     */
    private void updateBorder(final Mine mine, final boolean force) {
        if (mine == null || !mine.getBorderSettings().enabled()) {
            return;
        }

        final World world = mine.world().orElse(null);
        if (world == null || !(mine.getRegion() instanceof CuboidRegion cuboid)) {
            return;
        }

        // With a volume of 1000 and 250 blocks mined, remaining is 75. full holds while nothing is
        // mined, and empty holds once blocksLeft reaches 0.
        final double remaining = 100.0D - mine.percentMined();
        final boolean resetting = mine.isResetting();
        final boolean mined = mine.getStats().getCurrentBlocksMined() > 0;
        final boolean empty = mine.blocksLeft() <= 0;
        final boolean full = mine.getStats().getCurrentBlocksMined() <= 0;

        final Material targetMaterial = mine.getBorderSettings().resolveMaterial(remaining, resetting, mined, empty, full);
        // A rule resolving to AIR draws nothing here; clearing goes through removeBorder.
        if (targetMaterial == null || targetMaterial == Material.AIR) {
            return;
        }

        final BorderGeometryKey geometryKey = geometryKey(
            world,
            cuboid,
            mine.getBorderSettings().mode(),
            mine.getBorderSettings().shape()
        );
        scheduleRender(mine.getName(), world, geometryKey, targetMaterial, force);
    }

    public void removeBorder(final Mine mine) {
        if (mine == null) {
            return;
        }

        final World world = mine.world().orElse(null);
        if (world == null || !(mine.getRegion() instanceof CuboidRegion cuboid)) {
            return;
        }

        final BorderGeometryKey geometryKey = geometryKey(
            world,
            cuboid,
            mine.getBorderSettings().mode(),
            mine.getBorderSettings().shape()
        );
        // Removal is always forced and ignores the enabled setting, overwriting the border blocks
        // with AIR.
        scheduleRender(mine.getName(), world, geometryKey, Material.AIR, true);
    }

    private BorderGeometryKey geometryKey(
        final World world,
        final CuboidRegion cuboid,
        final String rawMode,
        final String rawShape
    ) {
        return new BorderGeometryKey(
            world.getName(),
            cuboid.minX(),
            cuboid.maxX(),
            cuboid.minY(),
            cuboid.maxY(),
            cuboid.minZ(),
            cuboid.maxZ(),
            normalize(rawMode, "OUTER"),
            normalize(rawShape, "FLOOR")
        );
    }

    private void scheduleRender(
        final String mineName,
        final World world,
        final BorderGeometryKey geometryKey,
        final Material material,
        final boolean force
    ) {
        final String mineKey = mineName.toLowerCase(Locale.ROOT);
        final AtomicBoolean changed = new AtomicBoolean();
        // compute runs atomically per key. The AtomicBoolean carries the outcome out of the
        // lambda, which cannot assign a local variable.
        final BorderRenderState desired = desiredBorders.compute(mineKey, (ignored, previous) -> {
            // An unforced request equal to the previous one keeps the old state and queues no
            // tasks.
            if (!force && previous != null && previous.geometry().equals(geometryKey) && previous.material() == material) {
                return previous;
            }
            changed.set(true);
            return new BorderRenderState(geometryKey, material, renderSequence.incrementAndGet());
        });
        if (!changed.get()) {
            return;
        }

        final List<BorderChunk> chunks = geometryCache.computeIfAbsent(geometryKey, this::calculateBorderChunks);
        for (final BorderChunk chunk : chunks) {
            final Location anchor = new Location(world, chunk.anchor().x(), chunk.anchor().y(), chunk.anchor().z());
            // Each chunk task is anchored at that chunk's first position, and all tasks share the
            // same requested state.
            schedulerService.region(anchor, () -> renderChunk(mineKey, desired, world, chunk));
        }
    }

    private void renderChunk(
        final String mineKey,
        final BorderRenderState requested,
        final World world,
        final BorderChunk chunk
    ) {
        // Tasks whose state was replaced, or whose chunk is not loaded, return without touching
        // blocks.
        if (!requested.equals(desiredBorders.get(mineKey)) || !world.isChunkLoaded(chunk.chunkX(), chunk.chunkZ())) {
            return;
        }
        for (final BlockPosition position : chunk.positions()) {
            final Block block = world.getBlockAt(position.x(), position.y(), position.z());
            if (block.getType() != requested.material()) {
                // Only blocks that differ are rewritten, and physics is not applied.
                block.setType(requested.material(), false);
            }
        }
    }

    /**
     * Builds the same positions as a flat list of locations, computing them directly instead of
     * going through the cache.
     */
    public List<Location> calculateBorderLocations(
        final World world,
        final CuboidRegion cuboid,
        final String rawMode,
        final String rawShape
    ) {
        final BorderGeometryKey geometryKey = geometryKey(world, cuboid, rawMode, rawShape);
        final List<Location> locations = new ArrayList<>();
        for (final BorderChunk chunk : calculateBorderChunks(geometryKey)) {
            for (final BlockPosition position : chunk.positions()) {
                locations.add(new Location(world, position.x(), position.y(), position.z()));
            }
        }
        return locations;
    }

    /**
     * OUTER widens the bounds by one block on every side. For example, a region at x and z 0..2
     * and y 10..12 in OUTER FLOOR gives one ring at y 9 spanning -1..3, which is 16 blocks. WALLS
     * draws rings at each y of the unwidened height. Any other shape draws floor and top planes
     * joined by rings.
     */
    private List<BorderChunk> calculateBorderChunks(final BorderGeometryKey key) {
        final boolean outer = "OUTER".equals(key.mode());
        final int minX = outer ? key.minX() - 1 : key.minX();
        final int maxX = outer ? key.maxX() + 1 : key.maxX();
        final int minY = outer ? key.minY() - 1 : key.minY();
        final int maxY = outer ? key.maxY() + 1 : key.maxY();
        final int minZ = outer ? key.minZ() - 1 : key.minZ();
        final int maxZ = outer ? key.maxZ() + 1 : key.maxZ();
        final Map<ChunkPosition, List<BlockPosition>> positionsByChunk = new LinkedHashMap<>();

        if ("FLOOR".equals(key.shape()) || "BASE".equals(key.shape())) {
            addPerimeter(positionsByChunk, minX, maxX, minY, minZ, maxZ);
        } else if ("WALLS".equals(key.shape())) {
            for (int y = key.minY(); y <= key.maxY(); y++) {
                addPerimeter(positionsByChunk, minX, maxX, y, minZ, maxZ);
            }
        } else {
            addPlane(positionsByChunk, minX, maxX, minY, minZ, maxZ);
            // When the box is one block tall, the floor plane is not added a second time.
            if (maxY != minY) {
                addPlane(positionsByChunk, minX, maxX, maxY, minZ, maxZ);
            }
            for (int y = minY + 1; y < maxY; y++) {
                addPerimeter(positionsByChunk, minX, maxX, y, minZ, maxZ);
            }
        }

        final List<BorderChunk> chunks = new ArrayList<>(positionsByChunk.size());
        for (final Map.Entry<ChunkPosition, List<BlockPosition>> entry : positionsByChunk.entrySet()) {
            // Each list holds at least one position, because a chunk entry exists only after an
            // add, so getFirst always has an element.
            final List<BlockPosition> positions = List.copyOf(entry.getValue());
            chunks.add(new BorderChunk(entry.getKey().x(), entry.getKey().z(), positions.getFirst(), positions));
        }
        return List.copyOf(chunks);
    }

    private void addPlane(
        final Map<ChunkPosition, List<BlockPosition>> output,
        final int minX,
        final int maxX,
        final int y,
        final int minZ,
        final int maxZ
    ) {
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                add(output, x, y, z);
            }
        }
    }

    private void addPerimeter(
        final Map<ChunkPosition, List<BlockPosition>> output,
        final int minX,
        final int maxX,
        final int y,
        final int minZ,
        final int maxZ
    ) {
        // Adds both z edges across the full x range, then the x edges between them. The guards
        // stop a one-block-wide side from being added twice, so a 3 by 3 ring has 8 positions.
        for (int x = minX; x <= maxX; x++) {
            add(output, x, y, minZ);
            if (maxZ != minZ) {
                add(output, x, y, maxZ);
            }
        }
        for (int z = minZ + 1; z < maxZ; z++) {
            add(output, minX, y, z);
            if (maxX != minX) {
                add(output, maxX, y, z);
            }
        }
    }

    private void add(
        final Map<ChunkPosition, List<BlockPosition>> output,
        final int x,
        final int y,
        final int z
    ) {
        // The shift by 4 floors the division by 16, so negative coordinates land correctly: x = -1
        // falls in chunk -1, not 0.
        final ChunkPosition chunk = new ChunkPosition(x >> 4, z >> 4);
        output.computeIfAbsent(chunk, ignored -> new ArrayList<>()).add(new BlockPosition(x, y, z));
    }

    private String normalize(final String rawValue, final String fallback) {
        // Uppercasing lets values such as outer match the constants compared in
        // calculateBorderChunks.
        return (rawValue == null ? fallback : rawValue).toUpperCase(Locale.ROOT);
    }

    /**
     * As a record it compares by value, so equal bounds, world, mode and shape share one cache
     * entry and count as unchanged geometry.
     */
    private record BorderGeometryKey(
        String worldName,
        int minX,
        int maxX,
        int minY,
        int maxY,
        int minZ,
        int maxZ,
        String mode,
        String shape
    ) {}

    private record BorderRenderState(BorderGeometryKey geometry, Material material, long sequence) {}

    private record ChunkPosition(int x, int z) {}

    private record BlockPosition(int x, int y, int z) {}

    private record BorderChunk(int chunkX, int chunkZ, BlockPosition anchor, List<BlockPosition> positions) {}
}
