// Stand-in for the Paper server API (org.bukkit.Keyed): only what AxoMines calls.
package org.bukkit;

/**
 * Something identified by a namespaced key, such as a sound or an enchantment.
 */
public interface Keyed {

    NamespacedKey getKey();
}
