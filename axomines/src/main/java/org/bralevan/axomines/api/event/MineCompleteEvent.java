/*
 * Event carrying only the mine. Bukkit finds listeners through the static getHandlerList, so the
 * class keeps its own HandlerList.
 */
package org.bralevan.axomines.api.event;

import org.bralevan.axomines.mines.Mine;
import org.bukkit.event.HandlerList;

public final class MineCompleteEvent extends MineEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public MineCompleteEvent(Mine mine) { super(mine); }
    public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
