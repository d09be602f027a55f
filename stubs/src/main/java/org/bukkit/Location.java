// Stand-in for the Paper server API (org.bukkit.Location): only what AxoMines and the stand-in server use.
package org.bukkit;

import java.util.Objects;

/**
 * A mutable position with rotation in a world; add changes this location and returns it.
 */
public class Location implements Cloneable {
    /**
     * World, yaw and pitch are fixed when the location is built, whereas Paper's Location has
     * setters for them; here only x, y and z change, through add.
     */
    private final World world;
    private double x;
    private double y;
    private double z;
    private final float yaw;
    private final float pitch;

    public Location(World world, double x, double y, double z) {
        this(world, x, y, z, 0F, 0F);
    }

    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public World getWorld() { return world; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public float getYaw() { return yaw; }
    public float getPitch() { return pitch; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }

    public Location add(double dx, double dy, double dz) {
        x += dx;
        y += dy;
        z += dz;
        return this;
    }

    /** A copy at the block's corner coordinates, keeping world and rotation. */
    public Location toBlockLocation() {
        return new Location(world, getBlockX(), getBlockY(), getBlockZ(), yaw, pitch);
    }

    public double distanceSquared(Location other) {
        // A null location, a missing world and a different world all give this one message here;
        // Paper throws the same exception type but with a separate message for each case.
        if (other == null || other.world == null || world == null || !Objects.equals(other.world.getName(), world.getName())) {
            throw new IllegalArgumentException("Cannot measure distance between different worlds");
        }
        double dx = x - other.x;
        double dy = y - other.y;
        double dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distance(Location other) {
        return Math.sqrt(distanceSquared(other));
    }

    @Override
    public Location clone() {
        return new Location(world, x, y, z, yaw, pitch);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Location location && Objects.equals(location.world, world)
                && Double.compare(location.x, x) == 0 && Double.compare(location.y, y) == 0
                && Double.compare(location.z, z) == 0 && Float.compare(location.yaw, yaw) == 0
                && Float.compare(location.pitch, pitch) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world == null ? null : world.getName(), x, y, z, yaw, pitch);
    }

    @Override
    public String toString() {
        return "Location{world=" + (world == null ? null : world.getName()) + ",x=" + x + ",y=" + y + ",z=" + z
                + ",pitch=" + pitch + ",yaw=" + yaw + "}";
    }
}
