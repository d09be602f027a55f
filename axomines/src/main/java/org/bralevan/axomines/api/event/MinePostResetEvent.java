/*
 * Event carrying a mine and a ResetCause. It is a separate class from MineResetEvent with its own
 * HandlerList, so listeners subscribe to each independently.
 */
package org.bralevan.axomines.api.event;

import org.bralevan.axomines.mines.Mine;
import org.bralevan.axomines.mines.ResetCause;
import org.bukkit.event.HandlerList;

public final class MinePostResetEvent extends MineEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final ResetCause cause;

    public MinePostResetEvent(Mine mine, ResetCause cause) {
        super(mine);
        this.cause = cause;
    }

    public ResetCause cause() { return cause; }
    public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
