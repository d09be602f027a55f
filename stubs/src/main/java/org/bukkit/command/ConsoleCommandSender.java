// Stand-in for the Paper server API (org.bukkit.command.ConsoleCommandSender).
package org.bukkit.command;

/**
 * The server console: holds every permission.
 */
public interface ConsoleCommandSender extends CommandSender {
}
