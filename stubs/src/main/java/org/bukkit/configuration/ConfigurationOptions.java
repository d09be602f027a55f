// Stand-in for the Paper server API (org.bukkit.configuration.ConfigurationOptions): only what AxoMines calls.
package org.bukkit.configuration;

/**
 * Options of a configuration. With copyDefaults, keys present only in the defaults count as set and
 * are listed and saved with the configuration's own keys.
 */
public final class ConfigurationOptions {
    private boolean copyDefaults;

    public boolean copyDefaults() {
        return copyDefaults;
    }

    public ConfigurationOptions copyDefaults(boolean value) {
        this.copyDefaults = value;
        return this;
    }
}
