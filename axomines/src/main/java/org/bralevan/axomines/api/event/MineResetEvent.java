/*
 * Event carrying a mine and the ResetCause of the reset, such as API for resets requested through
 * AxoMinesApi. One static HandlerList serves both getHandlers and getHandlerList.
 */
package org.bralevan.axomines.api.event;

import org.bralevan.axomines.mines.Mine;
import org.bralevan.axomines.mines.ResetCause;
import org.bukkit.event.HandlerList;

public final class MineResetEvent extends MineEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final ResetCause cause;

    public MineResetEvent(Mine mine, ResetCause cause) {
        super(mine);
        this.cause = cause;
    }

    public ResetCause cause() { return cause; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
