package org.bralevan.axomines.migration;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.bralevan.axomines.migration.RealMinesMigrationService.MigrationException;
import org.bralevan.axomines.mines.CuboidRegion;
import org.bralevan.axomines.mines.Mine;
import org.bralevan.axomines.mines.MineBlockEntry;
import org.bralevan.axomines.mines.MineBlockPalette;
import org.bralevan.axomines.mines.MineManager;
import org.bralevan.axomines.mines.MineSpawnPoint;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Reads one YAML file per mine from the mines folder of a CataMines folder:
 * name, world, region.p1 / region.p2 (x, y, z), blocks (material: chance), resetDelay (seconds),
 * resetPercentage (percent mined) and teleportLocation (x, y, z, yaw, pitch).
 */
public final class CataMinesMigrationService {
    private static final String PROVIDER_NAME = "CataMines";

    private final JavaPlugin plugin;
    /**
     * Runs the folder walk, name reservation and counting that both migrations share.
     */
    private final RealMinesMigrationService folderRules;

    public CataMinesMigrationService(JavaPlugin plugin, MineManager mineManager) {
        this.plugin = plugin;
        this.folderRules = new RealMinesMigrationService(plugin, mineManager);
    }

    /**
     * A CataMines folder beside this plugin's data folder, or inside it when there is no parent.
     */
    public File defaultSourceDirectory() {
        File pluginsDirectory = plugin.getDataFolder().getParentFile();
        return new File(pluginsDirectory == null ? plugin.getDataFolder() : pluginsDirectory, PROVIDER_NAME);
    }

    /**
     * Same rules as the RealMines migration: scan only counts, names are reserved
     * case-insensitively, duplicates are skipped and each broken file is one failure.
     */
    public MigrationReport scan(File sourceDirectory) {
        return new MigrationReport(folderRules.run(sourceDirectory, false, this::readMine));
    }

    public MigrationReport migrate(File sourceDirectory) {
        return new MigrationReport(folderRules.run(sourceDirectory, true, this::readMine));
    }

    private Mine readMine(File file) {
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.load(file);
        } catch (IOException | InvalidConfigurationException exception) {
            throw new MigrationException("No se pudo leer: " + exception.getMessage());
        }

        String name = folderRules.normalizeName(yaml.getString("name", file.getName().replaceFirst("(?i)\\.yml$", "")));
        String world = yaml.getString("world", "world");
        if (world.isBlank()) {
            throw new MigrationException("Mundo vacio");
        }

        ConfigurationSection p1 = corner(yaml, "region.p1");
        ConfigurationSection p2 = corner(yaml, "region.p2");
        CuboidRegion cuboid = new CuboidRegion(world,
                p1.getInt("x"), p1.getInt("y"), p1.getInt("z"),
                p2.getInt("x"), p2.getInt("y"), p2.getInt("z"));
        Mine mine = new Mine(name, world, cuboid);
        // Every imported mine starts active.
        mine.setActive(true);
        mine.setPalette(readPalette(yaml));

        long seconds = yaml.getLong("resetDelay", 0L);
        if (seconds > 0) {
            mine.setResetInterval(Duration.ofSeconds(seconds));
            mine.setNextReset(Instant.now().plus(mine.getResetInterval()));
        }
        // A missing or non-positive percentage turns the percentage reset off.
        double percentage = yaml.getDouble("resetPercentage", 0D);
        mine.setPercentageResetEnabled(percentage > 0);
        if (percentage > 0) {
            mine.setPercentageResetThreshold(percentage);
        }

        ConfigurationSection teleport = yaml.getConfigurationSection("teleportLocation");
        if (teleport != null) {
            mine.setSpawnPoint(new MineSpawnPoint(teleport.getString("world", world), teleport.getDouble("x"), teleport.getDouble("y"), teleport.getDouble("z"), (float) teleport.getDouble("yaw"), (float) teleport.getDouble("pitch")));
        }
        return mine;
    }

    private ConfigurationSection corner(YamlConfiguration yaml, String path) {
        ConfigurationSection section = yaml.getConfigurationSection(path);
        if (section == null) {
            throw new MigrationException("Falta la coordenada " + path);
        }
        return section;
    }

    /**
     * Unknown materials, AIR and chances of zero or less are left out; an empty result is the
     * default palette.
     */
    private MineBlockPalette readPalette(YamlConfiguration yaml) {
        List<MineBlockEntry> entries = new ArrayList<>();
        ConfigurationSection blocks = yaml.getConfigurationSection("blocks");
        if (blocks != null) {
            for (String materialName : blocks.getKeys(false)) {
                Material material = Material.matchMaterial(materialName);
                double chance = blocks.getDouble(materialName, 0D);
                if (material != null && material != Material.AIR && chance > 0) {
                    entries.add(new MineBlockEntry(material, chance));
                }
            }
        }
        return entries.isEmpty() ? MineBlockPalette.defaults() : new MineBlockPalette(entries);
    }

    public record MigrationReport(int files, int mines, int convertible, int migrated, int skipped, int failures, List<String> details) {
        private MigrationReport(RealMinesMigrationService.MigrationReport report) {
            this(report.files(), report.mines(), report.convertible(), report.migrated(), report.skipped(), report.failures(), report.details());
        }
    }
}
