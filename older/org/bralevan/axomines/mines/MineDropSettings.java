/*
 * Keeps a default drop mode plus per-material rules and resolves which rule applies to a material.
 * ruleFor returns the stored rule or, when none exists, a new rule built from the default mode on
 * each call. setRule ignores null or AIR materials and removes VANILLA rules instead of storing
 * them; parseMode maps text onto a mode.
 */
package org.bralevan.axomines.mines;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;

public final class MineDropSettings {
    private MineBlockDropMode defaultMode = MineBlockDropMode.VANILLA;
    private final Map<Material, MineBlockDropRule> blockRules = new LinkedHashMap<>();

    public MineBlockDropMode defaultMode() {
        return this.defaultMode;
    }

    public void defaultMode(MineBlockDropMode defaultMode) {
        this.defaultMode = defaultMode == null ? MineBlockDropMode.VANILLA : defaultMode;
    }

    /**
     * Returns the live map, so edits made through it bypass setRule's checks.
     */
    public Map<Material, MineBlockDropRule> blockRules() {
        return this.blockRules;
    }

    public MineBlockDropRule ruleFor(Material material) {
        MineBlockDropRule rule = this.blockRules.get(material);
        return rule == null ? new MineBlockDropRule(this.defaultMode, null, 1) : rule;
    }

    public void setRule(Material material, MineBlockDropRule rule) {
        if (material == null || material == Material.AIR) {
            return;
        }
        // Removing the entry rather than storing it means later lookups use the default mode.
        if (rule == null || rule.mode() == MineBlockDropMode.VANILLA) {
            this.blockRules.remove(material);
            return;
        }
        this.blockRules.put(material, rule);
    }

    public static MineBlockDropMode parseMode(String raw) {
        if (raw == null || raw.isBlank()) {
            return MineBlockDropMode.VANILLA;
        }
        // For example, " no-drops " becomes NO_DROPS, which maps to NONE; unrecognized text gives
        // VANILLA.
        String normalized = raw.trim().replace('-', '_').toUpperCase(Locale.ROOT);
        return switch (normalized) {
            case "BLOCK", "SELF", "MATERIAL", "DIRECT" -> MineBlockDropMode.BLOCK;
            case "NONE", "DISABLED", "FALSE", "NO_DROP", "NO_DROPS" -> MineBlockDropMode.NONE;
            default -> MineBlockDropMode.VANILLA;
        };
    }
}
