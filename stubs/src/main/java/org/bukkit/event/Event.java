// Stand-in for the Paper server API (org.bukkit.event.Event).
package org.bukkit.event;

/**
 * Base of every event. Each concrete event class owns a static HandlerList returned by both
 * getHandlers() and a static getHandlerList().
 */
public abstract class Event {
    private final boolean async;

    protected Event() {
        this(false);
    }

    protected Event(boolean isAsync) {
        this.async = isAsync;
    }

    public abstract HandlerList getHandlers();

    /** True for events fired off the server thread; the others may only be fired on it. */
    public final boolean isAsynchronous() {
        return async;
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }
}
