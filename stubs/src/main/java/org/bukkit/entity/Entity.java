// Stand-in for the Paper server API (org.bukkit.entity.Entity): only what AxoMines calls.
package org.bukkit.entity;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public interface Entity extends CommandSender {
    UUID getUniqueId();
    /** A copy; changing it does not move the entity. */
    Location getLocation();
    World getWorld();
    /** Completes with false when a PlayerTeleportEvent listener cancels the teleport. */
    CompletableFuture<Boolean> teleportAsync(Location location);
    EntityScheduler getScheduler();
}
