/*
 * Carries the player, mine and extra values a resolver reads; value() returns "" for absent keys.
 */
package org.bralevan.axomines.placeholders;

import java.util.Map;

import org.bralevan.axomines.mines.Mine;
import org.bukkit.entity.Player;

public record PlaceholderContext(Player player, Mine mine, String mineName, Map<String, String> values) {
    public String value(String key) {
        return values.getOrDefault(key, "");
    }
}
