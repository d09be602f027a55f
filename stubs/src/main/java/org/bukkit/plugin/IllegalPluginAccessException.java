// Stand-in for the Paper server API (org.bukkit.plugin.IllegalPluginAccessException).
package org.bukkit.plugin;

/**
 * Thrown when a plugin that is not enabled registers listeners or schedules tasks.
 */
public class IllegalPluginAccessException extends RuntimeException {
    public IllegalPluginAccessException(String message) {
        super(message);
    }
}
