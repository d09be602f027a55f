// Stand-in for the Paper server API (org.bukkit.plugin.PluginManager): plugins and the event bus.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Knows the loaded plugins by name and delivers events to the handlers registered for them.
 */
public class PluginManager {
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    /** Stand-in: called by the server's loader for each loaded plugin. */
    public synchronized void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName().toLowerCase(Locale.ROOT), plugin);
    }

    /** Case-insensitive, like the server's own lookup. */
    public synchronized Plugin getPlugin(String name) {
        return plugins.get(name.toLowerCase(Locale.ROOT));
    }

    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled() || !(plugin instanceof JavaPlugin javaPlugin)) {
            return;
        }
        try {
            javaPlugin.setEnabled(true);
        } catch (Throwable throwable) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getPluginMeta().getDisplayName(), throwable);
            disablePlugin(plugin);
        }
    }

    /** Runs onDisable, then drops the plugin's tasks, listeners and services. */
    public void disablePlugin(Plugin plugin) {
        if (plugin.isEnabled() && plugin instanceof JavaPlugin javaPlugin) {
            try {
                javaPlugin.setEnabled(false);
            } catch (Throwable throwable) {
                plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getPluginMeta().getDisplayName(), throwable);
            }
        }
        Bukkit.getGlobalRegionScheduler().cancelTasks(plugin);
        Bukkit.getAsyncScheduler().cancelTasks(plugin);
        HandlerList.unregisterAll(plugin);
        Bukkit.getServicesManager().unregisterAll(plugin);
    }

    /** Registers every @EventHandler method (public ones, inherited too, and the class's own non-public ones). */
    @SuppressWarnings("unchecked")
    public void registerEvents(Listener listener, Plugin plugin) {
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.isSynthetic()) {
                continue;
            }
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                plugin.getLogger().severe(plugin.getName() + " attempted to register an invalid EventHandler method signature \"" + method + "\" in " + listener.getClass());
                continue;
            }
            method.setAccessible(true);
            handlerList((Class<? extends Event>) method.getParameterTypes()[0])
                    .register(new RegisteredListener(listener, method, handler.priority(), plugin, handler.ignoreCancelled()));
        }
    }

    /**
     * Runs the handlers on the calling thread. A handler's exception is logged and the next handler
     * still runs.
     */
    public void callEvent(Event event) {
        for (RegisteredListener registration : event.getHandlers().getRegisteredListeners()) {
            if (!registration.getPlugin().isEnabled()) {
                continue;
            }
            try {
                registration.callEvent(event);
            } catch (Throwable throwable) {
                registration.getPlugin().getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName()
                        + " to " + registration.getPlugin().getPluginMeta().getDisplayName(), throwable);
            }
        }
    }

    /** The HandlerList from the static getHandlerList() of the event class or its nearest superclass having one. */
    private static HandlerList handlerList(Class<? extends Event> eventClass) {
        for (Class<?> type = eventClass; type != null && Event.class.isAssignableFrom(type); type = type.getSuperclass()) {
            try {
                Method method = type.getDeclaredMethod("getHandlerList");
                method.setAccessible(true);
                return (HandlerList) method.invoke(null);
            } catch (NoSuchMethodException exception) {
                // try the superclass
            } catch (ReflectiveOperationException exception) {
                throw new IllegalArgumentException("Could not read the handler list of " + eventClass.getName() + ": " + exception);
            }
        }
        throw new IllegalArgumentException("Unable to find handler list for event " + eventClass.getName() + ". Static getHandlerList method required!");
    }
}
