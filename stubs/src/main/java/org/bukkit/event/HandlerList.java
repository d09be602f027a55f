// Stand-in for the Paper server API (org.bukkit.event.HandlerList).
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

/**
 * The listeners registered for one event class, kept in priority order (LOWEST first).
 */
public class HandlerList {
    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();
    private final List<RegisteredListener> handlers = new ArrayList<>();
    private volatile RegisteredListener[] baked = new RegisteredListener[0];

    public HandlerList() {
        ALL.add(this);
    }

    public synchronized void register(RegisteredListener listener) {
        handlers.add(listener);
        // A stable sort keeps registration order within one priority.
        handlers.sort(Comparator.comparing(RegisteredListener::getPriority));
        baked = handlers.toArray(new RegisteredListener[0]);
    }

    public synchronized void unregister(Plugin plugin) {
        handlers.removeIf(handler -> handler.getPlugin() == plugin);
        baked = handlers.toArray(new RegisteredListener[0]);
    }

    public RegisteredListener[] getRegisteredListeners() {
        return baked;
    }

    public static void unregisterAll(Plugin plugin) {
        ALL.forEach(list -> list.unregister(plugin));
    }

    /** Stand-in helper: drops every registration, used when a stand-in server stops. */
    public static void unregisterAll() {
        for (HandlerList list : ALL) {
            synchronized (list) {
                list.handlers.clear();
                list.baked = new RegisteredListener[0];
            }
        }
    }
}
