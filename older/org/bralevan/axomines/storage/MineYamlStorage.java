/*
 * Stores each mine as its own YAML file in a mines directory under the plugin data folder, named
 * from the lowercased mine name. save fills a fresh YamlConfiguration from the mine through the
 * write helpers. read rebuilds a Mine through the matching read helpers and fills defaults for
 * absent keys. loadAll and load both go through read, but loadAll logs and skips any file whose
 * parsing throws, while load lets such exceptions reach the caller. I/O failures on saving and
 * deleting are logged, not thrown.
 */
package org.bralevan.axomines.storage;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.bralevan.axomines.mines.CuboidRegion;
import org.bralevan.axomines.mines.Mine;
import org.bralevan.axomines.mines.MineBlockEntry;
import org.bralevan.axomines.mines.MineBlockPalette;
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
    private final File directory;

    public MineYamlStorage(JavaPlugin plugin) {
        this.plugin = plugin;
        this.directory = new File(plugin.getDataFolder(), "mines");
    }

    @Override
    public List<Mine> loadAll() {
        // A missing directory is created here. If creation fails it is only logged, listFiles then
        // returns null, and the method yields an empty list.
        if (!directory.exists()) {
            if (!directory.mkdirs()) {
                plugin.getLogger().warning("Could not create mines directory.");
            }
        }
        // Only entries whose names end in .yml are considered. listFiles gives no guaranteed
        // order, so the order of the returned list is not defined.
        File[] files = directory.listFiles((dir, name) -> name.endsWith(".yml"));
        if (files == null) {
            return List.of();
        }
        List<Mine> mines = new ArrayList<>();
        for (File file : files) {
            // Catching RuntimeException per file means one malformed file (bad owner UUID, unknown
            // type, unparsable chance or item data) drops only that mine, and the rest still load.
            try {
                read(file).ifPresent(mines::add);
            } catch (RuntimeException exception) {
                plugin.getLogger().warning("Could not load mine from " + file.getName() + ": " + exception.getMessage());
            }
        }
        return mines;
    }

    @Override
    public void save(Mine mine) {
        if (!directory.exists()) {
            if (!directory.mkdirs()) {
                plugin.getLogger().warning("Could not create mines directory.");
            }
        }
        // The mine is written into a new, empty configuration, so the file is fully replaced on
        // each save and keys no longer produced by the write helpers vanish from it.
        File file = file(mine.getName());
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("name", mine.getName());
        // Setting null leaves the key absent, so an ownerless mine has no owner key and read skips
        // setOwner.
        yaml.set("owner", mine.getOwner() == null ? null : mine.getOwner().toString());
        yaml.set("world", mine.getWorldName());
        yaml.set("priority", mine.getPriority());
        yaml.set("type", mine.getType().name());
        yaml.set("active", mine.isActive());
        yaml.set("reset.interval-seconds", mine.getResetInterval().toSeconds());
        yaml.set("reset.next-epoch-millis", mine.getNextReset().toEpochMilli());
        yaml.set("reset.percentage-threshold", mine.getPercentageResetThreshold());
        writeRegion(yaml, mine.getRegion());
        writeSpawn(yaml, mine);
        writePalette(yaml, mine.getPalette());
        writeStats(yaml, mine);
        writeVisuals(yaml, mine);
        writePermissions(yaml, mine);
        writeMessages(yaml, mine);
        writeRewards(yaml, mine.getRewards());
        try {
            // An I/O failure is logged but not rethrown, so callers of save and saveAll cannot
            // tell that the mine was not written.
            yaml.save(file);
        } catch (IOException exception) {
            plugin.getLogger().severe("Could not save mine " + mine.getName() + ": " + exception.getMessage());
        }
    }

    @Override
    public void saveAll(Collection<Mine> mines) {
        for (Mine mine : mines) {
            save(mine);
        }
    }

    @Override
    public void delete(String mineName) {
        File file = file(mineName);
        if (file.exists() && !file.delete()) {
            plugin.getLogger().warning("Could not delete mine file " + file.getName());
        }
    }

    @Override
    public Optional<Mine> load(String mineName) {
        // Unlike loadAll, any parsing exception from read propagates to the caller here.
        return read(file(mineName));
    }

    /**
     * Returns empty only when the file does not exist. Otherwise absent keys fall back to
     * defaults, and malformed values throw runtime exceptions.
     */
    private Optional<Mine> read(File file) {
        if (!file.exists()) {
            return Optional.empty();
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        // Without a name key, the file name minus .yml is used, which is the lowercased, sanitised
        // form rather than the mine's original name.
        String name = yaml.getString("name", file.getName().replace(".yml", ""));
        String worldName = yaml.getString("world", "");
        MineRegion region = readRegion(yaml, worldName);
        Mine mine = new Mine(name, worldName, region);
        String owner = yaml.getString("owner");
        if (owner != null && !owner.isBlank()) {
            mine.setOwner(UUID.fromString(owner));
        }
        mine.setPriority(yaml.getInt("priority", 0));
        // The stored type is uppercased before valueOf, so cuboid loads as CUBOID. An unknown name
        // throws IllegalArgumentException.
        mine.setType(MineType.valueOf(yaml.getString("type", "CUBOID").toUpperCase(Locale.ROOT)));
        mine.setActive(yaml.getBoolean("active", false));
        // Intervals below one second are raised to one, so a stored 0 or negative value becomes 1
        // second. An absent key means 600 seconds.
        mine.setResetInterval(Duration.ofSeconds(Math.max(1L, yaml.getLong("reset.interval-seconds", 600L))));
        // This must follow setResetInterval, because the fallback next reset is now plus the
        // interval just set. The fallback is computed even when the key exists but is used only
        // when it is absent.
        mine.setNextReset(Instant.ofEpochMilli(yaml.getLong("reset.next-epoch-millis", Instant.now().plus(mine.getResetInterval()).toEpochMilli())));
        mine.setPercentageResetThreshold(yaml.getDouble("reset.percentage-threshold", 85.0D));
        mine.setPalette(readPalette(yaml));
        readSpawn(yaml, mine);
        readStats(yaml, mine);
        readVisuals(yaml, mine);
        readPermissions(yaml, mine);
        readMessages(yaml, mine);
        // Rewards are appended to the list returned by the new Mine's getRewards rather than set
        // as a new list.
        mine.getRewards().addAll(readRewards(yaml));
        return Optional.of(mine);
    }

    private void writeRegion(YamlConfiguration yaml, MineRegion region) {
        yaml.set("region.type", region.type().name());
        yaml.set("region.world", region.worldName());
        // Only cuboid regions get corner coordinates. Any other region is written with just its
        // type and world.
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
     * Always rebuilds a CuboidRegion, whatever region.type holds. Absent corner keys read as 0,
     * and a missing region section yields a cuboid with both corners at 0,0,0 in the mine's world.
     */
    private MineRegion readRegion(YamlConfiguration yaml, String worldName) {
        ConfigurationSection region = yaml.getConfigurationSection("region");
        if (region == null) {
            return new CuboidRegion(worldName, 0, 0, 0, 0, 0, 0);
        }
        String world = region.getString("world", worldName);
        return new CuboidRegion(
                world,
                region.getInt("min.x"), region.getInt("min.y"), region.getInt("min.z"),
                region.getInt("max.x"), region.getInt("max.y"), region.getInt("max.z")
        );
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
     * Without a spawn section, setSpawnPoint is never called. Inside the section, absent
     * coordinates read as 0 and the world falls back to the mine's world.
     */
    private void readSpawn(YamlConfiguration yaml, Mine mine) {
        ConfigurationSection spawn = yaml.getConfigurationSection("spawn");
        if (spawn == null) {
            return;
        }
        mine.setSpawnPoint(new MineSpawnPoint(
                spawn.getString("world", mine.getWorldName()),
                spawn.getDouble("x"),
                spawn.getDouble("y"),
                spawn.getDouble("z"),
                (float) spawn.getDouble("yaw"),
                (float) spawn.getDouble("pitch")
        ));
    }

    private void writePalette(YamlConfiguration yaml, MineBlockPalette palette) {
        List<String> lines = new ArrayList<>();
        for (MineBlockEntry entry : palette.entries()) {
            // Each entry becomes one MATERIAL:chance string, for example STONE:70.0, which
            // readPalette splits back apart.
            lines.add(entry.material().name() + ":" + entry.chance());
        }
        yaml.set("blocks", lines);
    }

    private MineBlockPalette readPalette(YamlConfiguration yaml) {
        List<MineBlockEntry> entries = new ArrayList<>();
        for (String line : yaml.getStringList("blocks")) {
            // The limit of 2 splits at the first colon only, so STONE:70.0 gives STONE and 70.0,
            // while a bare STONE gives one part and a chance of 1.0.
            String[] parts = line.split(":", 2);
            Material material = Material.matchMaterial(parts[0]);
            // Unknown material names and AIR are skipped silently rather than failing the file.
            if (material == null || material == Material.AIR) {
                continue;
            }
            // A non-numeric chance throws NumberFormatException, which fails the whole mine read.
            double chance = parts.length == 2 ? Double.parseDouble(parts[1]) : 1.0D;
            entries.add(new MineBlockEntry(material, chance));
        }
        // If no valid entry remains, including when the blocks key is absent, the palette falls
        // back to MineBlockPalette.defaults().
        return entries.isEmpty() ? MineBlockPalette.defaults() : new MineBlockPalette(entries);
    }

    private void writeStats(YamlConfiguration yaml, Mine mine) {
        yaml.set("stats.current-blocks-mined", mine.getStats().getCurrentBlocksMined());
        yaml.set("stats.total-blocks-mined", mine.getStats().getTotalBlocksMined());
        yaml.set("stats.resets", mine.getStats().getResets());
        yaml.set("stats.last-reset-millis", mine.getStats().getLastResetMillis());
        // Per-player counts are stored as one key per player under stats.players, keyed by the
        // UUID string.
        for (Map.Entry<UUID, AtomicLong> entry : mine.getStats().playerBlocks().entrySet()) {
            yaml.set("stats.players." + entry.getKey(), entry.getValue().get());
        }
    }

    private void readStats(YamlConfiguration yaml, Mine mine) {
        // Absent counters read as 0, because getLong without a default returns 0.
        mine.getStats().setCurrentBlocksMined(yaml.getLong("stats.current-blocks-mined"));
        mine.getStats().setTotalBlocksMined(yaml.getLong("stats.total-blocks-mined"));
        mine.getStats().setResets(yaml.getLong("stats.resets"));
        mine.getStats().setLastResetMillis(yaml.getLong("stats.last-reset-millis"));
        ConfigurationSection players = yaml.getConfigurationSection("stats.players");
        if (players != null) {
            for (String key : players.getKeys(false)) {
                // computeIfAbsent reuses an existing counter for that UUID and overwrites its
                // value. A key that is not a UUID throws IllegalArgumentException and fails the
                // mine.
                mine.getStats().playerBlocks().computeIfAbsent(UUID.fromString(key), ignored -> new AtomicLong())
                        .set(players.getLong(key));
            }
        }
    }

    private void writeVisuals(YamlConfiguration yaml, Mine mine) {
        yaml.set("visuals.sounds-enabled", mine.getVisualSettings().soundsEnabled());
        yaml.set("visuals.particles-enabled", mine.getVisualSettings().particlesEnabled());
        yaml.set("visuals.bossbar-enabled", mine.getVisualSettings().bossbarEnabled());
        yaml.set("visuals.actionbar-enabled", mine.getVisualSettings().actionbarEnabled());
        yaml.set("visuals.reset-sound", mine.getVisualSettings().resetSound());
        yaml.set("visuals.particle", mine.getVisualSettings().particle());
    }

    private void readVisuals(YamlConfiguration yaml, Mine mine) {
        // Absent keys default to sounds, particles and action bar on, and boss bar off.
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

    private void readPermissions(YamlConfiguration yaml, Mine mine) {
        mine.getPermissionSettings().minePermissionRequired(yaml.getBoolean("permissions.required", false));
        mine.getPermissionSettings().minePermission(yaml.getString("permissions.mine", ""));
        // An absent mine permission becomes an empty string, and the bypass permission defaults to
        // axomines.bypass.
        mine.getPermissionSettings().bypassPermission(yaml.getString("permissions.bypass", "axomines.bypass"));
    }

    private void writeMessages(YamlConfiguration yaml, Mine mine) {
        for (Map.Entry<String, String> entry : mine.getMessageSettings().customMessages().entrySet()) {
            // Each custom message becomes its own key under messages. Bukkit treats dots as path
            // separators, so a message key containing a dot is written as a nested path.
            yaml.set("messages." + entry.getKey(), entry.getValue());
        }
    }

    private void readMessages(YamlConfiguration yaml, Mine mine) {
        ConfigurationSection messages = yaml.getConfigurationSection("messages");
        if (messages != null) {
            for (String key : messages.getKeys(false)) {
                // Only the top-level keys under messages are read back. They are put into the
                // existing map, overwriting any entry with the same key.
                mine.getMessageSettings().customMessages().put(key, messages.getString(key, ""));
            }
        }
    }

    private void writeRewards(YamlConfiguration yaml, List<Reward> rewards) {
        int index = 0;
        for (Reward reward : rewards) {
            // Rewards are written under sequential index keys, rewards.0, rewards.1 and so on, in
            // list order.
            String path = "rewards." + index++;
            yaml.set(path + ".id", reward.id());
            yaml.set(path + ".type", reward.type().name());
            yaml.set(path + ".chance", reward.chance());
            // A null block filter sets null, so the key is absent and readRewards leaves the
            // filter null.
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

    private List<Reward> readRewards(YamlConfiguration yaml) {
        ConfigurationSection section = yaml.getConfigurationSection("rewards");
        if (section == null) {
            return List.of();
        }
        List<Reward> rewards = new ArrayList<>();
        // Each child key is one reward. The key itself becomes the id when no id is stored, so the
        // index keys written by writeRewards serve only as fallbacks.
        for (String key : section.getKeys(false)) {
            String path = "rewards." + key;
            Material blockFilter = null;
            String blockFilterName = yaml.getString(path + ".block-filter");
            if (blockFilterName != null) {
                // An unrecognised filter name gives null from matchMaterial, so the reward loads
                // with no filter rather than failing.
                blockFilter = Material.matchMaterial(blockFilterName);
            }
            ItemStack itemStack = null;
            String encodedItem = yaml.getString(path + ".item-base64");
            if (encodedItem != null && !encodedItem.isBlank()) {
                // Item data that cannot be decoded throws a runtime exception from
                // ItemStackSerializer, which fails the whole mine read.
                itemStack = ItemStackSerializer.fromBase64(encodedItem);
            }
            // Absent fields default to the COMMAND type, a chance of 100.0, an empty command list,
            // 0 amount, 0 experience and an empty effect. An unknown type name throws.
            rewards.add(new Reward(
                    yaml.getString(path + ".id", key),
                    RewardType.valueOf(yaml.getString(path + ".type", "COMMAND").toUpperCase(Locale.ROOT)),
                    yaml.getDouble(path + ".chance", 100.0D),
                    blockFilter,
                    yaml.getStringList(path + ".commands"),
                    itemStack,
                    yaml.getDouble(path + ".amount", 0.0D),
                    yaml.getInt(path + ".experience", 0),
                    yaml.getString(path + ".effect", "")
            ));
        }
        return rewards;
    }

    private File file(String mineName) {
        // Lowercase and replace characters outside [a-z0-9_-] so the mine name is a safe file name
        String safeName = mineName.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_\\-]", "_");
        // Names differing only in case or in replaced characters share one file: "Gold Mine" and
        // "gold_mine" both map to gold_mine.yml, so saving one overwrites the other.
        return new File(directory, safeName + ".yml");
    }
}
