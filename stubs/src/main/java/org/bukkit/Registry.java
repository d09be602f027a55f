// Stand-in for the Paper server API (org.bukkit.Registry): only what AxoMines calls.
package org.bukkit;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.enchantments.Enchantment;

/**
 * Lookup of keyed game objects by their namespaced key.
 */
public interface Registry<T extends Keyed> {
    Registry<Sound> SOUNDS = of(Sound.values());
    Registry<Enchantment> ENCHANTMENT = of(Enchantment.values());

    /**
     * The object with this key, or null when there is none.
     */
    T get(NamespacedKey key);

    private static <T extends Keyed> Registry<T> of(T[] values) {
        Map<NamespacedKey, T> byKey = new HashMap<>();
        for (T value : values) {
            byKey.put(value.getKey(), value);
        }
        return byKey::get;
    }
}
