// Stand-in for the Paper server API (org.bukkit.event.Event).
package org.bukkit.event;

/**
 * Base of every event. Each concrete event class owns a static HandlerList returned by both
 * getHandlers() and a static getHandlerList().
 */
public abstract class Event {
    public abstract HandlerList getHandlers();

    public String getEventName() {
        return getClass().getSimpleName();
    }
}
