/*
 * Mutable pairing of a material with its weight in a mine palette.
 */
package org.bralevan.axomines.mines;

import org.bukkit.Material;

public final class MineBlockEntry {
    private Material material;
    private double chance;

    public MineBlockEntry(Material material, double chance) {
        this.material = material;
        this.chance = chance;
    }

    public Material material() {
        return material;
    }

    public void material(Material material) {
        this.material = material;
    }

    public double chance() {
        return chance;
    }

    /**
     * Negative weights become zero here; the constructor stores the value as given.
     */
    public void chance(double chance) {
        this.chance = Math.max(0.0D, chance);
    }
}
