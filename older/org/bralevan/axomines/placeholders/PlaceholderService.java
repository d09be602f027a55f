/*
 * Expands placeholders in three passes: %player_name% and %player_uuid% are replaced directly,
 * each %axomines_<key>% token is resolved from the registered resolvers or as time_<mine>, and the
 * external resolver gets the final text. Resolver results are cached per player, mine and key for
 * the configured milliseconds, with player-less lookups bypassing the cache. Built-in keys exist
 * only after registerDefaults runs, and both maps are concurrent so registration may happen at any
 * time.
 */
package org.bralevan.axomines.placeholders;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bralevan.axomines.config.ConfigurationService;
import org.bralevan.axomines.mines.Mine;
import org.bralevan.axomines.mines.MineManager;
import org.bralevan.axomines.utils.TimeFormatter;
import org.bukkit.entity.Player;

/**
 * Internal cached placeholder engine.
 *
 * An external resolver can be set through {@link #setExternalResolver(ExternalPlaceholderResolver)};
 * it is applied after the internal placeholders.
 */
public final class PlaceholderService {
    /**
     * Captures letters, digits, underscores and hyphens: "%axomines_mine_blocks_left%" gives
     * "mine_blocks_left"; tokens with any other character stay as written.
     */
    private static final Pattern INTERNAL_PATTERN = Pattern.compile("%axomines_([a-zA-Z0-9_\\-]+)%");

    private final ConfigurationService configurationService;
    private final MineManager mineManager;
    private final Map<String, PlaceholderResolver> resolvers = new ConcurrentHashMap<>();
    private final Map<String, CacheEntry> heavyCache = new ConcurrentHashMap<>();
    /**
     * Pass-through by default; volatile so a resolver set on one thread is seen by all.
     */
    private volatile ExternalPlaceholderResolver externalResolver = (player, message) -> message;

    public PlaceholderService(ConfigurationService configurationService, MineManager mineManager) {
        this.configurationService = configurationService;
        this.mineManager = mineManager;
    }

    /**
     * Without a mine, numeric keys give "0", text keys "", the permission flag "false", and
     * mine_name falls back to the context's mine name. Locale.US makes 12.34 render as "12.3" with
     * a dot on any server locale.
     */
    public void registerDefaults() {
        register("mine_name", context -> context.mine() == null ? context.mineName() : context.mine().getName());
        register("mine_world", context -> context.mine() == null ? "" : context.mine().getWorldName());
        register("mine_reset_time", context -> context.mine() == null ? "" : TimeFormatter.compact(context.mine().remainingResetTime()));
        register("mine_blocks_left", context -> context.mine() == null ? "0" : Long.toString(context.mine().blocksLeft()));
        register("mine_blocks_mined", context -> context.mine() == null ? "0" : Long.toString(context.mine().getStats().getCurrentBlocksMined()));
        register("mine_percent_mined", context -> context.mine() == null ? "0" : String.format(Locale.US, "%.1f", context.mine().percentMined()));
        register("mine_owner", context -> context.mine() == null || context.mine().getOwner() == null ? "" : context.mine().getOwner().toString());
        register("mine_permission", context -> context.mine() == null ? "" : context.mine().getPermissionSettings().requiredMinePermission(context.mine().getName()));
        register("mine_permission_required", context -> context.mine() == null ? "false" : Boolean.toString(context.mine().getPermissionSettings().minePermissionRequired()));
        register("player_current_mine", context -> context.player() == null ? "" : mineManager.currentMineName(context.player().getUniqueId()).orElse(""));
        register("player_blocks_mined", context -> context.player() == null ? "0" : Long.toString(mineManager.playerBlocksMined(context.player().getUniqueId())));
    }

    public void register(String key, PlaceholderResolver resolver) {
        resolvers.put(normalize(key), resolver);
    }

    public String apply(Player player, Mine mine, String message) {
        return apply(player, mine, message, Map.of());
    }

