/*
 * Groups block positions under one chunk's coordinates together with an anchor location.
 */
package org.bralevan.axomines.mines;

import java.util.List;

import org.bukkit.Location;

public record BlockBatch(
        Location anchor,
        int chunkX,
        int chunkZ,
        List<BlockPos> positions
) {
}
