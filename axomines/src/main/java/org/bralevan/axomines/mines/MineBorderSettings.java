/*
 * Per-mine border options with an ordered list of material rules. resolveMaterial returns the
 * material of the first matching rule, or the default when none match, so order decides overlaps.
 * For example, at exactly 75 percent remaining while mining, the 75..100 rule comes first and
 * gives lime. At 50 percent the FULL rule fails and the 25..75 rule gives yellow.
 */
package org.bralevan.axomines.mines;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;

public final class MineBorderSettings {
    private boolean enabled = true;
    private String mode = "OUTER"; // OUTER places the border one block outside the region
    private String shape = "FLOOR"; // FLOOR, BASE, WALLS; anything else draws a full box
    private Material defaultMaterial = Material.GRAY_CONCRETE;
    private final List<MineBorderRule> rules = new ArrayList<>();

    public MineBorderSettings() {
        resetDefaultRules();
    }

    public boolean enabled() { return enabled; }
    public void enabled(boolean enabled) { this.enabled = enabled; }

    public String mode() { return mode; }
    /**
     * A null mode falls back to OUTER, and any other value is stored uppercased. The shape setter
     * below does the same with FLOOR.
     */
    public void mode(String mode) { this.mode = mode == null ? "OUTER" : mode.toUpperCase(Locale.ROOT); }

    public String shape() { return shape; }
    public void shape(String shape) { this.shape = shape == null ? "FLOOR" : shape.toUpperCase(Locale.ROOT); }

    public Material defaultMaterial() { return defaultMaterial; }
    public void defaultMaterial(Material defaultMaterial) { this.defaultMaterial = defaultMaterial == null ? Material.GRAY_CONCRETE : defaultMaterial; }

    public List<MineBorderRule> rules() { return rules; }

    public void resetDefaultRules() {
        // Clears custom rules before adding the six default ones in priority order.
        rules.clear();
        rules.add(new MineBorderRule(0, 100, "RESETTING", Material.ORANGE_CONCRETE));
        rules.add(new MineBorderRule(0, 0, "EMPTY", Material.GRAY_CONCRETE));
        rules.add(new MineBorderRule(100, 100, "FULL", Material.LIME_CONCRETE));
        rules.add(new MineBorderRule(75, 100, "MINING", Material.LIME_CONCRETE));
        rules.add(new MineBorderRule(25, 75, "MINING", Material.YELLOW_CONCRETE));
        rules.add(new MineBorderRule(0, 25, "MINING", Material.RED_CONCRETE));
    }

    public Material resolveMaterial(double remainingPercent, boolean isResetting, boolean isMined, boolean isEmpty, boolean isFull) {
        for (MineBorderRule rule : rules) {
            if (rule.matches(remainingPercent, isResetting, isMined, isEmpty, isFull)) {
                return rule.material();
            }
        }
        return defaultMaterial;
    }
}
