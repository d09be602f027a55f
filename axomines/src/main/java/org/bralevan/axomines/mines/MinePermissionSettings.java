/*
 * Holds a mine's permission rules: whether a permission is needed to mine, an optional explicit
 * permission node, and a bypass node. The setters trim and lower-case their input.
 * requiredMinePermission falls back to a node built from the mine name when no explicit node is
 * set.
 */
package org.bralevan.axomines.mines;

import java.util.Locale;

public final class MinePermissionSettings {
    private boolean minePermissionRequired;
    private String minePermission = "";
    private String bypassPermission = "axomines.bypass";

    public boolean minePermissionRequired() {
        return minePermissionRequired;
    }

    public void minePermissionRequired(boolean minePermissionRequired) {
        this.minePermissionRequired = minePermissionRequired;
    }

    public String minePermission() {
        return minePermission;
    }

    public void minePermission(String minePermission) {
        // Null becomes empty, and an empty or blank node makes requiredMinePermission use the
        // name-derived default.
        this.minePermission = minePermission == null ? "" : minePermission.trim().toLowerCase(Locale.ROOT);
    }

    public String requiredMinePermission(String mineName) {
        return minePermission.isBlank() ? defaultMinePermission(mineName) : minePermission;
    }

    public String bypassPermission() {
        return bypassPermission;
    }

    public void bypassPermission(String bypassPermission) {
        this.bypassPermission = bypassPermission == null
                ? "axomines.bypass"
                : bypassPermission.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Lower-cases the name and turns each character outside a-z, 0-9, underscore and hyphen into
     * an underscore, so "Gold Mine" gives "axomines.gold_mine". A null or empty name gives
     * "axomines.mine".
     */
    public static String defaultMinePermission(String mineName) {
        String normalized = mineName == null ? "" : mineName.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9_\\-]", "_");
        return "axomines." + (normalized.isBlank() ? "mine" : normalized);
    }
}
