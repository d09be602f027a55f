// Stand-in for the Paper server API (io.papermc.paper.command.brigadier.CommandSourceStack).
package io.papermc.paper.command.brigadier;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;

/**
 * Who runs a command and where.
 */
public interface CommandSourceStack {
    CommandSender getSender();

    /** The executing entity, or null for the console. */
    Entity getExecutor();

    Location getLocation();
}
