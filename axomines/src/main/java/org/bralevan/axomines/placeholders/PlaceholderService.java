/*
 * Turns "%axomines_<key>%" tokens in text into live mine and player values, after first replacing
 * the "%player%", "%player_name%" and "%player_uuid%" tokens and before handing the result to an
 * external resolver. A key is looked up first among the resolvers that registerDefaults installs.
 * If none matches, it is tried as "time_<mine>", then as a named-mine key written either
 * "<mine>_<suffix>" or "<prefix>_<mine>". Non-distance results from registered resolvers are
 * cached per player, mine name and key for a configured number of milliseconds. Distance and arrow
 * values point at the mine's spawn, the nearest point of its cuboid, or its center.
 */
package org.bralevan.axomines.placeholders;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bralevan.axomines.config.ConfigurationService;
import org.bralevan.axomines.mines.CuboidRegion;
import org.bralevan.axomines.mines.Mine;
import org.bralevan.axomines.mines.MineDropSettings;
import org.bralevan.axomines.mines.MineManager;
import org.bralevan.axomines.mines.MineRegion;
import org.bralevan.axomines.utils.TimeFormatter;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

public final class PlaceholderService {
    /**
     * Matches only letters, digits, underscores and hyphens between "%axomines_" and the closing
     * "%", so a token with a space or a dot is left in the text unchanged.
     */
    private static final Pattern INTERNAL_PATTERN = Pattern.compile("%axomines_([a-zA-Z0-9_\\-]+)%");
    private final ConfigurationService configurationService;
    private final MineManager mineManager;
    /**
     * Holds keys already lowercased by normalize, which makes every lookup case-insensitive;
     * registering the same key again replaces the earlier resolver.
     */
    private final Map<String, PlaceholderResolver> resolvers = new ConcurrentHashMap<>();
    /**
     * Maps "<player uuid>:<mine name>:<key>" to a value and its absolute expiry time. Entries are
     * only overwritten, never removed here.
     */
    private final Map<String, CacheEntry> heavyCache = new ConcurrentHashMap<>();
    /**
     * Starts as an identity function so that apply can call it without a null check; it is
     * volatile so a resolver set on one thread is seen by threads applying text.
     */
    private volatile ExternalPlaceholderResolver externalResolver = (player, text) -> text;

    public PlaceholderService(ConfigurationService configurationService, MineManager mineManager) {
        this.configurationService = configurationService;
        this.mineManager = mineManager;
    }

