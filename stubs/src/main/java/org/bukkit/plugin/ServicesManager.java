// Stand-in for the Paper server API (org.bukkit.plugin.ServicesManager).
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.List;

/**
 * Service providers by service class; the first registered wins.
 */
public class ServicesManager {
    private final List<RegisteredServiceProvider<?>> providers = new ArrayList<>();

    public synchronized <T> void register(Class<T> service, T provider, Plugin plugin) {
        // Bukkit's register also takes a ServicePriority, getRegistration returns the highest one,
        // and both calls fire service events; here order alone decides and no event fires.
        providers.add(new RegisteredServiceProvider<>(service, provider, plugin));
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) providers.stream()
                .filter(provider -> provider.getService() == service)
                .findFirst()
                .orElse(null);
    }

    public <T> T load(Class<T> service) {
        RegisteredServiceProvider<T> registration = getRegistration(service);
        return registration == null ? null : registration.getProvider();
    }

    public synchronized void unregisterAll(Plugin plugin) {
        providers.removeIf(provider -> provider.getPlugin() == plugin);
    }
}
