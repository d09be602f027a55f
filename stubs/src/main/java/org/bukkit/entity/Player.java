// Stand-in for the Paper server API (org.bukkit.entity.Player): only what AxoMines and the stand-in server use.
package org.bukkit.entity;

import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;

/**
 * An online player; sendMessage(Component), sendActionBar and showTitle come from Audience.
 */
public interface Player extends HumanEntity, OfflinePlayer {
    void playSound(Location location, Sound sound, float volume, float pitch);
    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra);
    /** Runs the command line (no leading slash) as this player, without PlayerCommandPreprocessEvent. */
    boolean performCommand(String command);
    void giveExp(int amount);
    /** The client's language, e.g. en_US. */
    Locale locale();
}