    /**
     * Several keys are aliases that share the same logic. Most resolvers return "", "0", "false"
     * or "x1" when the context has no mine, so unknown mines render as neutral values rather than
     * failing.
     */
    public void registerDefaults() {
        register("mine_name", context -> context.mine() == null ? context.mineName() : context.mine().getName());
        register("mine_world", context -> context.mine() == null ? "" : context.mine().getWorldName());
        register("mine_reset_time", context -> context.mine() == null ? "" : TimeFormatter.compact(context.mine().remainingResetTime()));
        register("mine_countdown", context -> context.mine() == null ? "" : TimeFormatter.compact(context.mine().remainingResetTime()));
        register("mine_blocks_left", context -> context.mine() == null ? "0" : Long.toString(context.mine().blocksLeft()));
        register("mine_remaining_blocks", context -> context.mine() == null ? "0" : Long.toString(context.mine().blocksLeft()));
        register("mine_blocks_mined", context -> context.mine() == null ? "0" : Long.toString(context.mine().getStats().getCurrentBlocksMined()));
        register("mine_total_blocks", context -> context.mine() == null ? "0" : Long.toString(context.mine().getRegion().volume()));
        register("mine_percent_mined", context -> context.mine() == null ? "0" : String.format(Locale.US, "%.1f", context.mine().percentMined()));
        register("mine_percent_remaining", context -> context.mine() == null ? "0" : formatPercent(100D - context.mine().percentMined()));
        register("mine_remaining_blocks_percentage", context -> context.mine() == null ? "0" : formatPercent(100D - context.mine().percentMined()));
        register("mine_owner", context -> context.mine() == null || context.mine().getOwner() == null ? "" : context.mine().getOwner().toString());
        register("mine_permission", context -> context.mine() == null ? "" : context.mine().getPermissionSettings().requiredMinePermission(context.mine().getName()));
        register("mine_permission_required", context -> context.mine() == null ? "false" : Boolean.toString(context.mine().getPermissionSettings().minePermissionRequired()));
        register("mine_active", context -> context.mine() == null ? "false" : Boolean.toString(context.mine().isActive()));
        register("mine_resetting", context -> context.mine() == null ? "false" : Boolean.toString(context.mine().isResetting()));
        register("mine_state", context -> resolveMineState(context.mine()));
        register("state", context -> resolveMineState(context.mine()));
        // True only for an untouched mine: nothing mined since the last reset and at least one
        // block still present.
        register("is_full", context -> context.mine() == null ? "false" : Boolean.toString(context.mine().getStats().getCurrentBlocksMined() <= 0 && context.mine().blocksLeft() > 0));
        register("is_complete", context -> context.mine() == null ? "false" : Boolean.toString(context.mine().getStats().getCurrentBlocksMined() <= 0 && context.mine().blocksLeft() > 0));
        register("is_being_mined", context -> context.mine() == null ? "false" : Boolean.toString(context.mine().getStats().getCurrentBlocksMined() > 0 && !context.mine().isResetting()));
        register("is_mining", context -> context.mine() == null ? "false" : Boolean.toString(context.mine().getStats().getCurrentBlocksMined() > 0 && !context.mine().isResetting()));
        register("is_empty", context -> context.mine() == null ? "false" : Boolean.toString(context.mine().blocksLeft() <= 0));
        register("is_resetting", context -> context.mine() == null ? "false" : Boolean.toString(context.mine().isResetting()));
        register("is_active", context -> context.mine() == null ? "false" : Boolean.toString(context.mine().isActive()));
        register("players_inside", context -> context.mine() == null ? "0" : Long.toString(countPlayersInside(context.mine())));
        register("players_count", context -> context.mine() == null ? "0" : Long.toString(countPlayersInside(context.mine())));
        register("drop_multiplier", context -> context.mine() == null ? "x1" : formatMultiplier(context.mine().getDropSettings().effectiveMultiplier()));
        register("multiplier", context -> context.mine() == null ? "x1" : formatMultiplier(context.mine().getDropSettings().effectiveMultiplier()));
        register("boost_time", context -> formatBoostTime(context.mine()));
        register("boost_duration", context -> formatBoostTime(context.mine()));
        register("player_current_mine", context -> context.player() == null ? "" : mineManager.currentMineName(context.player().getUniqueId()).orElse(""));
        register("player_blocks_mined", context -> context.player() == null ? "0" : Long.toString(mineManager.playerBlocksMined(context.player().getUniqueId())));
        // These four keys may have no mine in the context, so findMineForPlayer picks one from the
        // player's position instead.
        register("distance_arrow", context -> resolveDistanceAndDirection(context.player(), findMineForPlayer(context.player(), context.mine()), DistancePlaceholderType.DISTANCE_ARROW));
        register("distance_meters", context -> resolveDistanceAndDirection(context.player(), findMineForPlayer(context.player(), context.mine()), DistancePlaceholderType.DISTANCE_METERS));
        register("direction_arrow", context -> resolveDistanceAndDirection(context.player(), findMineForPlayer(context.player(), context.mine()), DistancePlaceholderType.DIRECTION_ARROW));
        register("distance_blocks", context -> resolveDistanceAndDirection(context.player(), findMineForPlayer(context.player(), context.mine()), DistancePlaceholderType.DISTANCE_BLOCKS));
    }

    public void register(String key, PlaceholderResolver resolver) {
        resolvers.put(normalize(key), resolver);
    }

