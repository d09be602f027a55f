// Stand-in server program: loading plugins from plugin.yml, their loggers, and the stand-in
// PlaceholderAPI and Vault plugins.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import io.papermc.paper.plugin.configuration.PluginMeta;
import me.clip.placeholderapi.PlaceholderAPI;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Finds, orders, constructs and enables plugins; built-in ones first, then jars (or class
 * directories) in softdepend order.
 */
final class StandInPlugins {
    private final StandInServer server;

    /** What plugin.yml declares. */
    record Meta(String getName, String getVersion, String getMainClass, List<String> getAuthors,
                List<String> getPluginDependencies, List<String> getPluginSoftDependencies) implements PluginMeta {}

    private record Candidate(Path source, Meta meta, Map<?, ?> yaml) {}

    StandInPlugins(StandInServer server) {
        this.server = server;
    }

    /** Loads and enables everything; called once on the server thread. */
    void loadAndEnable(List<Path> sources, List<String> extraNames) {
        List<JavaPlugin> order = new ArrayList<>();
        order.add(builtin("PlaceholderAPI", plugin -> { }, plugin -> PlaceholderAPI.unregisterAll()));
        order.add(builtin("Vault", plugin -> plugin.getServer().getServicesManager()
                .register(Economy.class, new MemoryEconomy(), plugin), plugin -> { }));
        for (String name : extraNames) {
            order.add(builtin(name, plugin -> { }, plugin -> { }));
        }
        List<Candidate> candidates = new ArrayList<>();
        for (Path source : sources) {
            try {
                candidates.add(read(source));
            } catch (Exception exception) {
                server.print("[server] Could not load '" + source + "': " + exception);
            }
        }
        for (Candidate candidate : sorted(candidates)) {
            JavaPlugin plugin = construct(candidate, order);
            if (plugin != null) {
                order.add(plugin);
            }
        }
        for (JavaPlugin plugin : order) {
            plugin.getLogger().info("Enabling " + plugin.getPluginMeta().getDisplayName());
            server.getPluginManager().enablePlugin(plugin);
        }
        server.enabled().addAll(order);
    }

    private JavaPlugin builtin(String name, Consumer<JavaPlugin> enable, Consumer<JavaPlugin> disable) {
        Meta meta = new Meta(name, "1.0.0-standin", Builtin.class.getName(), List.of(), List.of(), List.of());
        JavaPlugin.prepare(server, meta, dataFolder(name), null, logger(name));
        JavaPlugin plugin = new Builtin(enable, disable);
        server.getPluginManager().addPlugin(plugin);
        return plugin;
    }

    private File dataFolder(String name) {
        return server.folder().resolve("plugins").resolve(name).toFile();
    }

    private Candidate read(Path source) throws IOException {
        Map<?, ?> yaml;
        try (InputStream in = JavaPlugin.resource(source.toFile(), "plugin.yml")) {
            if (in == null) {
                throw new IOException("No plugin.yml in " + source);
            }
            yaml = new Yaml().load(in);
        }
        List<String> authors = new ArrayList<>(strings(yaml.get("authors")));
        if (yaml.get("author") != null) {
            authors.addFirst(String.valueOf(yaml.get("author")));
        }
        Meta meta = new Meta(String.valueOf(yaml.get("name")), String.valueOf(yaml.get("version")), String.valueOf(yaml.get("main")),
                authors, strings(yaml.get("depend")), strings(yaml.get("softdepend")));
        // Only name and main are required here, and a missing version becomes the text "null".
        // Bukkit's plugin.yml reader also refuses a file without a version, and a name with
        // characters other than letters, digits, space, underscore, dot or dash.
        if (yaml.get("name") == null || yaml.get("main") == null) {
            throw new IOException("plugin.yml needs name and main");
        }
        return new Candidate(source, meta, yaml);
    }

    private static List<String> strings(Object value) {
        if (value instanceof List<?> list) {
            return list.stream().map(String::valueOf).toList();
        }
        return value == null ? List.of() : List.of(String.valueOf(value));
    }

    /** Each plugin after the others it (soft)depends on; in file order otherwise. */
    private static List<Candidate> sorted(List<Candidate> candidates) {
        List<Candidate> pending = new ArrayList<>(candidates);
        List<Candidate> result = new ArrayList<>();
        while (!pending.isEmpty()) {
            Candidate next = pending.stream().filter(candidate -> pending.stream().noneMatch(other -> other != candidate
                    && (candidate.meta().getPluginSoftDependencies().contains(other.meta().getName())
                    || candidate.meta().getPluginDependencies().contains(other.meta().getName()))))
                    .findFirst().orElse(pending.getFirst());
            pending.remove(next);
            result.add(next);
        }
        return result;
    }

