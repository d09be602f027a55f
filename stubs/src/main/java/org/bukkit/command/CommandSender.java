// Stand-in for the Paper server API (org.bukkit.command.CommandSender): only what AxoMines calls.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

/**
 * Anyone who can run commands and receive messages; sendMessage(Component) comes from Audience.
 */
public interface CommandSender extends Audience {
    /** Legacy section-sign colour codes are allowed and shown as plain text. */
    void sendMessage(String message);
    String getName();
    boolean hasPermission(String permission);
    boolean isOp();
}
