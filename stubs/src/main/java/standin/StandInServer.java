// Stand-in server program: the server that loads and runs the plugin, driven by console lines.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.stream.Stream;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * One server thread ticks 20 times a second and runs, between ticks, the work handed to it (the
 * console lines). Start it with {@link #start}, drive it with {@link #console}, end it with
 * {@link #stop}; or run main with a server folder and feed console lines on standard input.
 */
public final class StandInServer implements Server {
    private static final long TICK_NANOS = 50_000_000L;
    private final Path folder;
    private final PrintStream out;
    private final AtomicLong tick = new AtomicLong();
    private final LinkedBlockingQueue<Runnable> work = new LinkedBlockingQueue<>();
    private final Thread thread;
    private final Object tickLock = new Object();
    private volatile boolean running = true;
    final StandInScheduler scheduler = new StandInScheduler(tick);
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final World world;
    private final StandInPlayer.Console console = new StandInPlayer.Console(this);
    private final StandInConsole lines = new StandInConsole(this);
    private final Map<String, StandInPlayer.Profile> profiles = new ConcurrentHashMap<>();
    private final List<StandInPlayer> joinOrder = new CopyOnWriteArrayList<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private final Map<String, RegisteredCommand> commands = new ConcurrentHashMap<>();
    private final List<JavaPlugin> enabled = new ArrayList<>();

    /** A command from registerCommand. */
    record RegisteredCommand(Plugin plugin, BasicCommand command) {}

    private record Source(CommandSender getSender) implements CommandSourceStack {}

    private StandInServer(Path folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        this.world = new World("world", this::print);
        this.thread = new Thread(this::loop, "Server thread");
        this.thread.setDaemon(true);
    }

    /**
     * Starts a server on the folder: every plugins/*.jar is loaded, and extraSources (plugin jars or
     * class directories holding a plugin.yml, for example a module's target/classes); extraPlugins
     * only appear enabled.
     */
    public static StandInServer start(Path folder, PrintStream out, List<Path> extraSources, String... extraPlugins) {
        StandInServer server = new StandInServer(folder, out);
        Bukkit.setServer(server);
        server.thread.start();
        List<Path> sources = new ArrayList<>();
        Path pluginsFolder = folder.resolve("plugins");
        if (Files.isDirectory(pluginsFolder)) {
            try (Stream<Path> files = Files.list(pluginsFolder)) {
                files.filter(file -> file.toString().endsWith(".jar")).sorted().forEach(sources::add);
            } catch (IOException exception) {
                server.print("[server] Could not list " + pluginsFolder + ": " + exception);
            }
        }
        sources.addAll(extraSources);
        server.call(() -> {
            new StandInPlugins(server).loadAndEnable(sources, List.of(extraPlugins));
            return null;
        });
        return server;
    }

    /**
     * Runs one console line and waits for it: on the server thread, except `sleep` (waits for
     * that many seconds of ticks), `chat` (fired off the server thread, as chat is) and `stop`.
     */
    public void console(String line) {
        String trimmed = line.strip();
        if (trimmed.isEmpty() || trimmed.startsWith("#") || !running) {
            return;
        }
        String[] words = trimmed.split("\\s+");
        switch (words[0]) {
            case "sleep" -> {
                try {
                    ticks((int) Math.round(Double.parseDouble(words[1]) * 20));
                } catch (RuntimeException exception) {
                    print("[server] usage: sleep <seconds>");
                }
            }
            case "stop" -> stop();
            case "chat" -> lines.chat(trimmed);
            default -> {
                try {
                    String kept = line.stripLeading().replace("\r", "");
                    call(() -> {
                        lines.handle(kept);
                        return null;
                    });
                } catch (RuntimeException exception) {
                    print("[server] Error running '" + trimmed + "'");
                    printStackTrace(exception);
                }
            }
        }
    }

    /** Waits until the server thread has run this many more ticks. */
    public void ticks(int count) {
        long target = tick.get() + count;
        synchronized (tickLock) {
            while (tick.get() < target && running) {
                try {
                    tickLock.wait(100);
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** Runs the callable on the server thread and returns its result (at once when already there). */
    public <T> T call(Callable<T> callable) {
        if (isPrimaryThread()) {
            try {
                return callable.call();
            } catch (RuntimeException exception) {
                throw exception;
            } catch (Exception exception) {
                throw new IllegalStateException(exception);
            }
        }
        FutureTask<T> task = new FutureTask<>(callable);
        work.add(task);
        try {
            return task.get();
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(exception);
        } catch (ExecutionException exception) {
            if (exception.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            throw new IllegalStateException(exception.getCause());
        }
    }

    /** Queues work for the server thread without waiting. */
    void execute(Runnable runnable) {
        work.add(runnable);
    }

    /** Disables the plugins in reverse order and ends the server thread; a second call does nothing. */
    public void stop() {
        if (!running) {
            return;
        }
        call(() -> {
            List<JavaPlugin> plugins = new ArrayList<>(enabled);
            for (int index = plugins.size() - 1; index >= 0; index--) {
                JavaPlugin plugin = plugins.get(index);
                if (plugin.isEnabled()) {
                    plugin.getLogger().info("Disabling " + plugin.getPluginMeta().getDisplayName());
                }
                pluginManager.disablePlugin(plugin);
            }
            joinOrder.forEach(StandInPlayer::leave);
            joinOrder.clear();
            running = false;
            return null;
        });
        try {
            thread.join(5000);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
        scheduler.shutdown();
        HandlerList.unregisterAll();
        if (Bukkit.getServer() == this) {
            Bukkit.setServer(null);
        }
        print("[server] Stopped");
    }

    public boolean isRunning() { return running; }
    public World world() { return world; }

    private void loop() {
        long next = System.nanoTime() + TICK_NANOS;
        while (running) {
            long wait = next - System.nanoTime();
            if (wait <= 0) {
                scheduler.tick(tick.incrementAndGet());
                synchronized (tickLock) {
                    tickLock.notifyAll();
                }
                next += TICK_NANOS;
                if (System.nanoTime() - next > 20 * TICK_NANOS) {
                    next = System.nanoTime() + TICK_NANOS;
                }
                continue;
            }
            try {
                Runnable job = work.poll(wait, TimeUnit.NANOSECONDS);
                if (job != null) {
                    job.run();
                }
            } catch (InterruptedException exception) {
                return;
            } catch (Throwable throwable) {
                print("[server] Error on the server thread");
                printStackTrace(throwable);
            }
        }
        synchronized (tickLock) {
            tickLock.notifyAll();
        }
    }

    // ---- output ----

    void print(String line) {
        printLines("", line);
    }

    /** One printed line per text line, each with the prefix. */
    void printLines(String prefix, String text) {
        synchronized (out) {
            for (String part : text.split("\n", -1)) {
                out.println(prefix + part);
            }
            out.flush();
        }
    }

    void printStackTrace(Throwable throwable) {
        print(StandInPlugins.stackTrace(throwable));
    }

    static String plain(Component component) {
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }

    /** Text with section-sign colour codes, shown without them. */
    static String plainLegacy(String text) {
        return plain(LegacyComponentSerializer.legacySection().deserialize(text));
    }

    static String number(double value) {
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    static String coordinates(Location location) {
        return number(location.getX()) + " " + number(location.getY()) + " " + number(location.getZ());
    }

    // ---- state used by the console and players ----

    Path folder() { return folder; }
    List<JavaPlugin> enabled() { return enabled; }
    Map<String, String> permissionDefaults() { return permissionDefaults; }
    Location spawn() { return new Location(world, 0.5, 64, 0.5); }

    StandInPlayer.Profile profile(String name) {
        return profiles.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> new StandInPlayer.Profile(name, spawn()));
    }

    StandInPlayer join(String name) {
        StandInPlayer player = new StandInPlayer(this, profile(name));
        joinOrder.add(player);
        return player;
    }

    void quit(StandInPlayer player) {
        player.leave();
        joinOrder.remove(player);
    }

    Player getPlayer(UUID uuid) {
        return joinOrder.stream().filter(player -> player.getUniqueId().equals(uuid)).findFirst().orElse(null);
    }

    boolean isPrimaryThread() { return Thread.currentThread() == thread; }

    /** plugin.yml's default for the node (true, false, op, not op); undeclared nodes belong to ops. */
    boolean permissionDefault(String permission, boolean op) {
        String declared = permissionDefaults.get(permission.toLowerCase(Locale.ROOT));
        if (declared == null) {
            return op;
        }
        return switch (declared) {
            case "true" -> true;
            case "false" -> false;
            // Bukkit's PermissionDefault also reads "!admin" and "notadmin" as not-op. Here those
            // reach the default case and give op instead.
            case "not op", "!op", "notop", "!operator", "not operator" -> !op;
            default -> op;
        };
    }

    RegisteredCommand command(String label) {
        RegisteredCommand command = commands.get(label.toLowerCase(Locale.ROOT));
        return command != null && command.plugin().isEnabled() ? command : null;
    }

    Collection<String> commandLabels() { return commands.keySet(); }

    CommandSourceStack source(CommandSender sender) {
        return new Source(sender);
    }

    // ---- Server ----

    @Override public World getWorld(String name) { return world.getName().equals(name) ? world : null; }
    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public ServicesManager getServicesManager() { return servicesManager; }
    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(joinOrder); }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }
    @Override public GlobalRegionScheduler getGlobalRegionScheduler() { return scheduler.global; }
    @Override public RegionScheduler getRegionScheduler() { return scheduler.region; }
    @Override public AsyncScheduler getAsyncScheduler() { return scheduler.async; }

    /** The online player with exactly this name, ignoring case, or null. */
    StandInPlayer exact(String name) {
        return joinOrder.stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /** The online player with exactly this name (ignoring case), else the first whose name starts with it. */
    @Override
    public Player getPlayer(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        Player player = exact(name);
        // When no name matches exactly, this returns the first prefix match in join order. Bukkit
        // instead picks the matching name closest in length to the one asked for, so with
        // "Alexander" joined before "Alex2", getPlayer("alex") gives Alexander here but Alex2 in
        // Bukkit.
        return player != null ? player
                : joinOrder.stream().filter(online -> online.getName().toLowerCase(Locale.ROOT).startsWith(lower)).findFirst().orElse(null);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Player player = exact(name);
        if (player != null) {
            return player;
        }
        StandInPlayer.Profile profile = profiles.get(name.toLowerCase(Locale.ROOT));
        return profile != null ? new StandInPlayer.Offline(this, profile.uuid, profile.name)
                : new StandInPlayer.Offline(this, StandInPlayer.offlineUuid(name), name);
    }

    @Override
    public Inventory createInventory(InventoryHolder holder, int size, Component title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots (got " + size + ")");
        }
        return new Inventory(holder, size, title);
    }

    @Override
    public void registerCommand(Plugin plugin, String label, String description, Collection<String> aliases, BasicCommand command) {
        String prefix = plugin.getName().toLowerCase(Locale.ROOT) + ":";
        List<String> names = new ArrayList<>();
        names.add(label);
        names.addAll(aliases);
        for (String name : names) {
            String lower = name.toLowerCase(Locale.ROOT);
            RegisteredCommand registered = new RegisteredCommand(plugin, command);
            commands.putIfAbsent(lower, registered);
            commands.put(prefix + lower, registered);
        }
    }

    /**
     * Runs "label args..." (no leading slash). Unknown labels answer "Unknown command" and return
     * false.
     */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String line = commandLine.strip();
        int space = line.indexOf(' ');
        String label = space < 0 ? line : line.substring(0, space);
        String rest = space < 0 ? "" : line.substring(space + 1).strip();
        RegisteredCommand registered = command(label);
        if (registered == null) {
            sender.sendMessage("Unknown command");
            return false;
        }
        String[] args = rest.isEmpty() ? new String[0] : rest.split(" +");
        try {
            registered.command().execute(source(sender), args);
        } catch (Throwable throwable) {
            registered.plugin().getLogger().log(Level.SEVERE, "Unhandled exception executing command '" + label + "' in plugin "
                    + registered.plugin().getPluginMeta().getDisplayName(), throwable);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
        return true;
    }

    /** Server folder from the first argument (default "run"); --plugins A,B adds names that only appear enabled. */
    public static void main(String[] args) throws IOException {
        Path folder = Path.of("run");
        List<String> extra = new ArrayList<>();
        for (int index = 0; index < args.length; index++) {
            if (args[index].equals("--plugins") && index + 1 < args.length) {
                extra.addAll(Arrays.stream(args[++index].split(",")).map(String::strip).filter(name -> !name.isEmpty()).toList());
            } else {
                folder = Path.of(args[index]);
            }
        }
        PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        StandInServer server = start(folder, out, List.of(), extra.toArray(String[]::new));
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; server.isRunning() && (line = reader.readLine()) != null; ) {
            if (!line.isBlank()) {
                server.print("> " + line.strip());
            }
            server.console(line);
        }
        server.stop();
        System.exit(0);
    }
}
