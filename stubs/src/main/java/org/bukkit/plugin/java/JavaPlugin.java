// Stand-in for the Paper server API (org.bukkit.plugin.java.JavaPlugin): only what AxoMines and the stand-in server use.
package org.bukkit.plugin.java;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.plugin.configuration.PluginMeta;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Base of a plugin's main class. The server's loader calls prepare(...) right before it
 * constructs the main class, and the no-argument constructor takes what was prepared.
 */
public abstract class JavaPlugin implements Plugin {
    private static final ThreadLocal<Init> NEXT = new ThreadLocal<>();
    private final Server server;
    private final PluginMeta meta;
    private final File dataFolder;
    private final File source;
    private final Logger logger;
    private final File configFile;
    private FileConfiguration config;
    private boolean enabled;

    private record Init(Server server, PluginMeta meta, File dataFolder, File source, Logger logger) {}

    protected JavaPlugin() {
        Init init = NEXT.get();
        NEXT.remove();
        this.server = init.server();
        this.meta = init.meta();
        this.dataFolder = init.dataFolder();
        this.source = init.source();
        this.logger = init.logger();
        this.configFile = new File(dataFolder, "config.yml");
    }

    /**
     * Stand-in hook for the server's loader: what the next JavaPlugin constructed on this thread
     * gets. source is the plugin's jar or classes directory, or null for a plugin without files.
     */
    public static void prepare(Server server, PluginMeta meta, File dataFolder, File source, Logger logger) {
        NEXT.set(new Init(server, meta, dataFolder, source, logger));
    }

    @Override public String getName() { return meta.getName(); }
    @Override public PluginMeta getPluginMeta() { return meta; }
    @Override public File getDataFolder() { return dataFolder; }
    @Override public Server getServer() { return server; }
    @Override public Logger getLogger() { return logger; }
    @Override public final boolean isEnabled() { return enabled; }
    @Override public void onEnable() { }
    @Override public void onDisable() { }

    /** Stand-in: called by PluginManager.enablePlugin/disablePlugin; the flag changes before onEnable/onDisable runs. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) {
            return;
        }
        this.enabled = enabled;
        if (enabled) {
            onEnable();
        } else {
            onDisable();
        }
    }

    /** Loaded on first use: config.yml of the data folder, with the jar's config.yml as defaults. */
    @Override
    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    @Override
    public void reloadConfig() {
        YamlConfiguration loaded = YamlConfiguration.loadConfiguration(configFile);
        try (InputStream defaults = getResource("config.yml")) {
            if (defaults != null) {
                loaded.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defaults, StandardCharsets.UTF_8)));
            }
        } catch (IOException exception) {
            logger.log(Level.SEVERE, "Could not read the default config.yml", exception);
        }
        config = loaded;
    }

    @Override
    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException exception) {
            logger.log(Level.SEVERE, "Could not save config to " + configFile, exception);
        }
    }

    @Override
    public void saveDefaultConfig() {
        if (!configFile.exists()) {
            saveResource("config.yml", false);
        }
    }

    /** Copies a jar entry into the data folder; an existing file is kept (with a warning) unless replace. */
    @Override
    public void saveResource(String resourcePath, boolean replace) {
        String path = resourcePath.replace('\\', '/');
        File outFile = new File(dataFolder, path);
        try (InputStream in = getResource(path)) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found in " + source);
            }
            if (outFile.exists() && !replace) {
                logger.warning("Could not save " + outFile.getName() + " to " + outFile + " because " + outFile.getName() + " already exists.");
                return;
            }
            outFile.getParentFile().mkdirs();
            try (OutputStream out = Files.newOutputStream(outFile.toPath())) {
                in.transferTo(out);
            }
        } catch (IOException exception) {
            logger.log(Level.SEVERE, "Could not save " + outFile.getName() + " to " + outFile, exception);
        }
    }

    @Override
    public InputStream getResource(String filename) {
        return resource(source, filename);
    }

    /**
     * Stand-in hook, also used by the server's loader for plugin.yml: the named file of a jar or
     * classes directory, or null when it has none.
     */
    public static InputStream resource(File source, String filename) {
        if (source == null || filename == null) {
            return null;
        }
        try {
            if (source.isDirectory()) {
                File file = new File(source, filename);
                return file.isFile() ? new ByteArrayInputStream(Files.readAllBytes(file.toPath())) : null;
            }
            try (JarFile jar = new JarFile(source)) {
                ZipEntry entry = jar.getEntry(filename);
                if (entry == null || entry.isDirectory()) {
                    return null;
                }
                try (InputStream in = jar.getInputStream(entry)) {
                    return new ByteArrayInputStream(in.readAllBytes());
                }
            }
        } catch (IOException exception) {
            return null;
        }
    }

    /** Paper's way to add a command; the label, its aliases and plugin:label all run it. */
    public void registerCommand(String label, String description, Collection<String> aliases, BasicCommand command) {
        server.registerCommand(this, label, description, aliases, command);
    }

    @Override
    public String toString() { return meta.getDisplayName(); }
}
