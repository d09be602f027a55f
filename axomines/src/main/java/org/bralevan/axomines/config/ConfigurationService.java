/*
 * Copies the bundled config, language and menu files into the plugin data folder when they are
 * absent, creates the mines, rewards and data folders, then loads config.yml and serves typed
 * settings from it. Every getter reads the loaded FileConfiguration on each call, so results
 * follow the last reload(). Each getter has a built-in default for a missing key, and many numeric
 * settings are raised to a floor with Math.max. reload() must run before any getter or setter,
 * because the config field stays null until then. The two setters change the loaded config and
 * write it back to config.yml at once.
 */
package org.bralevan.axomines.config;

import java.io.File;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class ConfigurationService {
    private final JavaPlugin plugin;
    /**
     * Holds the same object that plugin.getConfig() returns after reload(), so set() calls here
     * change what saveConfig() writes.
     */
    private FileConfiguration config;

    public ConfigurationService(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Files are copied first and the config is read last, so on a first start the config.yml just
     * written by saveDefaultConfig() is the one that gets loaded.
     */
    public void reload() {
        plugin.saveDefaultConfig();
        ensureResource("lang/es_ES.yml");
        ensureResource("lang/en_US.yml");
        ensureResource("lang/ru_RU.yml");
        ensureResource("menus/main.yml");
        ensureResource("menus/editor.yml");
        ensureResource("menus/mines.yml");
        ensureResource("menus/block-editor.yml");
        ensureResource("menus/rewards.yml");
        ensureResource("menus/confirmations.yml");
        ensureResource("menus/settings.yml");
        ensureDirectory("mines");
        ensureDirectory("rewards");
        ensureDirectory("data");
        // Re-reads config.yml from disk, so in-memory changes that were never saved are dropped.
        plugin.reloadConfig();
        this.config = plugin.getConfig();
    }

    /**
     * Copies a bundled resource only when no file exists at that path, so files already there,
     * including edited ones, are never replaced.
     */
    private void ensureResource(String resource) {
        File file = new File(plugin.getDataFolder(), resource);
        if (!file.exists()) {
            plugin.saveResource(resource, false);
        }
    }

    /**
     * A folder that cannot be created only logs a warning, and reload() carries on; mkdirs() also
     * creates any missing parent folders.
     */
    private void ensureDirectory(String path) {
        File directory = new File(plugin.getDataFolder(), path);
        if (!directory.exists() && !directory.mkdirs()) {
            plugin.getLogger().warning("Could not create directory " + directory.getAbsolutePath());
        }
    }

    /**
     * Null until the first reload().
     */
    public FileConfiguration config() {
        return config;
    }

    public String defaultLanguage() {
        return config.getString("language.default", "es_ES");
    }

    public String fallbackLanguage() {
        return config.getString("language.fallback", "en_US");
    }

    public boolean autoDetectClientLanguage() {
        return config.getBoolean("language.auto-detect-client", true);
    }

    /**
     * Writes config.yml straight away; the value is stored as given, with no check that a matching
     * language file exists.
     */
    public void setDefaultLanguage(String language) {
        config.set("language.default", language);
        plugin.saveConfig();
    }

    public void setAutoDetectClientLanguage(boolean enabled) {
        config.set("language.auto-detect-client", enabled);
        plugin.saveConfig();
    }

    /**
     * Reads the nested key first, then the flat key selection.wand-material only if the nested one
     * is missing, then NETHERITE_AXE. The name is upper-cased with the root locale, so case in the
     * file does not matter. A name that matchMaterial does not know, such as a misspelled one,
     * also falls back to NETHERITE_AXE.
     */
    public Material selectionWandMaterial() {
        String configured = config.getString("selection.wand.material", config.getString("selection.wand-material", "NETHERITE_AXE"));
        Material material = Material.matchMaterial(configured.toUpperCase(Locale.ROOT));
        return material == null ? Material.NETHERITE_AXE : material;
    }

    public String selectionWandName() {
        return config.getString("selection.wand.name", "<#00ffaa><bold>AxoMines Selection Tool</bold>");
    }

    /**
     * A missing or empty lore list gives the two built-in lines, so an empty lore cannot be
     * configured.
     */
    public List<String> selectionWandLore() {
        List<String> lore = config.getStringList("selection.wand.lore");
        return lore.isEmpty() ? List.of("<gray>Left Click: Position 1", "<gray>Right Click: Position 2") : lore;
    }

    public int selectionWandCustomModelData() {
        return config.getInt("selection.wand.custom-model-data", 10001);
    }

    public boolean selectionWandGlow() {
        return config.getBoolean("selection.wand.glow", true);
    }

    public boolean selectionWandHideAttributes() {
        return config.getBoolean("selection.wand.hide-attributes", true);
    }

    /**
     * The floor is 1, so 0 or a negative value becomes 1.
     */
    public int mineNameMinLength() {
        return Math.max(1, config.getInt("selection.naming.min-length", 3));
    }

    /**
     * Never below the minimum: with min-length 3 and max-length 2 the result is 3. With min-length
     * 0 and no max-length, the minimum becomes 1 and the maximum stays 32.
     */
    public int mineNameMaxLength() {
        return Math.max(mineNameMinLength(), config.getInt("selection.naming.max-length", 32));
    }

    public String mineNameRegex() {
        return config.getString("selection.naming.regex", "^[a-zA-Z0-9_-]+$");
    }

    public boolean selectionActionbarEnabled() {
        return config.getBoolean("selection.actionbar-enabled", true);
    }

    public boolean selectionTitlesEnabled() {
        return config.getBoolean("selection.titles-enabled", false);
    }

    public boolean selectionParticlesEnabled() {
        return config.getBoolean("selection.particles-enabled", true);
    }

    public boolean selectionBorderEnabled() {
        return config.getBoolean("selection.border-visualization-enabled", true);
    }

    /**
     * A step of 0 or less becomes 1, so the step can never be zero.
     */
    public int selectionBorderParticleStep() {
        return Math.max(1, config.getInt("selection.border-particle-step", 3));
    }

    public int selectionExpireMinutes() {
        return Math.max(1, config.getInt("selection.expire-minutes", 15));
    }

    public int resetTickIntervalSeconds() {
        return Math.max(1, config.getInt("reset.tick-interval-seconds", 1));
    }

    /**
     * The floor is 128: a configured 50 gives 128, and a missing key gives 4096.
     */
    public int resetBatchSize() {
        return Math.max(128, config.getInt("reset.batch-size", 4096));
    }

    public boolean skipUnloadedChunks() {
        return config.getBoolean("reset.skip-unloaded-chunks", true);
    }

    /**
     * No default here: a missing key gives an empty list, and the entries come back in file order
     * without filtering or sorting.
     */
    public List<Integer> resetCountdownSeconds() {
        return config.getIntegerList("reset.countdown-seconds");
    }

    public boolean resetPercentageTriggerEnabled() {
        return config.getBoolean("reset.percentage-trigger-enabled", true);
    }

    /**
     * Not clamped, so values outside 0 to 100 come through unchanged.
     */
    public double defaultPercentageTrigger() {
        return config.getDouble("reset.default-percentage-trigger", 85.0D);
    }

    public boolean resetBroadcastEnabled() {
        return config.getBoolean("reset.broadcast-enabled", true);
    }

    public boolean resetActionbarEnabled() {
        return config.getBoolean("reset.actionbar-enabled", true);
    }

    public boolean resetSoundEnabled() {
        return config.getBoolean("reset.sound-enabled", true);
    }

    public boolean resetParticlesEnabled() {
        return config.getBoolean("reset.particles-enabled", false);
    }

    public boolean resetMessagesEnabled() {
        return config.getBoolean("reset.messages-enabled", true);
    }

    public boolean resetConsoleLoggingEnabled() {
        return config.getBoolean("reset.console-logging-enabled", true);
    }

    public boolean placeholderApiEnabled() {
        return config.getBoolean("placeholders.placeholderapi-enabled", true);
    }

    /**
     * Negative values become 0, which PlaceholderApiBridge treats as no caching.
     */
    public long externalPlaceholderCacheMillis() {
        return Math.max(0L, config.getLong("placeholders.external-cache-millis", 1000L));
    }

    public long heavyPlaceholderCacheMillis() {
        return Math.max(0L, config.getLong("placeholders.heavy-cache-millis", 5000L));
    }

    public boolean rewardsEnabled() {
        return config.getBoolean("rewards.enabled", true);
    }

    public boolean rewardMessageEnabled() {
        return config.getBoolean("rewards.message-enabled", false);
    }

    public boolean rewardActionbarEnabled() {
        return config.getBoolean("rewards.actionbar-enabled", false);
    }

    public boolean rewardTitleEnabled() {
        return config.getBoolean("rewards.title-enabled", false);
    }

    public boolean rewardSoundEnabled() {
        return config.getBoolean("rewards.sound-enabled", true);
    }

    public boolean rewardParticlesEnabled() {
        return config.getBoolean("rewards.particles-enabled", true);
    }

    public boolean vaultEnabled() {
        return config.getBoolean("hooks.vault-enabled", true);
    }

    public boolean luckPermsEnabled() {
        return config.getBoolean("hooks.luckperms-enabled", true);
    }

    /**
     * At least 30 seconds: a configured 10 gives 30.
     */
    public long storageAutoSaveSeconds() {
        return Math.max(30L, config.getLong("storage.auto-save-seconds", 120L));
    }

    /**
     * Zero or negative limits become 1.
     */
    public long maxRegionVolume() {
        return Math.max(1L, config.getLong("limits.max-region-volume", 5_000_000L));
    }

    public boolean autoRecalculateBlockChances() {
        return config.getBoolean("block-settings.auto-recalculate-chances", true);
    }

    public long guiUpdateTicks() {
        return Math.max(1L, config.getLong("gui.update-ticks", 20L));
    }

    public boolean guiSoundEnabled() {
        return config.getBoolean("gui.sound-enabled", true);
    }

    public String guiClickSound() {
        return config.getString("gui.click-sound", "UI_BUTTON_CLICK");
    }

    public List<String> mineListCommandAliases() {
        List<String> aliases = config.getStringList("commands.mine-list-aliases");
        // Like the wand lore, a missing or empty list gives the built-in aliases.
        return aliases.isEmpty() ? List.of("mines", "minas") : aliases;
    }
}
