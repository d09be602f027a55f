package org.bralevan.axomines.mines;

import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.Location;

/**
 * Spawn point stored by world name, so it outlives the world being unloaded.
 */
public record MineSpawnPoint(String worldName, double x, double y, double z, float yaw, float pitch) {

    public static MineSpawnPoint from(Location location) {
        return new MineSpawnPoint(location.getWorld().getName(), location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
    }

    /**
     * Empty while the world is not loaded, which callers read as "world missing".
     */
    public Optional<Location> toLocation() {
        return Optional.ofNullable(Bukkit.getWorld(worldName)).map(world -> new Location(world, x, y, z, yaw, pitch));
    }
}
