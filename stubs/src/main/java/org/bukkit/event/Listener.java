// Stand-in for the Paper server API (org.bukkit.event.Listener).
package org.bukkit.event;

/**
 * Marks a class whose @EventHandler methods PluginManager.registerEvents registers.
 */
public interface Listener {
}
