/*
 * Event naming a mine and the player who edited it. The one static HANDLERS list is shared by
 * every instance and returned by both getHandlers and the static getHandlerList that Bukkit
 * requires.
 */
package org.bralevan.axomines.api.event;

import org.bralevan.axomines.mines.Mine;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public final class MineEditEvent extends MineEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player editor;

    public MineEditEvent(Mine mine, Player editor) {
        super(mine);
        this.editor = editor;
    }

    public Player editor() { return editor; }
    public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
