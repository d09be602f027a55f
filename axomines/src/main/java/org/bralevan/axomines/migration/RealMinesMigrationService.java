/*
 * Converts mine definitions stored as YAML files in a provider's "mines" folder into this plugin's
 * Mine objects, either only counting what would convert (scan) or saving each one through the
 * MineManager (migrate). run walks the .yml files and applies a reader function to each one. It
 * skips names that clash, ignoring case, with existing mines or with mines taken earlier in the
 * same run, and tallies every outcome in a MigrationReport. readMine parses a file into a map and
 * fills the region, palette, reset, spawn, permission, drop and reward settings through lenient
 * helpers that mostly fall back to defaults. Problems in one file are thrown as exceptions,
 * recorded as failures, and the loop moves on to the next file.
 */
package org.bralevan.axomines.migration;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bralevan.axomines.mines.CuboidRegion;
import org.bralevan.axomines.mines.Mine;
import org.bralevan.axomines.mines.MineBlockDropMode;
import org.bralevan.axomines.mines.MineBlockDropRule;
import org.bralevan.axomines.mines.MineBlockEntry;
import org.bralevan.axomines.mines.MineBlockPalette;
import org.bralevan.axomines.mines.MineManager;
import org.bralevan.axomines.mines.MineSpawnPoint;
import org.bralevan.axomines.rewards.Reward;
import org.bralevan.axomines.rewards.RewardType;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class RealMinesMigrationService {
    /**
     * Name of the source folder that defaultSourceDirectory resolves next to this plugin's data
     * folder.
     */
    private static final String PROVIDER_NAME = "RealMines";
    /**
     * Section-sign legacy serializer, used to turn item names and lore lines that carry formatting
     * codes into Adventure components.
     */
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();

    private final JavaPlugin plugin;
    private final MineManager mineManager;
    /**
     * Built with SafeConstructor, so documents load as standard YAML types such as maps, lists and
     * scalars rather than arbitrary Java objects. The same instance is reused by readMap for whole
     * files and by mapValue for YAML embedded as text.
     */
    private final Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()));

    public RealMinesMigrationService(JavaPlugin plugin, MineManager mineManager) {
        this.plugin = plugin;
        this.mineManager = mineManager;
    }

    /**
     * The provider folder is normally a sibling of this plugin's data folder. If the data folder
     * has no parent, it falls back to a child of the data folder itself.
     */
    public File defaultSourceDirectory() {
        File pluginsDirectory = plugin.getDataFolder().getParentFile();
        return new File(pluginsDirectory == null ? plugin.getDataFolder() : pluginsDirectory, PROVIDER_NAME);
    }

    /**
     * Dry run: it does the same parsing and duplicate checks as migrate, but it increments
     * convertible instead of saving anything.
     */
    public MigrationReport scan(File sourceDirectory) {
        return run(sourceDirectory, false, this::readMine);
    }

    public MigrationReport migrate(File sourceDirectory) {
        return run(sourceDirectory, true, this::readMine);
    }

    /**
     * When write is false nothing is saved. Only the report counters differ between scan and
     * migrate. The reader turns one mine file into a mine; the CataMines migration passes its own.
     */
    MigrationReport run(File sourceDirectory, boolean write, Function<File, Mine> reader) {
        // A report is returned on every path, including the early exits below, so callers never
        // receive null.
        MigrationReport report = new MigrationReport(sourceDirectory);
        File minesDirectory = new File(sourceDirectory, "mines");

        // A missing folder counts as one failure and ends the run before any file is read.
        if (!sourceDirectory.isDirectory()) {
            report.addFailure("No existe la carpeta " + sourceDirectory.getAbsolutePath());
            return report;
        }
        if (!minesDirectory.isDirectory()) {
            report.addFailure("No existe la carpeta " + minesDirectory.getAbsolutePath());
            return report;
        }

        // The extension is matched without regard to case, so "Gold.YML" is included. listFiles
        // returns null on an I/O error; that case is treated like an empty folder and gives a
        // report with every counter at zero.
        File[] files = minesDirectory.listFiles((directory, name) -> name.toLowerCase(Locale.ROOT).endsWith(".yml"));
        if (files == null || files.length == 0) {
            return report;
        }

        // Lower-cased names of the mines already loaded. Each accepted mine's key is added below
        // as well. Example: an existing "Gold" and a file naming "gold" gives a skip, and so does
        // a second file naming "GOLD" in the same run.
        Set<String> reservedNames = new HashSet<>();
        for (Mine mine : mineManager.getMines()) {
            reservedNames.add(key(mine.getName()));
        }

        for (File file : files) {
            // files counts every attempt. mines counts only those the reader returned without
            // throwing, so a reader failure raises failures but not mines.
            report.files++;
            try {
                Mine mine = reader.apply(file);
                report.mines++;
                String key = key(mine.getName());
                if (reservedNames.contains(key)) {
                    report.skipped++;
                    report.addDetail("Ya existe una mina llamada " + mine.getName());
                    continue;
                }

                // The key is reserved in scan mode too, so a later duplicate is reported as
                // skipped in both modes and the scan counts match what migrate would do.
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
        Map<?, ?> root = readMap(file);
        // The file name without its extension, matched without regard to case, is used when the
        // YAML has no "name". Example: "Gold Mine.YML" gives "Gold Mine", which normalizeName
        // turns into "Gold_Mine".
        String fallbackName = file.getName().replaceFirst("(?i)\\.yml$", "");
        String name = normalizeName(string(root, "name", fallbackName));
        // A missing world key defaults to "world", but a key present with a blank value fails the
        // file.
        String world = string(root, "world", "world");
        if (world.isBlank()) {
            throw new MigrationException("Mundo vacio");
        }

        // Both corners are required; blockVector throws when a corner is missing or malformed,
        // which aborts this file.
        int[] p1 = blockVector(root, "pos1");
        int[] p2 = blockVector(root, "pos2");
        CuboidRegion cuboid = new CuboidRegion(world, p1[0], p1[1], p1[2], p2[0], p2[1], p2[2]);
        Mine mine = new Mine(name, world, cuboid);
        mine.setActive(true);
        mine.setPalette(readPalette(root));

        configureReset(root, mine);
        configureSpawn(root, mine);
        configurePermissions(root, mine);
        configureDropsAndRewards(root, mine);
        return mine;
    }

    /**
     * The top level must be a mapping. An empty file loads as null, and that is rejected, as is a
     * list or a scalar. I/O errors are rewrapped so run reports them next to the file name.
     */
    private Map<?, ?> readMap(File file) {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            Object loaded = yaml.load(reader);
            if (!(loaded instanceof Map<?, ?> map)) {
                throw new MigrationException("YAML vacio o invalido");
            }
            return map;
        } catch (IOException exception) {
            throw new MigrationException("No se pudo leer: " + exception.getMessage());
        }
    }

    /**
     * Chances are summed per material across all block sets, in first-seen order. Example: STONE
     * at 0.5 in one set and 20 in another gives 50 + 20 = 70. Blocks with a missing, zero or
     * negative percentage add nothing. If nothing remains, the default palette is used. Sums are
     * not normalized to 100 here.
     */
    private MineBlockPalette readPalette(Map<?, ?> root) {
        Map<Material, Double> chances = new LinkedHashMap<>();
        forEachRealMinesBlock(root, (material, block) -> {
            double chance = realMinesPercentage(number(block, "percentage", 0));
            if (chance <= 0) {
                return;
            }
            chances.merge(material, chance, Double::sum);
        });

        List<MineBlockEntry> entries = new ArrayList<>();
        for (Map.Entry<Material, Double> entry : chances.entrySet()) {
            entries.add(new MineBlockEntry(entry.getKey(), entry.getValue()));
        }
        return entries.isEmpty() ? MineBlockPalette.defaults() : new MineBlockPalette(entries);
    }

    private void configureReset(Map<?, ?> root, Mine mine) {
        Map<?, ?> reset = optionalChild(root, "reset");
        if (reset == null) {
            return;
        }

        Map<?, ?> time = optionalChild(reset, "time");
        // The "active" flag defaults to true when absent. An inactive or non-positive time leaves
        // the mine's interval untouched.
        if (time != null && bool(time, "active", true)) {
            // The value is rounded to whole seconds, so 90.6 gives 91. The first reset is
            // scheduled one interval from the moment of migration.
            long seconds = Math.round(number(time, "value", 0));
            if (seconds > 0) {
                Duration interval = Duration.ofSeconds(seconds);
                mine.setResetInterval(interval);
                mine.setNextReset(Instant.now().plus(interval));
            }
        }

        Map<?, ?> percentage = optionalChild(reset, "percentage");
        if (percentage != null) {
            // When the percentage section exists, its enabled flag is always copied, but the
            // threshold is set only when positive.
            boolean active = bool(percentage, "active", true);
            mine.setPercentageResetEnabled(active);
            if (active) {
                double value = number(percentage, "value", 0);
                if (value > 0) {
                    mine.setPercentageResetThreshold(value);
                }
            }
        }
    }

    private void configureSpawn(Map<?, ?> root, Mine mine) {
        Object teleport = root.get("teleport");
        // An absent or blank teleport leaves the spawn unset. A malformed one throws and fails the
        // whole file.
        if (teleport == null || teleport.toString().isBlank()) {
            return;
        }

        // Accepts a list or delimited string of three to five numbers (x, y, z, then optional yaw
        // and pitch, which default to 0), or an x/y/z map. The spawn always uses the mine's world
        // name.
        double[] values = vector(teleport, "teleport", 3, 5);
        float yaw = values.length >= 4 ? (float) values[3] : 0.0f;
        float pitch = values.length >= 5 ? (float) values[4] : 0.0f;
        mine.setSpawnPoint(new MineSpawnPoint(mine.getWorldName(), values[0], values[1], values[2], yaw, pitch));
    }

    private void configurePermissions(Map<?, ?> root, Mine mine) {
        Map<?, ?> settings = optionalChild(root, "settings");
        if (settings == null) {
            return;
        }

        // Only break-permission is read. When it is missing, the mine permission is not required.
        mine.getPermissionSettings().minePermissionRequired(bool(settings, "break-permission", false));
    }

    /**
     * Walks the block sets a second time, separately from readPalette, so a block with no positive
     * percentage still gets its drop rule and rewards.
     */
    private void configureDropsAndRewards(Map<?, ?> root, Mine mine) {
        forEachRealMinesBlock(root, (material, block) -> {
            if (bool(block, "disabled-vanilla-drop", false)) {
                // Disabling vanilla drops maps to a NONE drop rule for that material.
                mine.getDropSettings().setRule(material, new MineBlockDropRule(MineBlockDropMode.NONE, null, 1));
            }

            Map<?, ?> actions = optionalChild(block, "break-actions");
            if (actions == null) {
                return;
            }

            for (Map.Entry<?, ?> entry : actions.entrySet()) {
                if (!(entry.getValue() instanceof Map<?, ?> action)) {
                    continue;
                }
                // The id comes from the action's key alone, so two blocks that both have an action
                // "1" both produce "realmines-1". Each reward is filtered to the block it was
                // declared under.
                Reward reward = readReward(safeRewardId("realmines-" + entry.getKey()), material, action);
                if (reward != null) {
                    mine.getRewards().add(reward);
                }
            }
        });
    }

    private Reward readReward(String id, Material blockFilter, Map<?, ?> action) {
        // The type is matched without regard to case. An unknown or missing type falls through to
        // null, and the action is dropped.
        String type = string(action, "type", "").toUpperCase(Locale.ROOT);
        // Chance defaults to 100 and is clamped to [0, 100]: 150 gives 100, -5 gives 0.
        double chance = Math.max(0, Math.min(100, number(action, "chance", 100)));
        Object value = action.get("value");
        return switch (type) {
            case "DROP_ITEM", "GIVE_ITEM", "ITEM" -> {
                ItemStack itemStack = readItemStack(value);
                yield itemStack == null
                    ? null
                    : new Reward(id, RewardType.ITEM, chance, blockFilter, List.of(), itemStack, 0.0, 0, "");
            }
            case "GIVE_MONEY", "MONEY" -> {
                double amount = numberValue(value, 0);
                yield amount <= 0
                    ? null
                    : new Reward(id, RewardType.MONEY, chance, blockFilter, List.of(), null, amount, 0, "");
            }
            case "GIVE_EXP", "GIVE_EXPERIENCE", "EXPERIENCE" -> {
                // Rounded and floored at zero: 2.4 gives 2. A result of 0, such as from 0.3 or a
                // negative value, yields no reward.
                int experience = Math.max(0, (int) Math.round(numberValue(value, 0)));
                yield experience <= 0
                    ? null
                    : new Reward(id, RewardType.EXPERIENCE, chance, blockFilter, List.of(), null, 0.0, experience, "");
            }
            case "COMMAND", "RUN_COMMAND", "EXECUTE_COMMAND" -> {
                List<String> commands = strings(value);
                yield commands.isEmpty()
                    ? null
                    : new Reward(id, RewardType.COMMAND, chance, blockFilter, commands, null, 0.0, 0, "");
            }
            default -> null;
        };
    }

    private ItemStack readItemStack(Object value) {
        // The value may be a map or YAML text that parses to one. Keys are read in upper case:
        // MATERIAL, AMOUNT, NAME, LORE and ENCHANTMENTS.
        Map<?, ?> itemMap = mapValue(value);
        if (itemMap.isEmpty()) {
            return null;
        }

        Material material = material(string(itemMap, "MATERIAL", ""));
        // Air and materials that cannot exist as items cannot be given, so the reward is dropped.
        if (material == null || material == Material.AIR || !material.isItem()) {
            return null;
        }

        // Amount defaults to 1 and is clamped to 1..64: 0 gives 1, 100 gives 64.
        int amount = Math.max(1, Math.min(64, (int) Math.round(number(itemMap, "AMOUNT", 1))));
        ItemStack itemStack = new ItemStack(material, amount);
        applyItemMeta(itemStack, itemMap);
        applyEnchantments(itemStack, itemMap.get("ENCHANTMENTS"));
        return itemStack;
    }

    private void applyItemMeta(ItemStack itemStack, Map<?, ?> itemMap) {
        ItemMeta meta = itemStack.getItemMeta();
        if (meta == null) {
            return;
        }

        String name = string(itemMap, "NAME", "");
        if (!name.isBlank()) {
            meta.displayName(LEGACY.deserialize(name));
        }

        List<String> lore = strings(itemMap.get("LORE"));
        if (!lore.isEmpty()) {
            List<Component> components = lore.stream().<Component>map(LEGACY::deserialize).toList();
            meta.lore(components);
        }

        // getItemMeta returns a copy in Bukkit, so the edits take effect only once the meta is set
        // back on the stack.
        itemStack.setItemMeta(meta);
    }

    private void applyEnchantments(ItemStack itemStack, Object value) {
        for (String entry : enchantmentEntries(value)) {
            String token = entry.trim();
            if (token.isBlank()) {
                continue;
            }

            int level = 1;
            String key = token;
            // The split is at the last colon, so "minecraft:sharpness:3" gives key
            // "minecraft:sharpness" and level 3. If the suffix is not a positive integer, the
            // whole token is the key at level 1, which keeps a namespaced key like
            // "minecraft:sharpness" intact.
            int separator = token.lastIndexOf(':');
            if (separator > 0) {
                int parsed = intValue(token.substring(separator + 1), -1);
                if (parsed > 0) {
                    key = token.substring(0, separator);
                    level = parsed;
                }
            }

            Enchantment enchantment = enchantment(key);
            if (enchantment != null) {
                // The unsafe variant allows levels above the usual maximum and enchantments that
                // do not fit the item type.
                itemStack.addUnsafeEnchantment(enchantment, level);
            }
        }
    }

    /**
     * A list maps each element to a string, and a map becomes "key:value" entries. Plain text is
     * split on commas or semicolons: "sharpness:5,unbreaking:3" gives two entries.
     */
    private List<String> enchantmentEntries(Object value) {
        if (value instanceof List<?> list) {
            return list.stream().map(Object::toString).toList();
        }
        if (value instanceof Map<?, ?> map) {
            List<String> entries = new ArrayList<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                entries.add(entry.getKey() + ":" + entry.getValue());
            }
            return entries;
        }
        if (value == null || value.toString().isBlank()) {
            return List.of();
        }
        return List.of(value.toString().split("[,;]"));
    }

    private Enchantment enchantment(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }

        // Lower-cased, with spaces turned into underscores, and put in the minecraft namespace
        // when no colon is present: "Fire Aspect" gives minecraft:fire_aspect. Malformed keys
        // return null instead of throwing.
        String normalized = value.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
        NamespacedKey key;
        try {
            key = normalized.contains(":") ? NamespacedKey.fromString(normalized) : NamespacedKey.minecraft(normalized);
        } catch (IllegalArgumentException exception) {
            return null;
        }
        return key == null ? null : Registry.ENCHANTMENT.get(key);
    }

    /**
     * Visits every block set's "blocks" map. Block keys are resolved to materials, and unknown
     * names, air and non-map values are skipped silently. Shared by readPalette and
     * configureDropsAndRewards.
     */
    private void forEachRealMinesBlock(Map<?, ?> root, BlockConsumer consumer) {
        Map<?, ?> blockSets = optionalChild(root, "block-sets");
        if (blockSets == null) {
            return;
        }

        for (Object blockSetObject : blockSets.values()) {
            if (!(blockSetObject instanceof Map<?, ?> blockSet)) {
                continue;
            }
            Map<?, ?> blocks = optionalChild(blockSet, "blocks");
            if (blocks == null) {
                continue;
            }
            for (Map.Entry<?, ?> entry : blocks.entrySet()) {
                Material material = material(entry.getKey() == null ? "" : entry.getKey().toString());
                if (material == null || material == Material.AIR) {
                    continue;
                }
                if (entry.getValue() instanceof Map<?, ?> block) {
                    consumer.accept(material, block);
                }
            }
        }
    }

    /**
     * Unparsable or non-map text gives an empty map, which readItemStack treats as "no item"
     * rather than as a failure.
     */
    private Map<?, ?> mapValue(Object value) {
        if (value instanceof Map<?, ?> map) {
            return map;
        }
        if (value == null || value.toString().isBlank()) {
            return Map.of();
        }
        try {
            Object loaded = yaml.load(value.toString());
            return loaded instanceof Map<?, ?> map ? map : Map.of();
        } catch (RuntimeException exception) {
            return Map.of();
        }
    }

    private int[] blockVector(Map<?, ?> map, String key) {
        double[] values = vector(map.get(key), key, 3, 3);
        // Flooring, not truncation, keeps negative coordinates on the right block: -0.5 gives -1,
        // not 0.
        return new int[] {(int) Math.floor(values[0]), (int) Math.floor(values[1]), (int) Math.floor(values[2])};
    }

    private double[] vector(Object raw, String key, int minimumParts, int maximumParts) {
        // List and string forms are checked against the allowed number of parts. Parts that are
        // not numbers become 0 rather than failing. Example: "10;64;-3" gives [10, 64, -3], while
        // "10;64" throws.
        if (raw instanceof List<?> list) {
            if (list.size() < minimumParts || list.size() > maximumParts) {
                throw new MigrationException("Coordenada invalida en " + key);
            }
            double[] values = new double[list.size()];
            for (int index = 0; index < list.size(); index++) {
                values[index] = numberValue(list.get(index), 0);
            }
            return values;
        }
        if (raw instanceof Map<?, ?> map) {
            // The map form always yields exactly three values, with missing axes as 0, so it skips
            // the part-count check and never carries yaw or pitch.
            return new double[] {
                number(map, "x", 0),
                number(map, "y", 0),
                number(map, "z", 0)
            };
        }
        if (raw == null || raw.toString().isBlank()) {
            throw new MigrationException("Falta la coordenada " + key);
        }

        String[] parts = raw.toString().trim().split("[;,]");
        if (parts.length < minimumParts || parts.length > maximumParts) {
            throw new MigrationException("Coordenada invalida en " + key + ": " + raw);
        }
        double[] values = new double[parts.length];
        for (int index = 0; index < parts.length; index++) {
            values[index] = numberValue(parts[index], 0);
        }
        return values;
    }

    // Values in (0, 1] are treated as fractions and scaled to percent.
    private double realMinesPercentage(double value) {
        // Examples: 0.25 gives 25, and 1 gives 100, but 1.5 stays 1.5.
        return value > 0 && value <= 1 ? value * 100.0 : value;
    }

    private Material material(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        Material material = Material.matchMaterial(value);
        if (material != null) {
            return material;
        }
        // The fallback drops any namespace prefix and upper-cases the rest before matching again.
        int namespaceIndex = value.indexOf(':');
        String normalized = namespaceIndex >= 0 ? value.substring(namespaceIndex + 1) : value;
        return Material.matchMaterial(normalized.toUpperCase(Locale.ROOT));
    }

    String normalizeName(String value) {
        // Runs of whitespace become one underscore, and any other character outside letters,
        // digits, underscore and hyphen becomes an underscore. The result is cut to 32 characters.
        // Example: "Gold Mine!" gives "Gold_Mine_". A null or blank result throws.
        String normalized = value == null
            ? ""
            : value.trim().replaceAll("\\s+", "_").replaceAll("[^a-zA-Z0-9_\\-]", "_");
        if (normalized.isBlank()) {
            throw new MigrationException("Nombre de mina vacio");
        }
        return normalized.length() <= 32 ? normalized : normalized.substring(0, 32);
    }

    private Map<?, ?> optionalChild(Map<?, ?> map, String key) {
        Object value = map.get(key);
        return value instanceof Map<?, ?> child ? child : null;
    }

    private List<String> strings(Object value) {
        // A list yields its non-blank elements as strings, and multi-line text yields its
        // non-blank lines. Any other non-blank value becomes a single entry.
        if (value instanceof List<?> list) {
            return list.stream().map(Object::toString).filter(line -> !line.isBlank()).toList();
        }
        if (value == null || value.toString().isBlank()) {
            return List.of();
        }
        String text = value.toString();
        if (text.contains("\n")) {
            return text.lines().filter(line -> !line.isBlank()).toList();
        }
        return List.of(text);
    }

    private String string(Map<?, ?> map, String key, String fallback) {
        Object value = map.get(key);
        return value == null ? fallback : value.toString();
    }

    private boolean bool(Map<?, ?> map, String key, boolean fallback) {
        Object value = map.get(key);
        if (value instanceof Boolean bool) {
            return bool;
        }
        // Values that are not Boolean go through Boolean.parseBoolean, so only "true", in any
        // case, is true. The string "yes" gives false.
        return value == null ? fallback : Boolean.parseBoolean(value.toString());
    }

    private double number(Map<?, ?> map, String key, double fallback) {
        Object value = map.get(key);
        return numberValue(value, fallback);
    }

    /**
     * Numbers convert directly and strings are parsed. Anything unparsable gives the fallback:
     * "12.5" gives 12.5, and "abc" gives the fallback.
     */
    private double numberValue(Object value, double fallback) {
        if (value instanceof Number number) {
            return number.doubleValue();
        }
        if (value == null) {
            return fallback;
        }
        try {
            return Double.parseDouble(value.toString());
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    private int intValue(String value, int fallback) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    private String safeRewardId(String value) {
        // Lower-cases the text and turns every character outside a-z, 0-9, underscore and hyphen
        // into a hyphen: "realmines-Break 1" gives "realmines-break-1".
        String normalized = value == null ? "" : value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_\\-]", "-");
        return normalized.isBlank() ? "realmines-reward" : normalized;
    }

    private String key(String name) {
        // Case-insensitive key used for duplicate detection in run.
        return name == null ? "" : name.toLowerCase(Locale.ROOT);
    }

    private interface BlockConsumer {
        void accept(Material material, Map<?, ?> block);
    }

    /**
     * Its counters are written directly by run. details keeps at most DETAIL_LIMIT messages, while
     * failures keeps counting past that cap.
     */
    public static final class MigrationReport {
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

        /**
         * Messages beyond the cap are dropped, but the counters still reflect them.
         */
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
            // Returns an unmodifiable copy, so callers cannot alter the report's own list.
            return List.copyOf(details);
        }
    }

    /**
     * Marks expected, per-file data problems. Its message is reported without the exception class
     * name.
     */
    static final class MigrationException extends RuntimeException {
        MigrationException(String message) {
            super(message);
        }
    }
}
