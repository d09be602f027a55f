package org.bralevan.axomines.placeholders;

import org.bukkit.entity.Player;

/**
 * Minimal integration point for an external placeholder expansion.
 *
 * It runs after the internal {@code %axomines_name%} placeholders have been replaced and can be
 * registered through PlaceholderService.
 */
@FunctionalInterface
public interface ExternalPlaceholderResolver {
    /**
     * The returned string becomes the final result of PlaceholderService.apply, so return the
     * whole message.
     */
    String apply(Player player, String message);
}
