// Stand-in for the Paper server API (org.bukkit.Particle): only what AxoMines calls.
package org.bukkit;

/**
 * Particle kinds.
 */
public enum Particle {
    CLOUD,
    CRIT,
    ENCHANT,
    END_ROD,
    FIREWORK,
    FLAME,
    HAPPY_VILLAGER,
    HEART,
    NOTE,
    PORTAL,
    SMOKE,
    TOTEM_OF_UNDYING
}
