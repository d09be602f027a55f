/*
 * Holds one mutable drop rule made of a mode, an optional material and an amount, with the
 * constructor and setters normalizing input the same way.
 */
package org.bralevan.axomines.mines;

import org.bukkit.Material;

public final class MineBlockDropRule {
    private MineBlockDropMode mode;
    private Material material;
    private int amount;

    public MineBlockDropRule(MineBlockDropMode mode, Material material, int amount) {
        // A null mode becomes VANILLA, so mode() never returns null.
        this.mode = mode == null ? MineBlockDropMode.VANILLA : mode;
        // Material is stored as given and may be null, as vanilla() passes.
        this.material = material;
        // Clamps to 1..64, so 0 becomes 1 and 100 becomes 64.
        this.amount = Math.max(1, Math.min(64, amount));
    }

    public static MineBlockDropRule vanilla() {
        return new MineBlockDropRule(MineBlockDropMode.VANILLA, null, 1);
    }

    public MineBlockDropMode mode() {
        return this.mode;
    }

    public void mode(MineBlockDropMode mode) {
        this.mode = mode == null ? MineBlockDropMode.VANILLA : mode;
    }

    public Material material() {
        return this.material;
    }

    public void material(Material material) {
        this.material = material;
    }

    public int amount() {
        return this.amount;
    }

    public void amount(int amount) {
        this.amount = Math.max(1, Math.min(64, amount));
    }
}
