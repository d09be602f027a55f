// Stand-in for the Paper server API (org.bukkit.configuration.ConfigurationSection): only what AxoMines calls.
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A map of keys to values where '.' in a path walks into nested sections. Getters without a
 * default fall back to the root's defaults at the same path.
 */
public interface ConfigurationSection {

    /**
     * Keys in insertion (file) order; deep keys are full dotted paths.
     */
    Set<String> getKeys(boolean deep);

    Object get(String path);

    /**
     * Null removes the value; a map or a section becomes a nested section.
     */
    void set(String path, Object value);

    String getString(String path);

    String getString(String path, String def);

    boolean isString(String path);

    int getInt(String path);

    int getInt(String path, int def);

    boolean isInt(String path);

    long getLong(String path);

    long getLong(String path, long def);

    double getDouble(String path);

    double getDouble(String path, double def);

    boolean getBoolean(String path, boolean def);

    List<String> getStringList(String path);

    List<Integer> getIntegerList(String path);

    List<Map<?, ?>> getMapList(String path);

    ConfigurationSection getConfigurationSection(String path);

    boolean isConfigurationSection(String path);
}
