package org.bralevan.axomines.migration;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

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
    private final MineManager mineManager;

    public CataMinesMigrationService(JavaPlugin plugin, MineManager mineManager) {
        this.plugin = plugin;
        this.mineManager = mineManager;
    }

    /**
     * A CataMines folder beside this plugin's data folder, or inside it when there is no parent.
     */
    public File defaultSourceDirectory() {
        File pluginsDirectory = plugin.getDataFolder().getParentFile();
        return new File(pluginsDirectory == null ? plugin.getDataFolder() : pluginsDirectory, PROVIDER_NAME);
    }

    public MigrationReport scan(File sourceDirectory) {
        return run(sourceDirectory, false);
    }

    public MigrationReport migrate(File sourceDirectory) {
        return run(sourceDirectory, true);
    }

    /**
     * Same rules as the RealMines migration: scan only counts, names are reserved
     * case-insensitively, duplicates are skipped and each broken file is one failure.
     */
    private MigrationReport run(File sourceDirectory, boolean write) {
        MigrationReport report = new MigrationReport(sourceDirectory);
        File minesDirectory = new File(sourceDirectory, "mines");

        if (!sourceDirectory.isDirectory()) {
            report.addFailure("No existe la carpeta " + sourceDirectory.getAbsolutePath());
            return report;
        }
        if (!minesDirectory.isDirectory()) {
            report.addFailure("No existe la carpeta " + minesDirectory.getAbsolutePath());
            return report;
        }

        File[] files = minesDirectory.listFiles((directory, name) -> name.toLowerCase(Locale.ROOT).endsWith(".yml"));
        if (files == null || files.length == 0) {
            return report;
        }

        Set<String> reservedNames = new HashSet<>();
        for (Mine mine : mineManager.getMines()) {
            reservedNames.add(key(mine.getName()));
        }

        for (File file : files) {
            report.files++;
            try {
                Mine mine = readMine(file);
                report.mines++;
                String key = key(mine.getName());
                if (reservedNames.contains(key)) {
                    report.skipped++;
                    report.addDetail("Ya existe una mina llamada " + mine.getName());
                    continue;
                }

                reservedNames.add(key);
                if (write) {
                    // Synchronous, because the migrate command reloads the mines from disk at once.
                    mineManager.save(mine, false);
                    report.migrated++;
                } else {
                    report.convertible++;
                }
            } catch (MigrationException exception) {
                report.addFailure(file.getName() + ": " + exception.getMessage());
            } catch (RuntimeException exception) {
                report.addFailure(file.getName() + ": " + exception.getClass().getSimpleName() + " - " + exception.getMessage());
            }
        }

        return report;
    }

    private Mine readMine(File file) {
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.load(file);
        } catch (IOException | InvalidConfigurationException exception) {
            throw new MigrationException("No se pudo leer: " + exception.getMessage());
        }

        String name = normalizeName(yaml.getString("name", file.getName().replaceFirst("(?i)\\.yml$", "")));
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

    private String normalizeName(String value) {
        // As in the RealMines migration: disallowed characters become "_", cut to 32 characters.
        String normalized = value == null
            ? ""
            : value.trim().replaceAll("\\s+", "_").replaceAll("[^a-zA-Z0-9_\\-]", "_");
        if (normalized.isBlank()) {
            throw new MigrationException("Nombre de mina vacio");
        }
        return normalized.length() <= 32 ? normalized : normalized.substring(0, 32);
    }

    private String key(String name) {
        return name == null ? "" : name.toLowerCase(Locale.ROOT);
    }

    public static final class MigrationReport {
        /**
         * Only the first 8 messages are kept. The counters keep counting past that limit.
         */
        private static final int DETAIL_LIMIT = 8;

        private final File sourceDirectory;
        private final List<String> details = new ArrayList<>();
        private int files;
        private int mines;
        private int convertible;
        private int migrated;
        private int skipped;
        private int failures;

        private MigrationReport(File sourceDirectory) {
            this.sourceDirectory = sourceDirectory;
        }

        private void addFailure(String detail) {
            failures++;
            addDetail(detail);
        }

        private void addDetail(String detail) {
            if (details.size() < DETAIL_LIMIT) {
                details.add(detail);
            }
        }

        public File sourceDirectory() {
            return sourceDirectory;
        }

        public int files() {
            return files;
        }

        public int mines() {
            return mines;
        }

        public int convertible() {
            return convertible;
        }

        public int migrated() {
            return migrated;
        }

        public int skipped() {
            return skipped;
        }

        public int failures() {
            return failures;
        }

        public List<String> details() {
            return List.copyOf(details);
        }
    }

    private static final class MigrationException extends RuntimeException {
        private MigrationException(String message) {
            super(message);
        }
    }
}
