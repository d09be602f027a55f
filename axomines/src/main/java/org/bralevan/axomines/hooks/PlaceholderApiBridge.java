/*
 * Connects the plugin to PlaceholderAPI in both directions. An expansion named axomines passes
 * each request to PlaceholderService.resolveSingle, and setPlaceholders() runs PlaceholderAPI over
 * text for a player. Results of setPlaceholders() are kept in a per-player, per-text cache for
 * cacheMillis. register() must come before requests can reach the expansion; unregister() removes
 * it and empties the cache.
 */
package org.bralevan.axomines.hooks;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bralevan.axomines.placeholders.PlaceholderService;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

final class PlaceholderApiBridge {
    private final Plugin plugin;
    private final PlaceholderService placeholderService;
    private final long cacheMillis;
    private final Map<String, CacheEntry> cache = new ConcurrentHashMap<>();
    private Expansion expansion;

    PlaceholderApiBridge(Plugin plugin, PlaceholderService placeholderService, long cacheMillis) {
        this.plugin = plugin;
        this.placeholderService = placeholderService;
        this.cacheMillis = cacheMillis;
    }

    void register() {
        this.expansion = new Expansion();
        expansion.register();
    }

    void unregister() {
        if (expansion != null) {
            expansion.unregister();
        }
        // Clearing here means a bridge that is registered again starts with no results from
        // before.
        cache.clear();
    }

    String setPlaceholders(Player player, String text) {
        // A null player, null text or text with no percent sign comes back as it is, with no
        // PlaceholderAPI call and no cache entry.
        if (player == null || text == null || !text.contains("%")) {
            return text;
        }
        // A cache time of 0 or less turns caching off, so every call is resolved fresh.
        if (cacheMillis <= 0L) {
            return PlaceholderAPI.setPlaceholders(player, text);
        }
        // The key includes the UUID because results differ per player. With 1000 ms, a result is
        // reused for one second. Expired entries are removed whenever a new result is cached.
        String key = player.getUniqueId() + ":" + text;
        long now = System.currentTimeMillis();
        CacheEntry existing = cache.get(key);
        if (existing != null && existing.expiresAt() > now) {
            return existing.value();
        }
        String value = PlaceholderAPI.setPlaceholders(player, text);
        cache.values().removeIf(entry -> entry.expiresAt() <= now);
        cache.put(key, new CacheEntry(value, now + cacheMillis));
        return value;
    }

    private final class Expansion extends PlaceholderExpansion {
        @Override
        public @NotNull String getIdentifier() {
            return "axomines";
        }

        @Override
        public @NotNull String getAuthor() {
            return String.join(", ", plugin.getPluginMeta().getAuthors());
        }

        @Override
        public @NotNull String getVersion() {
            return plugin.getPluginMeta().getVersion();
        }

        /**
         * Returning true keeps the expansion registered when PlaceholderAPI reloads its own
         * expansions.
         */
        @Override
        public boolean persist() {
            return true;
        }

        @Override
        public String onRequest(OfflinePlayer offlinePlayer, @NotNull String params) {
            // A player who is not online gives null, and resolveSingle receives that null as the
            // player.
            Player player = offlinePlayer == null ? null : offlinePlayer.getPlayer();
            return placeholderService.resolveSingle(player, params);
        }
    }

    /**
     * expiresAt is an absolute time in epoch milliseconds.
     */
    private record CacheEntry(String value, long expiresAt) {}
}