    public String apply(Player player, Mine mine, String text) {
        return apply(player, mine, text, Map.of());
    }

    /**
     * With a null mine, the mine name comes from values under "mine", for example a map with
     * "mine" set to "order". That name shows in mine_name and separates cache entries, but the
     * other mine resolvers still see no mine.
     */
    public String apply(Player player, Mine mine, String text, Map<String, String> values) {
        if (text == null || text.isEmpty()) return "";
        // Runs before internal replacement so a player token never reaches the regex; with no
        // player these tokens stay in the text.
        String replaced = replaceBasic(player, text);
        replaced = replaceInternal(new PlaceholderContext(player, mine, mine == null ? values.getOrDefault("mine", "") : mine.getName(), values), replaced);
        // The external resolver always sees text whose axomines tokens have already been replaced.
        return externalResolver.apply(player, replaced);
    }

    /**
     * Takes a bare key with no percent signs, resolved against the mine the player is currently in
     * according to MineManager, and with an empty values map.
     */
    public String resolveSingle(Player player, String params) {
        String key = normalize(params);
        Mine current = player == null ? null : mineManager.currentMine(player.getUniqueId()).orElse(null);
        PlaceholderContext context = new PlaceholderContext(player, current, current == null ? "" : current.getName(), Map.of());
        return resolveKey(context, key);
    }

    public void setExternalResolver(ExternalPlaceholderResolver externalResolver) {
        // A null resolver restores the identity function instead of leaving a null that apply
        // would fail on.
        this.externalResolver = externalResolver == null ? (player, text) -> text : externalResolver;
    }