    private JavaPlugin construct(Candidate candidate, List<JavaPlugin> before) {
        Meta meta = candidate.meta();
        List<String> missing = meta.getPluginDependencies().stream()
                .filter(name -> before.stream().noneMatch(plugin -> plugin.getName().equals(name))).toList();
        if (!missing.isEmpty()) {
            server.print("[server] Could not load '" + candidate.source() + "': Unknown/missing dependency plugins: " + missing);
            return null;
        }
        if (server.getPluginManager().getPlugin(meta.getName()) != null) {
            server.print("[server] Ambiguous plugin name '" + meta.getName() + "' for '" + candidate.source() + "'");
            return null;
        }
        readPermissionDefaults(candidate.yaml());
        try {
            // A class that is not in the plugin's own jar is looked up in the plugins it (soft)depends on.
            List<ClassLoader> dependencies = before.stream().filter(plugin -> meta.getPluginDependencies().contains(plugin.getName())
                    || meta.getPluginSoftDependencies().contains(plugin.getName())).map(plugin -> plugin.getClass().getClassLoader()).toList();
            URLClassLoader loader = new URLClassLoader(new URL[] {candidate.source().toUri().toURL()}, StandInServer.class.getClassLoader()) {
                @Override
                protected Class<?> findClass(String name) throws ClassNotFoundException {
                    try {
                        return super.findClass(name);
                    } catch (ClassNotFoundException notInThisJar) {
                        for (ClassLoader dependency : dependencies) {
                            try {
                                return dependency.loadClass(name);
                            } catch (ClassNotFoundException notInDependency) {
                                // the next dependency may have it
                            }
                        }
                        throw notInThisJar;
                    }
                }
            };
            Class<?> main = Class.forName(meta.getMainClass(), true, loader);
            Logger logger = logger(meta.getName());
            JavaPlugin.prepare(server, meta, dataFolder(meta.getName()), candidate.source().toFile(), logger);
            JavaPlugin plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
            server.getPluginManager().addPlugin(plugin);
            logger.info("Loading " + meta.getDisplayName());
            return plugin;
        } catch (Throwable throwable) {
            server.print("[server] Could not load '" + candidate.source() + "': " + throwable);
            server.printStackTrace(throwable);
            return null;
        }
    }

    /** permissions.<node>.default: true, false, op or "not op". */
    private void readPermissionDefaults(Map<?, ?> yaml) {
        if (yaml.get("permissions") instanceof Map<?, ?> permissions) {
            permissions.forEach((node, value) -> {
                if (value instanceof Map<?, ?> settings && settings.get("default") != null) {
                    server.permissionDefaults().put(String.valueOf(node).toLowerCase(Locale.ROOT), String.valueOf(settings.get("default")).toLowerCase(Locale.ROOT));
                }
            });
        }
    }

    /** A logger printing "[name] LEVEL message", plus the stack trace of an attached exception. */
    Logger logger(String name) {
        Logger logger = new Logger(name, null) { };
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            private final SimpleFormatter formatter = new SimpleFormatter();

            @Override
            public void publish(LogRecord record) {
                if (!isLoggable(record)) {
                    return;
                }
                server.print("[" + name + "] " + record.getLevel().getName() + " " + formatter.formatMessage(record));
                if (record.getThrown() != null) {
                    server.printStackTrace(record.getThrown());
                }
            }

            @Override public void flush() { }
            @Override public void close() { }
        });
        return logger;
    }

    static String stackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString().stripTrailing();
    }

    /** A stand-in plugin with no jar: PlaceholderAPI, Vault, or a name given with --plugins. */
    static final class Builtin extends JavaPlugin {
        private final Consumer<JavaPlugin> enable;
        private final Consumer<JavaPlugin> disable;

        Builtin(Consumer<JavaPlugin> enable, Consumer<JavaPlugin> disable) {
            this.enable = enable;
            this.disable = disable;
        }

        @Override public void onEnable() { enable.accept(this); }
        @Override public void onDisable() { disable.accept(this); }
    }

    /** Vault's economy for the stand-in: balances in memory, starting at 0. */
    static final class MemoryEconomy implements Economy {
        private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

        @Override public double getBalance(OfflinePlayer player) { return balances.getOrDefault(player.getUniqueId(), 0D); }

        @Override
        public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
            if (amount < 0) {
                return new EconomyResponse(EconomyResponse.ResponseType.FAILURE);
            }
            balances.merge(player.getUniqueId(), amount, Double::sum);
            return new EconomyResponse(EconomyResponse.ResponseType.SUCCESS);
        }
    }
}
