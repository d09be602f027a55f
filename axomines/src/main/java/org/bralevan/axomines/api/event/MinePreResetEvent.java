/*
 * Carries a mine and the cause of its upcoming reset to Bukkit listeners, with a cancel flag that
 * starts false and that any handler may set.
 */
package org.bralevan.axomines.api.event;

import org.bralevan.axomines.mines.Mine;
import org.bralevan.axomines.mines.ResetCause;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/**
 * Fired before a reset begins; unlike MineResetEvent it is Cancellable, so listeners can veto it.
 */
public final class MinePreResetEvent extends MineEvent implements Cancellable {
    /**
     * One list per event class, shared by every instance and returned by both accessors.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    /**
     * The cause is fixed at construction and only read through cause().
     */
    private final ResetCause cause;
    private boolean cancelled;

    public MinePreResetEvent(Mine mine, ResetCause cause) {
        super(mine);
        this.cause = cause;
    }

    public ResetCause cause() { return cause; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
