// Stand-in for the Paper server API (org.bukkit.plugin.Plugin): only what AxoMines and the stand-in server use.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import io.papermc.paper.plugin.configuration.PluginMeta;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

public interface Plugin {
    String getName();
    PluginMeta getPluginMeta();
    File getDataFolder();
    Server getServer();
    Logger getLogger();
    boolean isEnabled();
    void onEnable();
    void onDisable();
    FileConfiguration getConfig();
    void reloadConfig();
    void saveConfig();
    void saveDefaultConfig();
    void saveResource(String resourcePath, boolean replace);
    /** The named file inside the plugin's jar, or null when it has none. */
    InputStream getResource(String filename);
}
