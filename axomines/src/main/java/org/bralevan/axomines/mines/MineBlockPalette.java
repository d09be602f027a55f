/*
 * Weighted list of materials a mine is filled with; choose picks one at random in proportion to
 * the weights, which need not sum to 100. The editing methods call normalize, which drops air,
 * null and non-positive entries and adds a single stone entry when the list would be empty, so
 * these edits never leave the list empty.
 */
package org.bralevan.axomines.mines;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Material;

public final class MineBlockPalette {
    private final List<MineBlockEntry> entries = new ArrayList<>();

    public MineBlockPalette(List<MineBlockEntry> entries) {
        // The list is copied but the entry objects are shared, so changes through the caller's
        // entries affect this palette.
        this.entries.addAll(entries);
        if (this.entries.isEmpty()) {
            this.entries.add(new MineBlockEntry(Material.STONE, 100.0D));
        }
    }

    public static MineBlockPalette defaults() {
        return new MineBlockPalette(List.of(new MineBlockEntry(Material.STONE, 100.0D)));
    }

    public List<MineBlockEntry> entries() {
        return entries;
    }

    public Material choose() {
        double total = entries.stream().mapToDouble(MineBlockEntry::chance).sum();
        // When every weight is zero, the first entry is used.
        if (total <= 0.0D) return entries.getFirst().material();
        // Example: stone 60 and coal 40 give a total of 100; a needle of 72.5 passes stone's
        // cursor at 60 and stops at coal's 100.
        double needle = ThreadLocalRandom.current().nextDouble(total);
        double cursor = 0.0D;
        for (MineBlockEntry entry : entries) {
            cursor += entry.chance();
            if (needle <= cursor) return entry.material();
        }
        // Covers a running sum that ends slightly below the needle through floating-point
        // rounding.
        return entries.getLast().material();
    }

    /**
     * The entry with the highest chance (the first one on a tie), used as the mine's icon; stone
     * if there is none.
     */
    public Material primaryMaterial() {
        return entries.stream()
                .max(Comparator.comparingDouble(MineBlockEntry::chance))
                .map(MineBlockEntry::material)
                .orElse(Material.STONE);
    }

    public void normalize() {
        entries.removeIf(entry -> entry.material() == null || entry.material() == Material.AIR || entry.chance() <= 0.0D);
        if (entries.isEmpty()) entries.add(new MineBlockEntry(Material.STONE, 100.0D));
    }

    public void upsert(Material material, double chance) {
        Objects.requireNonNull(material, "material");
        for (MineBlockEntry entry : entries) {
            if (entry.material() == material) {
                // Setting an existing weight to zero or below removes that entry through
                // normalize.
                entry.chance(chance);
                normalize();
                return;
            }
        }
        entries.add(new MineBlockEntry(material, chance));
        normalize();
    }

    public boolean contains(Material material) {
        return entries.stream().anyMatch(entry -> entry.material() == material);
    }

    public void remove(Material material) {
        entries.removeIf(entry -> entry.material() == material);
        normalize();
    }

    public double totalChance() {
        return entries.stream().mapToDouble(MineBlockEntry::chance).sum();
    }

    public void distributeEvenly() {
        normalize();
        // Normalizing first keeps removed entries from taking a share; e.g. three entries each get
        // 33.33….
        double chance = 100.0D / entries.size();
        for (MineBlockEntry entry : entries) {
            entry.chance(chance);
        }
    }
}
