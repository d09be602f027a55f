// Stand-in for the Paper server API (org.bukkit.configuration.MemorySection): only what AxoMines calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A section kept in memory. Values sit in a LinkedHashMap, so keys keep the order they were set or
 * read in; nested sections are MemorySection values.
 */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection parent;
    private final String path;

    /**
     * The root section; only MemoryConfiguration is a root.
     */
    protected MemorySection() {
        this.parent = null;
        this.path = "";
    }

    protected MemorySection(MemorySection parent, String name) {
        this.parent = parent;
        this.path = parent.fullPath(name);
    }

    private MemoryConfiguration root() {
        MemorySection section = this;
        while (section.parent != null) {
            section = section.parent;
        }
        return (MemoryConfiguration) section;
    }

    private String fullPath(String relative) {
        return path.isEmpty() ? relative : path + "." + relative;
    }

    /**
     * The root's default value at this section's path plus the given one, or null.
     */
    protected Object getDefault(String relative) {
        MemoryConfiguration defaults = root().getDefaults();
        return defaults == null ? null : defaults.get(fullPath(relative), null);
    }

    /**
     * The section at the given relative path, created on the way when asked; null when missing
     * (or when a non-section value is in the way and nothing is created).
     */
    private MemorySection sectionAt(String relative, boolean create) {
        MemorySection section = this;
        // The path separator is always '.' here, whereas Bukkit reads it from the root
        // configuration's options.
        for (String name : relative.split("\\.", -1)) {
            Object child = section.map.get(name);
            if (child instanceof MemorySection next) {
                section = next;
            } else if (create) {
                MemorySection next = new MemorySection(section, name);
                section.map.put(name, next);
                section = next;
            } else {
                return null;
            }
        }
        return section;
    }

    /**
     * Sets every entry of the map; keys are turned into text.
     */
    protected void fill(Map<?, ?> values) {
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            set(String.valueOf(entry.getKey()), entry.getValue());
        }
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(getValues(deep).keySet());
    }

    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> result = new LinkedHashMap<>();
        collect(result, this, "", deep);
        // Own entries are collected first and defaults only fill the gaps, so default-only keys
        // come after this section's keys; Bukkit adds the default keys first, so in Bukkit they
        // lead the order.
        if (root().options().copyDefaults()) {
            MemoryConfiguration defaults = root().getDefaults();
            Object section = defaults == null ? null : defaults.get(path, null);
            if (section instanceof MemorySection defaultSection) {
                defaultSection.getValues(deep).forEach(result::putIfAbsent);
            }
        }
        return result;
    }

    private static void collect(Map<String, Object> result, MemorySection section, String prefix, boolean deep) {
        for (Map.Entry<String, Object> entry : section.map.entrySet()) {
            String key = prefix + entry.getKey();
            result.put(key, entry.getValue());
            if (deep && entry.getValue() instanceof MemorySection child) {
                collect(result, child, key + ".", true);
            }
        }
    }

    @Override
    public Object get(String path) {
        return get(path, getDefault(path));
    }

    public Object get(String path, Object def) {
        if (path.isEmpty()) {
            return this;
        }
        int dot = path.lastIndexOf('.');
        MemorySection section = dot < 0 ? this : sectionAt(path.substring(0, dot), false);
        Object value = section == null ? null : section.map.get(path.substring(dot + 1));
        return value == null ? def : value;
    }

    @Override
    public void set(String path, Object value) {
        // An empty path is stored under the key "" here (createSection below does the same),
        // whereas Bukkit rejects an empty path with IllegalArgumentException.
        int dot = path.lastIndexOf('.');
        MemorySection section = dot < 0 ? this : sectionAt(path.substring(0, dot), value != null);
        if (section == null) {
            return;
        }
        String key = path.substring(dot + 1);
        if (value == null) {
            section.map.remove(key);
        } else if (value instanceof MemorySection other) {
            section.createSection(key, other.getValues(false));
        } else if (value instanceof Map<?, ?> values) {
            section.createSection(key, values);
        } else {
            section.map.put(key, value);
        }
    }

    public ConfigurationSection createSection(String path) {
        int dot = path.lastIndexOf('.');
        MemorySection section = dot < 0 ? this : sectionAt(path.substring(0, dot), true);
        String key = path.substring(dot + 1);
        MemorySection created = new MemorySection(section, key);
        section.map.put(key, created);
        return created;
    }

    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        MemorySection created = (MemorySection) createSection(path);
        created.fill(values);
        return created;
    }

    @Override
    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def == null ? null : def.toString());
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, def);
        return value == null ? def : value.toString();
    }

    @Override
    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    @Override
    public int getInt(String path) {
        return getInt(path, getDefault(path) instanceof Number number ? number.intValue() : 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path, def) instanceof Number number ? number.intValue() : def;
    }

    @Override
    public boolean isInt(String path) {
        return get(path) instanceof Integer;
    }

    @Override
    public long getLong(String path) {
        return getLong(path, getDefault(path) instanceof Number number ? number.longValue() : 0L);
    }

    @Override
    public long getLong(String path, long def) {
        return get(path, def) instanceof Number number ? number.longValue() : def;
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, getDefault(path) instanceof Number number ? number.doubleValue() : 0D);
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path, def) instanceof Number number ? number.doubleValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean flag ? flag : def;
    }

    public List<?> getList(String path) {
        return getList(path, getDefault(path) instanceof List<?> list ? list : null);
    }

    public List<?> getList(String path, List<?> def) {
        return get(path, def) instanceof List<?> list ? list : def;
    }

    /**
     * Strings, numbers, booleans and characters of the list as text; other entries are skipped.
     * Empty (never null) when the path holds no list.
     */
    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object value : list) {
                if (value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof Character) {
                    result.add(String.valueOf(value));
                }
            }
        }
        return result;
    }

    /**
     * Numbers, numeric text and characters of the list as ints; other entries are skipped.
     */
    @Override
    public List<Integer> getIntegerList(String path) {
        List<Integer> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object value : list) {
                if (value instanceof Number number) {
                    result.add(number.intValue());
                } else if (value instanceof Character character) {
                    result.add((int) character);
                } else if (value instanceof String text) {
                    try {
                        result.add(Integer.valueOf(text));
                    } catch (NumberFormatException ignored) {
                        // Not a number: skipped.
                    }
                }
            }
        }
        return result;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object value : list) {
                if (value instanceof Map<?, ?> entry) {
                    result.add(entry);
                }
            }
        }
        return result;
    }

    /**
     * The section at the path. When only the defaults hold a section there, an empty section is
     * created so its reads fall back to those defaults.
     */
    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        if (value != null) {
            return value instanceof ConfigurationSection section ? section : null;
        }
        return getDefault(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public String toString() {
        // Bukkit's version also names the root configuration's class; here only the path is shown.
        return getClass().getSimpleName() + "[path='" + path + "']";
    }
}
