// Stand-in for the Paper server API (io.papermc.paper.command.brigadier.CommandSourceStack).
package io.papermc.paper.command.brigadier;

import org.bukkit.command.CommandSender;

/**
 * Who runs a command.
 */
public interface CommandSourceStack {
    CommandSender getSender();
}
