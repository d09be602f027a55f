/*
 * Only makes sure the plugin data folder exists at startup; a failed mkdirs() is ignored.
 */
package org.bralevan.axomines.database;

import org.bukkit.plugin.java.JavaPlugin;

public final class MigrationService {
    private final JavaPlugin plugin;

    public MigrationService(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void runStartupMigrations() {
        plugin.getDataFolder().mkdirs();
    }
}
