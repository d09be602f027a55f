// Stand-in for the Paper server API (org.bukkit.NamespacedKey): only what AxoMines calls.
package org.bukkit;

import java.io.Serial;
import java.io.Serializable;
import java.util.Locale;
import java.util.Objects;

import org.bukkit.plugin.Plugin;

/**
 * A "namespace:key" identifier. Namespaces allow [a-z0-9._-], keys also allow '/'.
 */
public final class NamespacedKey implements Serializable {
    @Serial
    private static final long serialVersionUID = 1L;
    private static final String MINECRAFT = "minecraft";

    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        if (namespace == null || !validNamespace(namespace)) {
            throw new IllegalArgumentException("Invalid namespace: " + namespace);
        }
        if (key == null || !validKey(key)) {
            throw new IllegalArgumentException("Invalid key: " + key);
        }
        this.namespace = namespace;
        this.key = key;
    }

    /**
     * The namespace is the plugin's name in lower case.
     */
    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key);
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey(MINECRAFT, key);
    }

    /**
     * Parses "namespace:key" or a bare "key" (read in the minecraft namespace). Returns null when
     * the text is not a valid key; empty or null text is an error.
     */
    public static NamespacedKey fromString(String string) {
        if (string == null || string.isEmpty()) {
            throw new IllegalArgumentException("Input string must not be empty or null");
        }
        int colon = string.indexOf(':');
        String namespace = colon <= 0 ? MINECRAFT : string.substring(0, colon);
        String key = colon < 0 ? string : string.substring(colon + 1);
        return validNamespace(namespace) && validKey(key) ? new NamespacedKey(namespace, key) : null;
    }

    private static boolean validNamespace(String text) {
        return !text.isEmpty() && text.chars().allMatch(c -> c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '.' || c == '_' || c == '-');
    }

    private static boolean validKey(String text) {
        return !text.isEmpty() && text.chars().allMatch(c -> c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '.' || c == '_' || c == '-' || c == '/');
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NamespacedKey that && namespace.equals(that.namespace) && key.equals(that.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(namespace, key);
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
