/*
 * Persists mines as one YAML file each under a mines folder in the plugin data directory, mapping
 * every Mine setting to fixed keys and back. save builds a fresh YamlConfiguration through a chain
 * of write helpers and then writes the file. read reverses this with matching read helpers that
 * fill a newly built Mine, substituting defaults for missing keys and logging and skipping
 * malformed values rather than failing. loadAll scans the folder and isolates failures per file,
 * while load and delete find a file through the same name-to-filename mapping that save uses.
 */
package org.bralevan.axomines.storage;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.bralevan.axomines.mines.CuboidRegion;
import org.bralevan.axomines.mines.Mine;
import org.bralevan.axomines.mines.MineBlockDropMode;
import org.bralevan.axomines.mines.MineBlockDropRule;
import org.bralevan.axomines.mines.MineBlockEntry;
import org.bralevan.axomines.mines.MineBlockPalette;
import org.bralevan.axomines.mines.MineBorderRule;
import org.bralevan.axomines.mines.MineBorderSettings;
import org.bralevan.axomines.mines.MineDropSettings;
import org.bralevan.axomines.mines.MineRegion;
import org.bralevan.axomines.mines.MineSpawnPoint;
import org.bralevan.axomines.mines.MineType;
import org.bralevan.axomines.rewards.Reward;
import org.bralevan.axomines.rewards.RewardType;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public final class MineYamlStorage implements MineStorage {
    private final JavaPlugin plugin;
    /**
     * Created on demand by loadAll and save; holds one sanitised-name .yml file per mine.
     */
    private final File directory;

    public MineYamlStorage(JavaPlugin plugin) {
        this.plugin = plugin;
        this.directory = new File(plugin.getDataFolder(), "mines");
    }

    /**
     * Reads every .yml file in the folder; files whose parse throws are left out of the result, so
     * the list can be shorter than the file count.
     */
    @Override
    public List<Mine> loadAll() {
        // A failed mkdirs only warns; if the folder still does not exist, listFiles returns null
        // and the method yields an empty list.
        if (!directory.exists() && !directory.mkdirs()) {
            plugin.getLogger().warning("Could not create mines directory.");
        }
        File[] files = directory.listFiles((dir, name) -> name.endsWith(".yml"));
        if (files == null) return List.of();
        List<Mine> mines = new ArrayList<>();
        for (File file : files) {
            // A RuntimeException from one file is logged and that file skipped, so one broken file
            // does not stop the rest from loading.
            try {
                read(file).ifPresent(mines::add);
            } catch (RuntimeException ex) {
                plugin.getLogger().warning("Could not load mine from " + file.getName() + ": " + ex.getMessage());
            }
        }
        return mines;
    }

    /**
     * Each call starts from an empty YamlConfiguration, so the file is rewritten as a whole and
     * any key no longer written, such as a removed reward or player stat, disappears from disk.
     */
    @Override
    public void save(Mine mine) {
        if (!directory.exists() && !directory.mkdirs()) {
            plugin.getLogger().warning("Could not create mines directory.");
        }
        File file = file(mine.getName());
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("name", mine.getName());
        // Setting null removes the key, so a mine without an owner has no owner entry; read treats
        // a missing or blank owner as unset.
        yaml.set("owner", mine.getOwner() == null ? null : mine.getOwner().toString());
        yaml.set("world", mine.getWorldName());
        yaml.set("priority", mine.getPriority());
        yaml.set("type", mine.getType().name());
        yaml.set("active", mine.isActive());
        yaml.set("reset.interval-seconds", mine.getResetInterval().toSeconds());
        yaml.set("reset.next-epoch-millis", mine.getNextReset().toEpochMilli());
        yaml.set("reset.percentage-trigger-enabled", mine.isPercentageResetEnabled());
        yaml.set("reset.percentage-threshold", mine.getPercentageResetThreshold());
        writeRegion(yaml, mine.getRegion());
        writeSpawn(yaml, mine);
        writePalette(yaml, mine.getPalette());
        writeStats(yaml, mine);
        writeVisuals(yaml, mine);
        writePermissions(yaml, mine);
        writeMessages(yaml, mine);
        writeDrops(yaml, mine);
        writeBorder(yaml, mine);
        writeRewards(yaml, mine.getRewards());
        // An IOException is logged at severe level and not rethrown, so callers get no signal that
        // the write failed.
        try {
            yaml.save(file);
        } catch (IOException ex) {
            plugin.getLogger().severe("Could not save mine " + mine.getName() + ": " + ex.getMessage());
        }
    }

    /**
     * Saves one mine after another; a failed write is only logged by save, so the remaining mines
     * are still attempted.
     */
    @Override
    public void saveAll(Collection<Mine> mines) {
        for (Mine mine : mines) save(mine);
    }

    /**
     * Resolves the same sanitised file name as save, so deletion works by mine name; a missing
     * file is ignored without a warning.
     */
    @Override
    public void delete(String mineName) {
        File file = file(mineName);
        if (file.exists() && !file.delete()) {
            plugin.getLogger().warning("Could not delete mine file " + file.getName());
        }
    }

    /**
     * Unlike loadAll, a runtime exception thrown while parsing reaches the caller here; a missing
     * file gives an empty Optional.
     */
    @Override
    public Optional<Mine> load(String mineName) {
        return read(file(mineName));
    }

    /**
     * Builds the Mine from the region first, then applies every section through its read helper;
     * missing keys fall back to the defaults passed to each getter.
     */
    private Optional<Mine> read(File file) {
        if (!file.exists()) return Optional.empty();
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        // Without a name key, the mine takes the file name minus .yml, which is the sanitised
        // lower-case form produced by file().
        String name = yaml.getString("name", file.getName().replace(".yml", ""));
        String world = yaml.getString("world", "");
        // The region must exist before the Mine because the constructor takes it; its world
        // defaults to the top-level world value.
        MineRegion region = readRegion(yaml, world);
        Mine mine = new Mine(name, world, region);
        String owner = yaml.getString("owner");
        if (owner != null && !owner.isBlank()) {
            parseUuid(owner, "owner", file.getName()).ifPresent(mine::setOwner);
        }
        mine.setPriority(yaml.getInt("priority", 0));
        mine.setType(parseMineType(yaml.getString("type", "CUBOID"), file.getName()));
        mine.setActive(yaml.getBoolean("active", false));
        // The interval is kept at one second or more: 0 or -30 becomes 1 s, and a missing key
        // gives 600 s.
        mine.setResetInterval(Duration.ofSeconds(Math.max(1, yaml.getLong("reset.interval-seconds", 600))));
        // This must follow setResetInterval, because a missing next-reset key defaults to now plus
        // the interval just read, for example now + 600 s.
        mine.setNextReset(Instant.ofEpochMilli(yaml.getLong("reset.next-epoch-millis", Instant.now().plus(mine.getResetInterval()).toEpochMilli())));
        mine.setPercentageResetEnabled(yaml.getBoolean("reset.percentage-trigger-enabled", true));
        mine.setPercentageResetThreshold(yaml.getDouble("reset.percentage-threshold", 85D));
        mine.setPalette(readPalette(yaml));
        readSpawn(yaml, mine);
        readStats(yaml, mine);
        readVisuals(yaml, mine);
        readPermissions(yaml, mine);
        readMessages(yaml, mine);
        readDrops(yaml, mine);
        readBorder(yaml, mine);
        // Read rewards are appended to the mine's existing reward list rather than replacing it.
        mine.getRewards().addAll(readRewards(yaml));
        return Optional.of(mine);
    }

    /**
     * Only a CuboidRegion writes corner coordinates; any other region kind stores just its type
     * and world.
     */
    private void writeRegion(YamlConfiguration yaml, MineRegion region) {
        yaml.set("region.type", region.type().name());
        yaml.set("region.world", region.worldName());
        if (region instanceof CuboidRegion cuboid) {
            yaml.set("region.min.x", cuboid.minX());
            yaml.set("region.min.y", cuboid.minY());
            yaml.set("region.min.z", cuboid.minZ());
            yaml.set("region.max.x", cuboid.maxX());
            yaml.set("region.max.y", cuboid.maxY());
            yaml.set("region.max.z", cuboid.maxZ());
        }
    }

    /**
     * Always rebuilds a CuboidRegion, whatever region.type says. A missing section gives a
     * zero-size cuboid at 0,0,0 in the fallback world, and missing coordinate keys read as 0.
     */
    private MineRegion readRegion(YamlConfiguration yaml, String fallbackWorld) {
        ConfigurationSection section = yaml.getConfigurationSection("region");
        if (section == null) return new CuboidRegion(fallbackWorld, 0, 0, 0, 0, 0, 0);
        String world = section.getString("world", fallbackWorld);
        return new CuboidRegion(world, section.getInt("min.x"), section.getInt("min.y"), section.getInt("min.z"), section.getInt("max.x"), section.getInt("max.y"), section.getInt("max.z"));
    }

    private void writeSpawn(YamlConfiguration yaml, Mine mine) {
        mine.getSpawnPoint().ifPresent(spawn -> {
            yaml.set("spawn.world", spawn.worldName());
            yaml.set("spawn.x", spawn.x());
            yaml.set("spawn.y", spawn.y());
            yaml.set("spawn.z", spawn.z());
            yaml.set("spawn.yaw", spawn.yaw());
            yaml.set("spawn.pitch", spawn.pitch());
        });
    }

    /**
     * Leaves the spawn point untouched when there is no spawn section; yaw and pitch are narrowed
     * from double to float.
     */
    private void readSpawn(YamlConfiguration yaml, Mine mine) {
        ConfigurationSection section = yaml.getConfigurationSection("spawn");
        if (section == null) return;
        mine.setSpawnPoint(new MineSpawnPoint(section.getString("world", mine.getWorldName()), section.getDouble("x"), section.getDouble("y"), section.getDouble("z"), (float) section.getDouble("yaw"), (float) section.getDouble("pitch")));
    }

    /**
     * Each palette entry becomes a MATERIAL:chance string, for example DIAMOND_ORE:5.0.
     */
    private void writePalette(YamlConfiguration yaml, MineBlockPalette palette) {
        List<String> rows = new ArrayList<>();
        for (MineBlockEntry entry : palette.entries()) {
            rows.add(entry.material().name() + ":" + entry.chance());
        }
        yaml.set("blocks", rows);
    }

    private MineBlockPalette readPalette(YamlConfiguration yaml) {
        List<MineBlockEntry> entries = new ArrayList<>();
        for (String row : yaml.getStringList("blocks")) {
            // The split is limited to two parts, so only the first colon separates the name from
            // the chance.
            String[] parts = row.split(":", 2);
            Material material = Material.matchMaterial(parts[0]);
            // Unknown material names and AIR are dropped without a warning.
            if (material == null || material == Material.AIR) continue;
            // A row with no colon, such as DIAMOND_ORE, gets chance 1. STONE:70 gives 70, STONE:-5
            // gives 0, and STONE:abc logs a warning and gives 1.
            double chance = parts.length == 2 ? parseDouble(parts[1], 1D, "block chance " + material.name()) : 1D;
            entries.add(new MineBlockEntry(material, chance));
        }
        // If no valid row remains, including when the blocks list is absent, the palette falls
        // back to MineBlockPalette.defaults().
        return entries.isEmpty() ? MineBlockPalette.defaults() : new MineBlockPalette(entries);
    }

    /**
     * Per-player counts are written under stats.players, keyed by the UUID string.
     */
    private void writeStats(YamlConfiguration yaml, Mine mine) {
        yaml.set("stats.current-blocks-mined", mine.getStats().getCurrentBlocksMined());
        yaml.set("stats.total-blocks-mined", mine.getStats().getTotalBlocksMined());
        yaml.set("stats.resets", mine.getStats().getResets());
        yaml.set("stats.last-reset-millis", mine.getStats().getLastResetMillis());
        for (Map.Entry<UUID, AtomicLong> entry : mine.getStats().playerBlocks().entrySet()) {
            yaml.set("stats.players." + entry.getKey(), entry.getValue().get());
        }
    }

    /**
     * Counters missing from the file read as 0.
     */
    private void readStats(YamlConfiguration yaml, Mine mine) {
        mine.getStats().setCurrentBlocksMined(yaml.getLong("stats.current-blocks-mined"));
        mine.getStats().setTotalBlocksMined(yaml.getLong("stats.total-blocks-mined"));
        mine.getStats().setResets(yaml.getLong("stats.resets"));
        mine.getStats().setLastResetMillis(yaml.getLong("stats.last-reset-millis"));
        ConfigurationSection players = yaml.getConfigurationSection("stats.players");
        if (players == null) return;
        for (String key : players.getKeys(false)) {
            // computeIfAbsent keeps any existing counter object and overwrites its value; keys
            // that are not valid UUIDs are logged and skipped.
            parseUuid(key, "stats player", mine.getName()).ifPresent(uuid -> mine.getStats().playerBlocks().computeIfAbsent(uuid, ignored -> new AtomicLong()).set(players.getLong(key)));
        }
    }

    private void writeVisuals(YamlConfiguration yaml, Mine mine) {
        yaml.set("visuals.messages-enabled", mine.getVisualSettings().messagesEnabled());
        yaml.set("visuals.sounds-enabled", mine.getVisualSettings().soundsEnabled());
        yaml.set("visuals.particles-enabled", mine.getVisualSettings().particlesEnabled());
        yaml.set("visuals.bossbar-enabled", mine.getVisualSettings().bossbarEnabled());
        yaml.set("visuals.actionbar-enabled", mine.getVisualSettings().actionbarEnabled());
        yaml.set("visuals.reset-sound", mine.getVisualSettings().resetSound());
        yaml.set("visuals.particle", mine.getVisualSettings().particle());
    }

    /**
     * Defaults for a file without visuals keys: messages, sounds, particles and action bar on,
     * boss bar off.
     */
    private void readVisuals(YamlConfiguration yaml, Mine mine) {
        mine.getVisualSettings().messagesEnabled(yaml.getBoolean("visuals.messages-enabled", true));
        mine.getVisualSettings().soundsEnabled(yaml.getBoolean("visuals.sounds-enabled", true));
        mine.getVisualSettings().particlesEnabled(yaml.getBoolean("visuals.particles-enabled", true));
        mine.getVisualSettings().bossbarEnabled(yaml.getBoolean("visuals.bossbar-enabled", false));
        mine.getVisualSettings().actionbarEnabled(yaml.getBoolean("visuals.actionbar-enabled", true));
        mine.getVisualSettings().resetSound(yaml.getString("visuals.reset-sound", "ENTITY_PLAYER_LEVELUP"));
        mine.getVisualSettings().particle(yaml.getString("visuals.particle", "END_ROD"));
    }

    private void writePermissions(YamlConfiguration yaml, Mine mine) {
        yaml.set("permissions.required", mine.getPermissionSettings().minePermissionRequired());
        yaml.set("permissions.mine", mine.getPermissionSettings().minePermission());
        yaml.set("permissions.bypass", mine.getPermissionSettings().bypassPermission());
    }

    /**
     * Defaults for a file without these keys: no permission required, an empty mine permission,
     * and axomines.bypass as the bypass permission.
     */
    private void readPermissions(YamlConfiguration yaml, Mine mine) {
        mine.getPermissionSettings().minePermissionRequired(yaml.getBoolean("permissions.required", false));
        mine.getPermissionSettings().minePermission(yaml.getString("permissions.mine", ""));
        mine.getPermissionSettings().bypassPermission(yaml.getString("permissions.bypass", "axomines.bypass"));
    }

    private void writeMessages(YamlConfiguration yaml, Mine mine) {
        for (Map.Entry<String, String> entry : mine.getMessageSettings().customMessages().entrySet()) {
            yaml.set("messages." + entry.getKey(), entry.getValue());
        }
    }

    /**
     * Only the direct children of messages are read, and put adds to the existing map, so entries
     * absent from the file are kept.
     */
    private void readMessages(YamlConfiguration yaml, Mine mine) {
        ConfigurationSection section = yaml.getConfigurationSection("messages");
        if (section == null) return;
        for (String key : section.getKeys(false)) {
            mine.getMessageSettings().customMessages().put(key, section.getString(key, ""));
        }
    }

    /**
     * A null boost expiration is stored as 0, which readDrops turns back into Instant.EPOCH rather
     * than null.
     */
    private void writeDrops(YamlConfiguration yaml, Mine mine) {
        MineDropSettings drops = mine.getDropSettings();
        yaml.set("drops.default-mode", drops.defaultMode().name());
        yaml.set("drops.drop-multiplier", drops.dropMultiplier());
        yaml.set("drops.boost-multiplier", drops.boostMultiplier());
        yaml.set("drops.boost-expiration-epoch-millis", drops.boostExpiration() == null ? 0L : drops.boostExpiration().toEpochMilli());
        // Each block rule is nested under drops.blocks.<MATERIAL>; a rule with no material has its
        // material key removed by the null set.
        for (Map.Entry<Material, MineBlockDropRule> entry : drops.blockRules().entrySet()) {
            String path = "drops.blocks." + entry.getKey().name();
            MineBlockDropRule rule = entry.getValue();
            yaml.set(path + ".mode", rule.mode().name());
            yaml.set(path + ".material", rule.material() == null ? null : rule.material().name());
            yaml.set(path + ".amount", rule.amount());
        }
    }

    /**
     * Applies the default mode first, because the block-rule filter below compares each rule
     * against it.
     */
    private void readDrops(YamlConfiguration yaml, Mine mine) {
        MineDropSettings drops = mine.getDropSettings();
        drops.defaultMode(MineDropSettings.parseMode(yaml.getString("drops.default-mode", "VANILLA")));
        // drop-multiplier falls back to a drops.multiplier key, then to 1.0.
        drops.dropMultiplier(yaml.getDouble("drops.drop-multiplier", yaml.getDouble("drops.multiplier", 1D)));
        drops.boostMultiplier(yaml.getDouble("drops.boost-multiplier", 1D));
        long boostExpiration = yaml.getLong("drops.boost-expiration-epoch-millis", 0L);
        // A value of 0 or below becomes Instant.EPOCH, a time already in the past.
        drops.boostExpiration(boostExpiration > 0L ? Instant.ofEpochMilli(boostExpiration) : Instant.EPOCH);
        ConfigurationSection blocks = yaml.getConfigurationSection("drops.blocks");
        if (blocks == null) return;
        for (String key : blocks.getKeys(false)) {
            Material source = Material.matchMaterial(key);
            // Keys that name no material, or that name AIR, are skipped.
            if (source == null || source == Material.AIR) continue;
            MineBlockDropRule rule = readDropRule(blocks, key);
            // Under a VANILLA default mode, VANILLA rules are not stored, so a block with a
            // vanilla rule ends up with no entry at all.
            if (rule.mode() != MineBlockDropMode.VANILLA || drops.defaultMode() != MineBlockDropMode.VANILLA) {
                drops.setRule(source, rule);
            }
        }
    }

    /**
     * Accepts either a bare mode string or a section holding mode, material and amount.
     */
    private MineBlockDropRule readDropRule(ConfigurationSection section, String key) {
        // A plain string value such as DIAMOND_ORE: VANILLA is taken as the mode alone, with no
        // material and amount 1.
        if (section.isString(key)) {
            return new MineBlockDropRule(MineDropSettings.parseMode(section.getString(key)), null, 1);
        }
        ConfigurationSection ruleSection = section.getConfigurationSection(key);
        // Any other value that is not a section, such as a number, yields the vanilla rule.
        if (ruleSection == null) return MineBlockDropRule.vanilla();
        Material material = null;
        // The material key is read first, then drop-material; a name that matches no material
        // leaves the material null.
        String rawMaterial = ruleSection.getString("material", ruleSection.getString("drop-material", ""));
        if (rawMaterial != null && !rawMaterial.isBlank()) {
            material = Material.matchMaterial(rawMaterial);
        }
        return new MineBlockDropRule(MineDropSettings.parseMode(ruleSection.getString("mode", "VANILLA")), material, ruleSection.getInt("amount", 1));
    }

    /**
     * Rewards are stored under sequential keys rewards.0, rewards.1 and so on, in list order; an
     * item is Base64-encoded only when one is present.
     */
    private void writeRewards(YamlConfiguration yaml, List<Reward> rewards) {
        int index = 0;
        for (Reward reward : rewards) {
            String path = "rewards." + index++;
            yaml.set(path + ".id", reward.id());
            yaml.set(path + ".type", reward.type().name());
            yaml.set(path + ".chance", reward.chance());
            yaml.set(path + ".block-filter", reward.blockFilter() == null ? null : reward.blockFilter().name());
            yaml.set(path + ".commands", reward.commands());
            yaml.set(path + ".amount", reward.amount());
            yaml.set(path + ".experience", reward.experience());
            yaml.set(path + ".effect", reward.effect());
            if (reward.itemStack() != null) {
                yaml.set(path + ".item-base64", ItemStackSerializer.toBase64(reward.itemStack()));
            }
        }
    }

    /**
     * Returns rewards in section key order; readReward drops the ones with an invalid type or an
     * undecodable ITEM.
     */
    private List<Reward> readRewards(YamlConfiguration yaml) {
        ConfigurationSection section = yaml.getConfigurationSection("rewards");
        if (section == null) return List.of();
        List<Reward> rewards = new ArrayList<>();
        for (String key : section.getKeys(false)) {
            String path = "rewards." + key;
            readReward(yaml, path, key).ifPresent(rewards::add);
        }
        return rewards;
    }

    private Optional<Reward> readReward(YamlConfiguration yaml, String path, String key) {
        // The id defaults to the section key, for example "0" for the first reward saved by
        // writeRewards.
        String id = yaml.getString(path + ".id", key);
        RewardType type = parseRewardType(yaml.getString(path + ".type", "COMMAND"), id);
        if (type == null) return Optional.empty();
        String blockFilterName = yaml.getString(path + ".block-filter");
        Material blockFilter = blockFilterName == null ? null : Material.matchMaterial(blockFilterName);
        ItemStack itemStack = null;
        String encoded = yaml.getString(path + ".item-base64");
        if (encoded != null && !encoded.isBlank()) {
            try {
                itemStack = ItemStackSerializer.fromBase64(encoded);
            } catch (RuntimeException ex) {
                plugin.getLogger().warning("Could not load item reward " + id + ": " + ex.getMessage());
                // A decode failure drops only ITEM rewards; other types still load with a null
                // item.
                if (type == RewardType.ITEM) {
                    return Optional.empty();
                }
            }
        }
        // The chance is clamped to 0–100: 150 becomes 100, -5 becomes 0, and NaN falls back to
        // 100.
        return Optional.of(new Reward(id, type, finitePercent(yaml.getDouble(path + ".chance", 100D), 100D), blockFilter, yaml.getStringList(path + ".commands"), itemStack, yaml.getDouble(path + ".amount", 0D), yaml.getInt(path + ".experience", 0), yaml.getString(path + ".effect", "")));
    }

    /**
     * Returns empty instead of throwing, and logs the field and source so the bad value can be
     * found.
     */
    private Optional<UUID> parseUuid(String value, String field, String source) {
        try {
            return Optional.of(UUID.fromString(value));
        } catch (IllegalArgumentException ignored) {
            plugin.getLogger().warning("Ignoring invalid " + field + " UUID in " + source + ": " + value);
            return Optional.empty();
        }
    }

    /**
     * Matching ignores case, so "cuboid" gives CUBOID; null or an unknown name also gives CUBOID,
     * the latter with a warning.
     */
    private MineType parseMineType(String value, String source) {
        try {
            return MineType.valueOf((value == null ? "CUBOID" : value).toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            plugin.getLogger().warning("Ignoring invalid mine type in " + source + ": " + value);
            return MineType.CUBOID;
        }
    }

    /**
     * Returns null for an unknown type so that readReward can skip the whole reward.
     */
    private RewardType parseRewardType(String value, String rewardId) {
        try {
            return RewardType.valueOf((value == null ? "COMMAND" : value).toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            plugin.getLogger().warning("Skipping reward " + rewardId + " with invalid type: " + value);
            return null;
        }
    }

    /**
     * Double.parseDouble accepts "NaN" and "Infinity", but finiteNonNegative replaces them with
     * the fallback; "-3" becomes 0, and "abc" logs a warning and returns the fallback.
     */
    private double parseDouble(String value, double fallback, String field) {
        try {
            return finiteNonNegative(Double.parseDouble(value), fallback);
        } catch (NumberFormatException ignored) {
            plugin.getLogger().warning("Using fallback for invalid " + field + ": " + value);
            return fallback;
        }
    }

    private double finiteNonNegative(double value, double fallback) {
        return Double.isFinite(value) ? Math.max(0D, value) : fallback;
    }

    /**
     * Keeps finite values within 0–100 and replaces NaN or infinities with the fallback.
     */
    private double finitePercent(double value, double fallback) {
        return Double.isFinite(value) ? Math.max(0D, Math.min(100D, value)) : fallback;
    }

    /**
     * Rules are written as a list of maps; a null or blank state is omitted from its map.
     */
    private void writeBorder(YamlConfiguration yaml, Mine mine) {
        MineBorderSettings settings = mine.getBorderSettings();
        yaml.set("border.enabled", settings.enabled());
        yaml.set("border.mode", settings.mode());
        yaml.set("border.shape", settings.shape());
        yaml.set("border.default-material", settings.defaultMaterial().name());
        List<Map<String, Object>> rulesList = new ArrayList<>();
        for (MineBorderRule rule : settings.rules()) {
            Map<String, Object> map = new HashMap<>();
            map.put("min-percent", rule.minPercent());
            map.put("max-percent", rule.maxPercent());
            if (rule.state() != null && !rule.state().isBlank()) {
                map.put("state", rule.state());
            }
            map.put("material", rule.material().name());
            rulesList.add(map);
        }
        yaml.set("border.rules", rulesList);
    }

    private void readBorder(YamlConfiguration yaml, Mine mine) {
        MineBorderSettings settings = mine.getBorderSettings();
        settings.enabled(yaml.getBoolean("border.enabled", true));
        settings.mode(yaml.getString("border.mode", "OUTER"));
        settings.shape(yaml.getString("border.shape", "FLOOR"));
        Material defMat = Material.matchMaterial(yaml.getString("border.default-material", "GRAY_CONCRETE"));
        settings.defaultMaterial(defMat == null ? Material.GRAY_CONCRETE : defMat);
        // Cleared first so that the loaded rules replace, rather than extend, the ones the new
        // Mine already holds.
        settings.rules().clear();
        List<Map<?, ?>> rulesList = yaml.getMapList("border.rules");
        for (Map<?, ?> map : rulesList) {
            Object minValue = map.get("min-percent");
            Object maxValue = map.get("max-percent");
            Object stateValue = map.get("state");
            Object matValue = map.get("material");
            // Values may be YAML numbers or strings, since both pass through String.valueOf. A
            // missing min is 0, a missing max is 100, negatives become 0, and max is not capped at
            // 100.
            double min = parseDouble(minValue == null ? "0" : String.valueOf(minValue), 0D, "border min-percent");
            double max = parseDouble(maxValue == null ? "100" : String.valueOf(maxValue), 100D, "border max-percent");
            String state = stateValue == null ? "" : String.valueOf(stateValue);
            Material mat = Material.matchMaterial(matValue == null ? "GRAY_CONCRETE" : String.valueOf(matValue));
            // Rules with an unknown material or AIR are dropped.
            if (mat != null && mat != Material.AIR) {
                settings.rules().add(new MineBorderRule(min, max, state, mat));
            }
        }
        // When no rule survives, or the list exactly matches the five-rule set checked below, it
        // is replaced by resetDefaultRules().
        if (settings.rules().isEmpty() || hasLegacyDefaultBorderRules(settings.rules())) {
            settings.resetDefaultRules();
        }
    }

    /**
     * True only when there are exactly five rules and each of the five listed rules is found.
     * Percentages are compared exactly, so 74.9 matches but 74.90001 does not.
     */
    private boolean hasLegacyDefaultBorderRules(List<MineBorderRule> rules) {
        return rules.size() == 5
                && hasBorderRule(rules, 75D, 100D, "FULL", Material.LIME_CONCRETE)
                && hasBorderRule(rules, 25D, 74.9D, "MINING", Material.YELLOW_CONCRETE)
                && hasBorderRule(rules, 0.1D, 24.9D, "MINING", Material.RED_CONCRETE)
                && hasBorderRule(rules, 0D, 0D, "EMPTY", Material.GRAY_CONCRETE)
                && hasBorderRule(rules, 0D, 100D, "RESETTING", Material.ORANGE_CONCRETE);
    }

    /**
     * The state is compared ignoring case, so "full" matches "FULL"; the bounds must be equal
     * under Double.compare.
     */
    private boolean hasBorderRule(List<MineBorderRule> rules, double min, double max, String state, Material material) {
        return rules.stream().anyMatch(rule -> Double.compare(rule.minPercent(), min) == 0
                && Double.compare(rule.maxPercent(), max) == 0
                && state.equalsIgnoreCase(rule.state())
                && rule.material() == material);
    }

    /**
     * Lower-cases the name and replaces every character outside a–z, 0–9, _ and - with _, so "Gold
     * Mine#2" maps to gold_mine_2.yml.
     */
    private File file(String mineName) {
        String safeName = mineName.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_\\-]", "_");
        return new File(directory, safeName + ".yml");
    }
}
