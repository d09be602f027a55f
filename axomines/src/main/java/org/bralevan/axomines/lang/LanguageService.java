/*
 * Loads per-locale message files and turns message keys into chat output for players and plain
 * text for other senders. reload fills the locale map from the lang directory in the plugin data
 * folder. It merges bundled resource keys into each file and writes the file back, then adds
 * bundled copies of the default and fallback languages when no file supplied them. A lookup tries
 * the player's language, then the fallback entry in the map, then the bundled fallback resource,
 * and finally returns the key itself. Rendering replaces %prefix%, then the caller's %key% values,
 * then runs the placeholder service before MiniMessage parsing or tag stripping; reload must run
 * first, since the map starts empty.
 */
package org.bralevan.axomines.lang;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bralevan.axomines.config.ConfigurationService;
import org.bralevan.axomines.mines.Mine;
import org.bralevan.axomines.placeholders.PlaceholderService;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class LanguageService {
    private final JavaPlugin plugin;
    private final ConfigurationService configurationService;
    private final PlaceholderService placeholderService;
    private final MiniMessage miniMessage = MiniMessage.miniMessage();
    /**
     * Keyed by file name without ".yml", e.g. "en_US.yml" is stored as "en_US"; rebuilt from
     * scratch by reload.
     */
    private final Map<String, YamlConfiguration> languages = new HashMap<>();

    public LanguageService(JavaPlugin plugin, ConfigurationService configurationService, PlaceholderService placeholderService) {
        this.plugin = plugin;
        this.configurationService = configurationService;
        this.placeholderService = placeholderService;
    }

    public void reload() {
        // Clearing first drops languages whose files were deleted since the previous reload.
        languages.clear();
        File dir = new File(plugin.getDataFolder(), "lang");
        File[] files = dir.listFiles((ignored, name) -> name.endsWith(".yml"));
        // listFiles returns null when the folder is missing or unreadable. Then no external file
        // is loaded, and only the bundled defaults below are added.
        if (files == null) files = new File[0];

        for (File file : files) {
            // The key must match what locale() produces, e.g. "de_DE.yml" becomes "de_DE".
            String locale = file.getName().replace(".yml", "");
            YamlConfiguration external = YamlConfiguration.loadConfiguration(file);
            // The bundled resource with the same name supplies defaults; with copyDefaults on,
            // save writes keys the file lacks, while keys already in the file keep their values.
            loadBundled(locale).ifPresent(external::addDefaults);
            external.options().copyDefaults(true);
            // A failed save is only logged; the merged configuration is still kept in memory, so
            // the missing keys resolve anyway.
            try {
                external.save(file);
            } catch (IOException exception) {
                plugin.getLogger().warning("Could not merge missing language keys into " + file.getName() + ": " + exception.getMessage());
            }
            languages.put(locale, external);
        }

        // putIfAbsent lets an external file of the same locale take precedence over the bundled
        // copy.
        loadBundled(configurationService.defaultLanguage()).ifPresent(defaults -> languages.putIfAbsent(configurationService.defaultLanguage(), defaults));
        loadBundled(configurationService.fallbackLanguage()).ifPresent(defaults -> languages.putIfAbsent(configurationService.fallbackLanguage(), defaults));
    }

    public List<String> availableLanguages() {
        // Includes languages that came only from bundled resources.
        return languages.keySet().stream().sorted(String.CASE_INSENSITIVE_ORDER).toList();
    }

    public void send(CommandSender sender, String path) {
        // With no mine and an empty map, only %prefix% and the placeholder service change the
        // text.
        send(sender, path, null, Map.of());
    }

    public void send(CommandSender sender, String path, Mine mine, Map<String, String> placeholders) {
        // Players get a MiniMessage component in their own language; other senders get
        // tag-stripped text in the default language, because a null player is passed.
        if (sender instanceof Player player) {
            player.sendMessage(component(player, mine, path, placeholders));
            return;
        }
        sender.sendMessage(plain(null, mine, path, placeholders));
    }

    public void sendList(CommandSender sender, String path) {
        // The non-player branch repeats plain's steps on each line, without caller values or a
        // mine.
        for (String line : rawList(sender instanceof Player player ? player : null, path)) {
            if (sender instanceof Player player) player.sendMessage(render(player, null, line, Map.of()));
            else sender.sendMessage(stripMini(placeholderService.apply(null, null, line.replace("%prefix%", raw(null, "prefix")), Map.of())));
        }
    }

    public Component component(Player player, Mine mine, String path, Map<String, String> placeholders) {
        return render(player, mine, raw(player, path), placeholders);
    }

    public Component render(Player player, Mine mine, String raw, Map<String, String> placeholders) {
        // The prefix is resolved in the same player's language and inserted before caller values,
        // so %key% tokens inside the prefix are also replaced.
        String withPrefix = raw.replace("%prefix%", raw(player, "prefix"));
        // Caller values are substituted first, then the placeholder service receives the result
        // together with the same map.
        String parsed = placeholderService.apply(player, mine, replaceValues(withPrefix, placeholders), placeholders);
        return miniMessage.deserialize(parsed);
    }

    public String plain(Player player, Mine mine, String path, Map<String, String> placeholders) {
        String raw = raw(player, path).replace("%prefix%", raw(player, "prefix"));
        String parsed = placeholderService.apply(player, mine, replaceValues(raw, placeholders), placeholders);
        return stripMini(parsed);
    }

    /**
     * Example: if a player's language lacks a key, the fallback language's entry in the map is
     * tried, then the bundled fallback resource, and if none has it the path string itself is
     * returned, so a missing key shows as its own text.
     */
    public String raw(Player player, String path) {
        YamlConfiguration language = languageFor(player);
        String value = language.getString(path);
        if (value != null) return value;
        YamlConfiguration fallback = languages.get(configurationService.fallbackLanguage());
        if (fallback != null) {
            String fallbackValue = fallback.getString(path);
            if (fallbackValue != null) return fallbackValue;
        }
        // getString(path, path) yields the path when the bundled file lacks the key; orElse(path)
        // covers a missing resource.
        return loadBundled(configurationService.fallbackLanguage()).map(defaults -> defaults.getString(path, path)).orElse(path);
    }

    /**
     * An empty list counts as missing at every level; the last resort is a one-element list
     * holding the path.
     */
    public List<String> rawList(Player player, String path) {
        YamlConfiguration language = languageFor(player);
        List<String> values = language.getStringList(path);
        if (!values.isEmpty()) return values;
        YamlConfiguration fallback = languages.get(configurationService.fallbackLanguage());
        if (fallback != null && !fallback.getStringList(path).isEmpty()) return fallback.getStringList(path);
        return loadBundled(configurationService.fallbackLanguage()).map(defaults -> defaults.getStringList(path)).filter(defaultValues -> !defaultValues.isEmpty()).orElse(List.of(path));
    }

    public String locale(Player player) {
        // With auto-detect off or no player, the default language is used; otherwise
        // locale.toString gives tags like "en_US", which must equal a loaded key exactly,
        // including case, or the default is used.
        if (player == null || !configurationService.autoDetectClientLanguage()) return configurationService.defaultLanguage();
        Locale locale = player.locale();
        String tag = locale.toString();
        return languages.containsKey(tag) ? tag : configurationService.defaultLanguage();
    }

    /**
     * Tries the detected locale, then the default, then the fallback, then an empty configuration
     * whose getString returns null, so raw moves on to its own fallbacks.
     */
    private YamlConfiguration languageFor(Player player) {
        YamlConfiguration selected = languages.get(locale(player));
        if (selected != null) return selected;
        selected = languages.get(configurationService.defaultLanguage());
        if (selected != null) return selected;
        return languages.getOrDefault(configurationService.fallbackLanguage(), new YamlConfiguration());
    }

    /**
     * Each key is wrapped in percent signs, e.g. {"mine": "A"} turns "%mine% reset" into "A
     * reset".
     */
    private String replaceValues(String raw, Map<String, String> placeholders) {
        String output = raw;
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            output = output.replace("%" + entry.getKey() + "%", entry.getValue());
        }
        return output;
    }

    private String stripMini(String input) {
        // Removes everything from a "<" to the next ">", e.g. "<red>Hi</red>" becomes "Hi".
        return input.replaceAll("<[^>]+>", "");
    }

    /**
     * Reads the jar resource lang/<locale>.yml as UTF-8; a missing resource gives empty without
     * logging, while a read or parse exception is logged and also gives empty. Each fallback
     * lookup reads the resource again.
     */
    private Optional<YamlConfiguration> loadBundled(String locale) {
        String resource = "lang/" + locale + ".yml";
        try (InputStream input = plugin.getResource(resource)) {
            if (input == null) return Optional.empty();
            try (InputStreamReader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
                return Optional.of(YamlConfiguration.loadConfiguration(reader));
            }
        } catch (Exception exception) {
            plugin.getLogger().warning("Could not load bundled language " + resource + ": " + exception.getMessage());
            return Optional.empty();
        }
    }
}
