// Stand-in for the Paper server API (org.bukkit.configuration.MemoryConfiguration): only what AxoMines calls.
package org.bukkit.configuration;

/**
 * A root section with optional defaults and options.
 */
public class MemoryConfiguration extends MemorySection {
    private final ConfigurationOptions options = new ConfigurationOptions();
    private MemoryConfiguration defaults;

    public MemoryConfiguration() {
        super();
    }

    public void addDefault(String path, Object value) {
        if (defaults == null) {
            defaults = new MemoryConfiguration();
        }
        defaults.set(path, value);
    }

    /**
     * Adds every value (not the sections themselves) of the given configuration as a default.
     */
    public void addDefaults(MemoryConfiguration values) {
        for (String key : values.getKeys(true)) {
            if (!values.isConfigurationSection(key)) {
                addDefault(key, values.get(key));
            }
        }
    }

    public void setDefaults(MemoryConfiguration defaults) {
        this.defaults = defaults;
    }

    public MemoryConfiguration getDefaults() {
        return defaults;
    }

    public ConfigurationOptions options() {
        return options;
    }
}