    /**
     * Each match is resolved on its own, so one token that resolves to "" does not affect the
     * others in the same string.
     */
    private String replaceInternal(PlaceholderContext context, String text) {
        Matcher matcher = INTERNAL_PATTERN.matcher(text);
        StringBuffer buffer = new StringBuffer();
        while (matcher.find()) {
            String value = resolveKey(context, normalize(matcher.group(1)));
            // quoteReplacement keeps a "$" or "\" in a resolved value from being read as a group
            // reference by appendReplacement.
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(buffer);
        return buffer.toString();
    }

    /**
     * The lookups run in a fixed order: registered key, then "time_<mine>", then named-mine forms,
     * else "". Because of this, a mine whose name would make a key equal to a registered key (such
     * as "mine_world") can never be reached through the named forms.
     */
    private String resolveKey(PlaceholderContext context, String key) {
        PlaceholderResolver resolver = resolvers.get(key);
        if (resolver != null) {
            // Distance/direction placeholders are dynamic based on player position — never cache them
            if (isDistanceKey(key)) {
                return resolver.resolve(context);
            }
            // Only registered, non-distance keys go through the cache. Values from the time_ and
            // named-mine branches below are computed on every call.
            return cached(key, context, resolver);
        }
        // For example "time_order" gives the compact remaining reset time of mine "order", or ""
        // when no mine of that name exists.
        if (key.startsWith("time_")) {
            String mineName = key.substring("time_".length());
            Optional<Mine> mine = mineManager.getMine(mineName);
            return mine.map(value -> TimeFormatter.compact(value.remainingResetTime())).orElse("");
        }
        // A null result means no named form matched; that is different from "", which means a form
        // matched but gave nothing.
        String namedMineValue = resolveNamedMineKey(context, key);
        if (namedMineValue != null) return namedMineValue;
        return "";
    }

    private boolean isDistanceKey(String key) {
        return key.equals("distance_arrow") || key.equals("distance_meters")
            || key.equals("direction_arrow") || key.equals("distance_blocks");
    }

    /**
     * Example: "order_blocks_left" fails the registered and time_ lookups. The suffix
     * "_blocks_left" then matches BLOCKS_LEFT, leaving the mine name "order".
     */
    private String resolveNamedMineKey(PlaceholderContext context, String key) {
        // First try mine-first format: %axomines_<mine>_<suffix>%  (e.g. order_distance_arrow)
        String mineFirstValue = resolveMineFirstNamedMineKey(context, key);
        if (mineFirstValue != null) return mineFirstValue;
        // Then try prefix format: %axomines_<prefix>_<mine>%  (e.g. distance_arrow_order)
        for (NamedMinePlaceholder placeholder : NamedMinePlaceholder.values()) {
            // Constants are tried in declared order and the first matching prefix settles the key,
            // even when the rest names no known mine, so longer prefixes such as
            // "remaining_blocks_percentage_" have to come before shorter ones they begin with.
            if (!key.startsWith(placeholder.prefix())) continue;
            String mineName = key.substring(placeholder.prefix().length());
            // A key made only of the prefix plus whitespace returns "" here rather than trying
            // further prefixes.
            if (mineName.isBlank()) return "";
            return mineManager.getMine(mineName)
                .map(mine -> resolveNamedMineValue(context, placeholder, mine))
                .orElse("");
        }
        return null;
    }

    private String resolveMineFirstNamedMineKey(PlaceholderContext context, String key) {
        // The first constant in declared order whose suffix matches and leaves the name of a known
        // mine claims the key. A shorter suffix such as "_active" therefore does not stop
        // "_is_active" from being tried.
        for (NamedMinePlaceholder placeholder : NamedMinePlaceholder.values()) {
            // Unlike the prefix loop, a suffix match whose remainder is not a known mine falls
            // through to the next constant instead of ending the search.
            if (!key.endsWith(placeholder.suffix())) continue;
            String mineName = key.substring(0, key.length() - placeholder.suffix().length());
            // A key that is exactly a suffix, such as "_world", leaves an empty mine name and
            // returns "" at once.
            if (mineName.isBlank()) return "";
            Optional<Mine> mine = mineManager.getMine(mineName);
            if (mine.isPresent()) return resolveNamedMineValue(context, placeholder, mine.get());
        }
        return null;
    }

    /**
     * The switch covers every constant, so the compiler rejects a new NamedMinePlaceholder that
     * has no case here. Percent values go through formatPercent and are therefore clamped to 0 to
     * 100.
     */
    private String resolveNamedMineValue(PlaceholderContext context, NamedMinePlaceholder placeholder, Mine mine) {
        return switch (placeholder) {
            case PERCENT_REMAINING, REMAINING_BLOCKS_PERCENTAGE, REMAININGBLOCKSPERCENTAGE -> formatPercent(100D - mine.percentMined());
            case PERCENT_MINED -> formatPercent(mine.percentMined());
            case BLOCKS_LEFT, REMAINING_BLOCKS, REMAININGBLOCKS -> Long.toString(mine.blocksLeft());
            case BLOCKS_MINED -> Long.toString(mine.getStats().getCurrentBlocksMined());
            case TOTAL_BLOCKS -> Long.toString(mine.getRegion().volume());
            case COUNTDOWN, RESET_TIME, TIME -> TimeFormatter.compact(mine.remainingResetTime());
            case RESETTING, IS_RESETTING -> Boolean.toString(mine.isResetting());
            case ACTIVE, IS_ACTIVE -> Boolean.toString(mine.isActive());
            case WORLD -> mine.getWorldName();
            case DISTANCE_ARROW -> resolveDistanceAndDirection(context.player(), mine, DistancePlaceholderType.DISTANCE_ARROW);
            case DISTANCE_METERS -> resolveDistanceAndDirection(context.player(), mine, DistancePlaceholderType.DISTANCE_METERS);
            case DIRECTION_ARROW -> resolveDistanceAndDirection(context.player(), mine, DistancePlaceholderType.DIRECTION_ARROW);
            case DISTANCE_BLOCKS -> resolveDistanceAndDirection(context.player(), mine, DistancePlaceholderType.DISTANCE_BLOCKS);
            case STATE, MINE_STATE -> resolveMineState(mine);
            case IS_FULL, IS_COMPLETE -> Boolean.toString(mine.getStats().getCurrentBlocksMined() <= 0 && mine.blocksLeft() > 0);
            case IS_BEING_MINED, IS_MINING -> Boolean.toString(mine.getStats().getCurrentBlocksMined() > 0 && !mine.isResetting());
            case IS_EMPTY -> Boolean.toString(mine.blocksLeft() <= 0);
            case PLAYERS_INSIDE, PLAYERS_COUNT -> Long.toString(countPlayersInside(mine));
            case DROP_MULTIPLIER, MULTIPLIER -> formatMultiplier(mine.getDropSettings().effectiveMultiplier());
            case BOOST_TIME, BOOST_DURATION -> formatBoostTime(mine);
        };
    }

    /**
     * Choice order: the mine from the context, then the mine MineManager says the player is in,
     * then the closest target location in the player's world, then the first mine listed.
     */
    private Mine findMineForPlayer(Player player, Mine contextMine) {
        if (contextMine != null) return contextMine;
        if (player == null) return null;

        // Try current mine first
        Optional<Mine> current = mineManager.currentMine(player.getUniqueId());
        if (current.isPresent()) {
            return current.get();
        }

        // Find nearest mine by specialized target location (spawn or region edge)
        Location pLoc = player.getLocation();
        // Without a world no distance can be measured, so the nearest-mine search is skipped
        // entirely.
        if (pLoc.getWorld() == null) return null;
        
        Mine nearest = null;
        double minDistanceSq = Double.MAX_VALUE;

        // Squared distances keep the comparison order of real distances without a square root per
        // mine; mines whose target lies in another world are skipped.
        for (Mine m : mineManager.getMines()) {
            Location targetLoc = getMineTargetLocation(pLoc, m);
            if (targetLoc != null && targetLoc.getWorld() != null &&
                targetLoc.getWorld().equals(pLoc.getWorld())) {
                double distSq = targetLoc.distanceSquared(pLoc);
                if (distSq < minDistanceSq) {
                    minDistanceSq = distSq;
                    nearest = m;
                }
            }
        }
        
        // The fallback after this line may return a mine in another world, for which
        // resolveDistanceAndDirection then reports "N/A".
        if (nearest != null) return nearest;
        
        // Last resort: First mine found in MineManager
        return mineManager.getMines().stream().findFirst().orElse(null);
    }

    /**
     * The spawn takes precedence even when a point of the region would be closer, so distance is
     * measured to where the player would arrive.
     */
    private Location getMineTargetLocation(Location playerLoc, Mine mine) {
        if (mine == null) return null;
        
        // 1. Try Spawn Location
        Optional<Location> spawn = mine.spawnLocation();
        if (spawn.isPresent() && spawn.get().getWorld() != null) {
            return spawn.get();
        }
        
        // 2. Fallback to nearest point on CuboidRegion bounding box
        if (playerLoc == null || playerLoc.getWorld() == null) {
            // A player location with no world cannot be clamped against the region, so the center
            // is returned instead.
            return mine.center();
        }
        
        // The clamp applies only to cuboid regions whose world is loaded and matches the player's
        // world; every other case ends at the center.
        MineRegion region = mine.getRegion();
        if (region instanceof CuboidRegion cuboid && mine.world().isPresent()) {
            World world = mine.world().get();
            if (world.equals(playerLoc.getWorld())) {
                // Clamp coordinates to the bounding box of the cuboid
                double closestX = Math.max(cuboid.minX(), Math.min(playerLoc.getX(), cuboid.maxX() + 1.0));
                // Each axis is clamped to [min, max + 1] because block coordinates cover one whole
                // block, so max + 1 is the far face. With minX 10, maxX 20, x 25.3 becomes 21.0, x
                // 15.2 stays 15.2 and x 4.0 becomes 10.0.
                double closestY = Math.max(cuboid.minY(), Math.min(playerLoc.getY(), cuboid.maxY() + 1.0));
                double closestZ = Math.max(cuboid.minZ(), Math.min(playerLoc.getZ(), cuboid.maxZ() + 1.0));
                
                return new Location(world, closestX, closestY, closestZ);
            }
        }
        
        // 3. Last fallback: region center
        return mine.center();
    }

    /**
     * All four forms share one computation and differ only in what the final switch returns; ""
     * means a player, mine or world is missing, and "N/A" means the player and the target are in
     * different worlds.
     */
    private String resolveDistanceAndDirection(Player player, Mine mine, DistancePlaceholderType type) {
        if (player == null || mine == null) return "";
        
        Location playerLoc = player.getLocation();
        Location targetLoc = getMineTargetLocation(playerLoc, mine);
        
        if (targetLoc == null || targetLoc.getWorld() == null || playerLoc.getWorld() == null) {
            return "";
        }
        
        if (!playerLoc.getWorld().equals(targetLoc.getWorld())) {
            return "N/A";
        }
        
        // A player inside the region counts as distance 0 even though the target point may be the
        // spawn some way off.
        boolean inside = mine.contains(playerLoc);
        double distance = inside ? 0 : playerLoc.distance(targetLoc);
        
        // Rounded half up, so 3.6 gives "4m" and "4", and 2.4 gives "2m".
        long blocks = Math.round(distance);
        String distanceMeters = blocks + "m";
        String distanceBlocks = Long.toString(blocks);
        
        String arrow;
        // Within 2.0 blocks the direction would flip with small moves, so a check mark replaces
        // the arrow.
        if (inside || distance < 2.0) {
            arrow = "✔"; // Targeted (Inside mine or very close!)
        } else {
            arrow = getDirectionArrow(playerLoc, targetLoc);
        }
        
        return switch (type) {
            case DISTANCE_ARROW -> distanceMeters + " " + arrow;
            case DISTANCE_METERS -> distanceMeters;
            case DIRECTION_ARROW -> arrow;
            case DISTANCE_BLOCKS -> distanceBlocks;
        };
    }

    /**
     * Returns an arrow relative to where the player faces, not a compass direction: "⬆" means
     * straight ahead and "➡" means to the right.
     */
    private static String getDirectionArrow(Location playerLoc, Location targetLoc) {
        double dx = targetLoc.getX() - playerLoc.getX();
        double dz = targetLoc.getZ() - playerLoc.getZ();
        
        // Bearing in Minecraft yaw convention (0 = South, 90 = West)
        double angle = Math.atan2(dz, dx);
        // atan2 gives the angle from +X toward +Z, and subtracting 90 turns it into yaw, where 0
        // faces +Z (south) and 90 faces -X (west). A target due south (dx 0, dz 1) gives atan2 90
        // and yaw 0. A target due west (dx -1, dz 0) gives 180 minus 90, which is 90.
        double targetYaw = Math.toDegrees(angle) - 90.0;
        // Java's % keeps the sign of the dividend, so -90 % 360 is -90; adding 360 and taking %
        // again yields 270.
        targetYaw = ((targetYaw % 360.0) + 360.0) % 360.0;
        
        // Normalize player's vision angle to 0-360 (0 = South, 90 = West)
        double playerYaw = playerLoc.getYaw();
        playerYaw = ((playerYaw % 360.0) + 360.0) % 360.0;
        
        // Calculate relative angle difference
        double diff = targetYaw - playerYaw;
        // Brings the difference into [-180, 180) so the shorter turn decides the arrow. For
        // example, target 350 and player 10 give -20, which is ahead, not 340.
        while (diff < -180.0) {
            diff += 360.0;
        }
        while (diff >= 180.0) {
            diff -= 360.0;
        }
        
        // Map relative angle difference (in degrees) to the corresponding arrow character
        if (diff >= -22.5 && diff < 22.5) {
            // Each arrow covers a 45-degree sector centred on its direction. Positive differences
            // are clockwise turns seen from above, that is to the player's right: a player facing
            // south (yaw 0) with the target west (yaw 90) gets "➡". The final else catches values
            // such as NaN that fail every comparison.
            return "⬆";
        } else if (diff >= 22.5 && diff < 67.5) {
            return "↗";
        } else if (diff >= 67.5 && diff < 112.5) {
            return "➡";
        } else if (diff >= 112.5 && diff < 157.5) {
            return "↘";
        } else if (diff >= 157.5 || diff < -157.5) {
            return "⬇";
        } else if (diff >= -157.5 && diff < -112.5) {
            return "↙";
        } else if (diff >= -112.5 && diff < -67.5) {
            return "⬅";
        } else if (diff >= -67.5 && diff < -22.5) {
            return "↖";
        } else {
            return "⬆";
        }
    }

    /**
     * No caching happens when the TTL is zero or negative, or when there is no player, since the
     * key needs a UUID.
     */
    private String cached(String key, PlaceholderContext context, PlaceholderResolver resolver) {
        long ttl = configurationService.heavyPlaceholderCacheMillis();
        if (ttl <= 0 || context.player() == null) return resolver.resolve(context);
        // For example "<uuid>:order:mine_blocks_left". Without a mine object the mine segment is
        // the name from values, and an empty one separates results computed without a mine.
        String cacheKey = context.player().getUniqueId() + ":" + context.mineName() + ":" + key;
        // An entry is reused only while expiresAt is strictly after now. With a 1000 ms TTL, a
        // value stored at time 5000 is served until 5999 and recomputed at 6000.
        long now = System.currentTimeMillis();
        CacheEntry existing = heavyCache.get(cacheKey);
        if (existing != null && existing.expiresAt > now) return existing.value;
        String value = resolver.resolve(context);
        heavyCache.put(cacheKey, new CacheEntry(value, now + ttl));
        return value;
    }

    /**
     * Uses literal String.replace, so these exact lowercase tokens are matched without the case
     * folding that axomines keys get.
     */
    private String replaceBasic(Player player, String text) {
        if (player == null) return text;
        return text
            .replace("%player%", player.getName())
            .replace("%player_name%", player.getName())
            .replace("%player_uuid%", player.getUniqueId().toString());
    }

    /**
     * Checks run in priority order: an inactive mine reports INACTIVE even while resetting, and a
     * resetting mine reports RESETTING even if it is empty.
     */
    private String resolveMineState(Mine mine) {
        if (mine == null) return "UNKNOWN";
        if (!mine.isActive()) return "INACTIVE";
        if (mine.isResetting()) return "RESETTING";
        if (mine.blocksLeft() <= 0) return "EMPTY";
        if (mine.getStats().getCurrentBlocksMined() > 0) return "MINING";
        return "FULL";
    }

    /**
     * Scans every online player on each call; the player's world is checked before mine.contains
     * is given their location.
     */
    private long countPlayersInside(Mine mine) {
        if (mine == null) return 0;
        return Bukkit.getOnlinePlayers().stream().filter(p -> p != null && p.getWorld() != null && mine.contains(p.getLocation())).count();
    }

    /**
     * Whole values drop the decimals and others keep one place: 2.0 gives "x2" and 1.5 gives
     * "x1.5".
     */
    private String formatMultiplier(double value) {
        if (value == (long) value) return String.format(Locale.US, "x%d", (long) value);
        return String.format(Locale.US, "x%.1f", value);
    }

    /**
     * With no active boost, a base multiplier above 1 is shown as "Permanente" because it has no
     * remaining time; otherwise the remaining boost duration is formatted compactly.
     */
    private String formatBoostTime(Mine mine) {
        if (mine == null) return "Inactivo";
        MineDropSettings drops = mine.getDropSettings();
        if (!drops.isBoostActive()) return drops.dropMultiplier() > 1D ? "Permanente" : "Inactivo";
        return TimeFormatter.compact(drops.remainingBoostDuration());
    }

    /**
     * Locale.ROOT keeps lowercasing independent of the server locale, so an "I" always becomes
     * "i".
     */
    private String normalize(String key) {
        return key.toLowerCase(Locale.ROOT);
    }

    /**
     * Clamps before formatting, so 100 minus a mined share of 103.0 prints "0.0" rather than a
     * negative percent.
     */
    private static String formatPercent(double value) {
        return String.format(Locale.US, "%.1f", Math.max(0D, Math.min(100D, value)));
    }

    /**
     * expiresAt is an absolute time in epoch milliseconds from System.currentTimeMillis, compared
     * directly with the current time in cached.
     */
    private record CacheEntry(String value, long expiresAt) {
    }

    /**
     * Each constant carries the text for both named forms: the prefix for "<prefix><mine>" and the
     * suffix for "<mine><suffix>". Declared order decides which constant claims a key in both
     * loops.
     */
    private enum NamedMinePlaceholder {
        REMAINING_BLOCKS_PERCENTAGE("remaining_blocks_percentage_", "_remaining_blocks_percentage"),
        REMAININGBLOCKSPERCENTAGE("remainingblockspercentage_", "_remainingblockspercentage"),
        PERCENT_REMAINING("percent_remaining_", "_percent_remaining"),
        PERCENT_MINED("percent_mined_", "_percent_mined"),
        REMAINING_BLOCKS("remaining_blocks_", "_remaining_blocks"),
        REMAININGBLOCKS("remainingblocks_", "_remainingblocks"),
        BLOCKS_MINED("blocks_mined_", "_blocks_mined"),
        BLOCKS_LEFT("blocks_left_", "_blocks_left"),
        TOTAL_BLOCKS("total_blocks_", "_total_blocks"),
        COUNTDOWN("countdown_", "_countdown"),
        RESET_TIME("reset_time_", "_reset_time"),
        RESETTING("resetting_", "_resetting"),
        ACTIVE("active_", "_active"),
        WORLD("world_", "_world"),
        TIME("time_", "_time"),
        DISTANCE_ARROW("distance_arrow_", "_distance_arrow"),
        DISTANCE_METERS("distance_meters_", "_distance_meters"),
        DIRECTION_ARROW("direction_arrow_", "_direction_arrow"),
        DISTANCE_BLOCKS("distance_blocks_", "_distance_blocks"),
        STATE("state_", "_state"),
        MINE_STATE("mine_state_", "_mine_state"),
        IS_FULL("is_full_", "_is_full"),
        IS_COMPLETE("is_complete_", "_is_complete"),
        IS_BEING_MINED("is_being_mined_", "_is_being_mined"),
        IS_MINING("is_mining_", "_is_mining"),
        IS_EMPTY("is_empty_", "_is_empty"),
        IS_RESETTING("is_resetting_", "_is_resetting"),
        IS_ACTIVE("is_active_", "_is_active"),
        PLAYERS_INSIDE("players_inside_", "_players_inside"),
        PLAYERS_COUNT("players_count_", "_players_count"),
        DROP_MULTIPLIER("drop_multiplier_", "_drop_multiplier"),
        MULTIPLIER("multiplier_", "_multiplier"),
        BOOST_TIME("boost_time_", "_boost_time"),
        BOOST_DURATION("boost_duration_", "_boost_duration");

        private final String prefix;
        private final String suffix;

        NamedMinePlaceholder(String prefix, String suffix) {
            this.prefix = prefix;
            this.suffix = suffix;
        }

        private String prefix() {
            return prefix;
        }

        private String suffix() {
            return suffix;
        }
    }

    /**
     * Selects which of the values computed in resolveDistanceAndDirection is returned: meters with
     * arrow, meters only, arrow only, or the bare rounded number.
     */
    private enum DistancePlaceholderType {
        DISTANCE_ARROW,
        DISTANCE_METERS,
        DIRECTION_ARROW,
        DISTANCE_BLOCKS
    }
}