    /**
     * The values map must be non-null; its "mine" entry names the mine only when no Mine is
     * passed. Null or empty input returns "" without reaching the external resolver.
     */
    public String apply(Player player, Mine mine, String message, Map<String, String> values) {
        if (message == null || message.isEmpty()) {
            return "";
        }

        String output = replaceBasic(player, message);
        PlaceholderContext context = new PlaceholderContext(
            player,
            mine,
            mine == null ? values.getOrDefault("mine", "") : mine.getName(),
            values
        );

        output = replaceInternal(context, output);
        return externalResolver.apply(player, output);
    }

    /**
     * Takes a bare key such as "mine_blocks_left" and resolves it against the player's current
     * mine; a null player gets no mine and no caching.
     */
    public String resolveSingle(Player player, String expression) {
        String key = normalize(expression);
        Mine mine = player == null ? null : mineManager.currentMine(player.getUniqueId()).orElse(null);
        PlaceholderContext context = new PlaceholderContext(player, mine, key, Map.of());
        return resolveKey(context, key);
    }

    public void setExternalResolver(ExternalPlaceholderResolver externalResolver) {
        // Null restores the pass-through, so apply never needs a null check.
        this.externalResolver = externalResolver == null ? (player, message) -> message : externalResolver;
    }

    /**
     * quoteReplacement keeps "$" and "\" in resolved values literal instead of being read as group
     * references; unknown keys become empty text.
     */
    private String replaceInternal(PlaceholderContext context, String message) {
        Matcher matcher = INTERNAL_PATTERN.matcher(message);
        StringBuffer buffer = new StringBuffer();
        while (matcher.find()) {
            String key = normalize(matcher.group(1));
            String replacement = resolveKey(context, key);
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(buffer);
        return buffer.toString();
    }

    /**
     * Registered keys win, so a registered "time_x" shadows the mine lookup. Otherwise
     * "time_alpha" formats the remaining reset time of mine "alpha", uncached, or gives "" if no
     * such mine exists.
     */
    private String resolveKey(PlaceholderContext context, String key) {
        PlaceholderResolver resolver = resolvers.get(key);
        if (resolver != null) {
            return cached(key, context, resolver);
        }

        if (key.startsWith("time_")) {
            String mineName = key.substring("time_".length());
            Optional<Mine> mine = mineManager.getMine(mineName);
            return mine.map(value -> TimeFormatter.compact(value.remainingResetTime())).orElse("");
        }

        return "";
    }

    /**
     * A TTL of zero or less disables caching. An entry is reused while its expiry is later than
     * now: a TTL of 2000 stored at 10000 serves reads up to 11999, and a read at 12000 recomputes
     * and overwrites it.
     */
    private String cached(String key, PlaceholderContext context, PlaceholderResolver resolver) {
        long ttl = configurationService.heavyPlaceholderCacheMillis();
        if (ttl <= 0L || context.player() == null) {
            return resolver.resolve(context);
        }

        // For example, "<uuid>:alpha:mine_blocks_left". Without a mine object the mine segment is
        // the name from values. Expired entries stay in the map until the same key is resolved
        // again.
        String cacheKey = context.player().getUniqueId() + ":" + context.mineName() + ":" + key;
        long now = System.currentTimeMillis();
        CacheEntry existing = heavyCache.get(cacheKey);
        if (existing != null && existing.expiresAt > now) {
            return existing.value;
        }

        String value = resolver.resolve(context);
        heavyCache.put(cacheKey, new CacheEntry(value, now + ttl));
        return value;
    }

    /**
     * Without a player the tokens stay in place; every occurrence is replaced, not only the first.
     */
    private String replaceBasic(Player player, String message) {
        if (player == null) {
            return message;
        }
        return message
            .replace("%player_name%", player.getName())
            .replace("%player_uuid%", player.getUniqueId().toString());
    }

    /**
     * Locale.ROOT keeps key case folding independent of the server locale.
     */
    private String normalize(String key) {
        return key.toLowerCase(Locale.ROOT);
    }

    /**
     * The resolved value and the absolute millisecond time at which it goes stale.
     */
    private record CacheEntry(String value, long expiresAt) {
    }
}
