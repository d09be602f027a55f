// Stand-in for the Paper server API (org.bukkit.event.EventPriority).
package org.bukkit.event;

/**
 * Handlers run from LOWEST to MONITOR.
 */
public enum EventPriority {
    LOWEST,
    NORMAL,
    HIGHEST,
    MONITOR
}
