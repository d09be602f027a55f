// Stand-in for the Paper server API (org.bukkit.persistence.PersistentDataContainer): only what AxoMines calls.
package org.bukkit.persistence;

import java.io.Serial;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Objects;

import org.bukkit.NamespacedKey;

/**
 * Typed values under namespaced keys, as carried by item meta. Reading a key with another type than
 * it was stored with is an error.
 */
public final class PersistentDataContainer implements Serializable {
    @Serial
    private static final long serialVersionUID = 1L;

    private final LinkedHashMap<NamespacedKey, Object> values = new LinkedHashMap<>();

    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        values.put(Objects.requireNonNull(key, "key"), type.getComplexType().cast(Objects.requireNonNull(value, "value")));
    }

    /**
     * The value, or null when the key is absent.
     */
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getComplexType().cast(values.get(key));
    }

    public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C defaultValue) {
        C value = get(key, type);
        return value == null ? defaultValue : value;
    }

    /**
     * A copy; stored values are immutable, so sharing them is safe.
     */
    public PersistentDataContainer copy() {
        PersistentDataContainer copy = new PersistentDataContainer();
        copy.values.putAll(values);
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PersistentDataContainer that && values.equals(that.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }
}
