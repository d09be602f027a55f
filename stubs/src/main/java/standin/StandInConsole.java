// Stand-in server program: the console lines that drive the stand-in server.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import io.papermc.paper.event.player.AsyncChatEvent;
import me.clip.placeholderapi.PlaceholderAPI;
import net.kyori.adventure.text.Component;
import net.milkbowl.vault.economy.Economy;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginManager;

/**
 * Parses and runs one console line (see StandInServer.console for which thread). Problems are
 * answered with a "[server] ..." line.
 */
final class StandInConsole {
    private static final Map<String, String> USAGE = new LinkedHashMap<>();

    static {
        USAGE.put("join", "join <name>");
        USAGE.put("quit", "quit <name>");
        USAGE.put("op", "op <name>");
        USAGE.put("perm", "perm <name> <node>|-<node>");
        USAGE.put("locale", "locale <name> <xx_YY>");
        USAGE.put("gamemode", "gamemode <name> survival|creative");
        USAGE.put("as", "as <name> /<command line>");
        USAGE.put("chat", "chat <name> <text>");
        USAGE.put("move", "move <name> <x> <y> <z>");
        USAGE.put("tp", "tp <name> <x> <y> <z>");
        USAGE.put("interact", "interact <name> left|right <x> <y> <z>");
        USAGE.put("break", "break <name> <x> <y> <z>");
        USAGE.put("give", "give <name> <material> [amount]");
        USAGE.put("hold", "hold <name> <hotbar slot 0-8>");
        USAGE.put("cursor", "cursor <name> <material> [amount]");
        USAGE.put("click", "click <name> <raw slot> [left|right|shift_left|shift_right]");
        USAGE.put("drag", "drag <name> <raw slot>...");
        USAGE.put("close", "close <name>");
        USAGE.put("tab", "tab <name>|console <partial command>");
        USAGE.put("papi", "papi <name> <text>");
        USAGE.put("balance", "balance <name>");
        USAGE.put("view", "view <name>");
        USAGE.put("inv", "inv <name>");
        USAGE.put("block", "block <x> <y> <z>");
        USAGE.put("setblock", "setblock <x> <y> <z> <material>");
        USAGE.put("count", "count <x1> <y1> <z1> <x2> <y2> <z2>");
        USAGE.put("where", "where <name>");
    }

    private final StandInServer server;

    /** A console problem, printed as "[server] message". */
    private static final class Problem extends RuntimeException {
        Problem(String message) {
            super(message, null, false, false);
        }
    }

    StandInConsole(StandInServer server) {
        this.server = server;
    }

    private void say(String message) {
        server.print("[server] " + message);
    }

    private PluginManager events() {
        return server.getPluginManager();
    }

    /** Runs on the server thread. The line keeps a trailing space (it matters to tab). */
    void handle(String line) {
        if (line.startsWith("/")) {
            server.dispatchCommand(server.getConsoleSender(), line.substring(1));
            return;
        }
        String[] words = line.strip().split("\\s+");
        try {
            run(words, line);
        } catch (Problem problem) {
            say(problem.getMessage());
        } catch (NumberFormatException | IndexOutOfBoundsException exception) {
            say("usage: " + USAGE.getOrDefault(words[0], words[0]));
        }
    }

    private void run(String[] words, String line) {
        switch (words[0]) {
            case "join" -> {
                if (server.exact(words[1]) != null) {
                    throw new Problem(words[1] + " is already online");
                }
                StandInPlayer player = server.join(words[1]);
                events().callEvent(new PlayerJoinEvent(player));
                say(player.getName() + " joined the game");
            }
            case "quit" -> {
                StandInPlayer player = player(words[1]);
                events().callEvent(new PlayerQuitEvent(player));
                server.quit(player);
                say(player.getName() + " left the game");
            }
            case "op" -> {
                StandInPlayer.Profile profile = server.profile(words[1]);
                profile.op = true;
                say("Made " + profile.name + " a server operator");
            }
            case "perm" -> {
                StandInPlayer.Profile profile = server.profile(words[1]);
                boolean grant = !words[2].startsWith("-");
                String node = (grant ? words[2] : words[2].substring(1)).toLowerCase(Locale.ROOT);
                synchronized (profile.permissions) {
                    profile.permissions.put(node, grant);
                }
                say(profile.name + " " + node + " = " + grant);
            }
            case "locale" -> {
                String[] parts = words[2].split("[_-]");
                Locale locale = parts.length > 1 ? Locale.of(parts[0].toLowerCase(Locale.ROOT), parts[1].toUpperCase(Locale.ROOT))
                        : Locale.of(parts[0].toLowerCase(Locale.ROOT));
                // The new locale is stored without a PlayerLocaleChangeEvent, which a real server
                // fires when a client reports a different locale.
                server.profile(words[1]).locale = locale;
                say(words[1] + " locale " + locale);
            }
            case "gamemode" -> {
                GameMode mode = GameMode.valueOf(words[2].toUpperCase(Locale.ROOT));
                // Only the stored game mode changes. No PlayerGameModeChangeEvent is fired here,
                // whereas changing a player's game mode on a real Paper server fires that event
                // first.
                server.profile(words[1]).gameMode = mode;
                say(words[1] + " game mode " + mode);
            }
            case "as" -> {
                StandInPlayer player = player(words[1]);
                String message = rest(line, 2);
                if (message.isEmpty()) {
                    throw new IndexOutOfBoundsException();
                }
                PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, message.startsWith("/") ? message : "/" + message);
                events().callEvent(event);
                if (!event.isCancelled()) {
                    server.dispatchCommand(player, event.getMessage().substring(1));
                }
            }
            case "move" -> {
                StandInPlayer player = player(words[1]);
                PlayerMoveEvent event = new PlayerMoveEvent(player, player.getLocation(), target(player, words));
                events().callEvent(event);
                if (!event.isCancelled()) {
                    player.moveTo(event.getTo());
                }
            }
            case "tp" -> {
                StandInPlayer player = player(words[1]);
                player.teleport(target(player, words));
            }
            case "interact" -> {
                StandInPlayer player = player(words[1]);
                boolean left = switch (words[2].toLowerCase(Locale.ROOT)) {
                    case "left" -> true;
                    case "right" -> false;
                    default -> throw new IndexOutOfBoundsException();
                };
                Block block = blockAt(words, 3);
                Action action = left ? Action.LEFT_CLICK_BLOCK : Action.RIGHT_CLICK_BLOCK;
                ItemStack hand = player.getInventory().getItemInMainHand();
                // Only one main-hand event is fired. On a real server, a right click on a block
                // can also fire a second PlayerInteractEvent for the off hand.
                events().callEvent(new PlayerInteractEvent(player, action, hand.getType().isAir() ? null : hand, block, EquipmentSlot.HAND));
            }
            case "break" -> {
                StandInPlayer player = player(words[1]);
                Block block = blockAt(words, 2);
                if (block.getType().isAir()) {
                    throw new Problem("There is no block to break at " + words[2] + " " + words[3] + " " + words[4]);
                }
                BlockBreakEvent event = new BlockBreakEvent(block, player);
                events().callEvent(event);
                if (event.isCancelled()) {
                    say("Breaking " + block.getType() + " at " + words[2] + " " + words[3] + " " + words[4] + " was cancelled");
                    return;
                }
                Collection<ItemStack> drops = event.isDropItems() && player.getGameMode() != GameMode.CREATIVE
                        ? block.getDrops(player.getInventory().getItemInMainHand()) : List.of();
                // Drops go into the world directly, without the BlockDropItemEvent that a real
                // server fires after a player breaks a block. No experience is dropped either.
                block.setType(Material.AIR, true);
                drops.forEach(drop -> block.getWorld().dropItemNaturally(block.getLocation().add(0.5, 0.5, 0.5), drop));
            }
            case "give" -> {
                StandInPlayer player = player(words[1]);
                ItemStack item = new ItemStack(material(words[2]), words.length > 3 ? Integer.parseInt(words[3]) : 1);
                player.getInventory().addItem(item).values().forEach(rest -> player.getWorld().dropItemNaturally(player.getLocation(), rest));
                say("Gave " + item.getAmount() + " " + item.getType() + " to " + player.getName());
            }
            case "hold" -> player(words[1]).getInventory().setHeldItemSlot(Integer.parseInt(words[2]));
            case "cursor" -> player(words[1]).setItemOnCursor(new ItemStack(material(words[2]), words.length > 3 ? Integer.parseInt(words[3]) : 1));
            case "click" -> click(player(words[1]), Integer.parseInt(words[2]), words.length > 3 ? words[3] : "left");
            case "drag" -> {
                List<Integer> slots = new ArrayList<>();
                for (int index = 2; index < words.length; index++) {
                    slots.add(Integer.parseInt(words[index]));
                }
                if (slots.isEmpty()) {
                    throw new IndexOutOfBoundsException();
                }
                drag(player(words[1]), slots);
            }
            case "close" -> player(words[1]).closeInventory();
            case "tab" -> tab(words[1], rest(line, 2));
            case "papi" -> server.print("[papi] " + PlaceholderAPI.setPlaceholders(server.getOfflinePlayer(words[1]), rest(line, 2)));
            case "balance" -> {
                Economy economy = server.getServicesManager().load(Economy.class);
                if (economy == null) {
                    throw new Problem("No economy is registered");
                }
                server.print("[balance] " + words[1] + ": " + StandInServer.number(economy.getBalance(server.getOfflinePlayer(words[1]))));
            }
            case "view" -> view(player(words[1]));
            case "inv" -> inventory(player(words[1]));
            case "block" -> {
                Block block = blockAt(words, 1);
                server.print("[block] " + block.getX() + " " + block.getY() + " " + block.getZ() + " " + block.getType());
            }
            case "setblock" -> blockAt(words, 1).setType(material(words[4]), true);
            case "count" -> count(words);
            case "where" -> {
                StandInPlayer player = player(words[1]);
                Location location = player.getLocation();
                server.print("[where] " + player.getName() + " " + location.getWorld().getName() + " " + StandInServer.coordinates(location)
                        + " " + StandInServer.number(location.getYaw()) + " " + StandInServer.number(location.getPitch()));
            }
            default -> throw new Problem("Unknown console command '" + words[0] + "'");
        }
    }

    /** Fired on a thread of its own, since chat is asynchronous; shown unless cancelled. */
    void chat(String line) {
        String[] words = line.strip().split("\\s+");
        if (words.length < 3) {
            say("usage: " + USAGE.get("chat"));
            return;
        }
        StandInPlayer player;
        try {
            player = server.call(() -> player(words[1]));
        } catch (Problem problem) {
            say(problem.getMessage());
            return;
        }
        String text = rest(line, 2);
        Thread thread = new Thread(() -> {
            AsyncChatEvent event = new AsyncChatEvent(player, Component.text(text));
            events().callEvent(event);
            if (!event.isCancelled()) {
                server.print("[chat] " + player.getName() + ": " + StandInServer.plain(event.message()));
            }
        }, "Async Chat Thread");
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }

    private StandInPlayer player(String name) {
        StandInPlayer player = server.exact(name);
        if (player == null) {
            throw new Problem("No player named " + name + " is online");
        }
        return player;
    }

    /** Where `move` and `tp` go: x y z from the line's third word on, keeping world and rotation. */
    private static Location target(StandInPlayer player, String[] words) {
        Location from = player.getLocation();
        return new Location(from.getWorld(), Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]), from.getYaw(), from.getPitch());
    }

    private Material material(String name) {
        Material material = Material.matchMaterial(name);
        if (material == null) {
            throw new Problem("Unknown material " + name);
        }
        return material;
    }

    private Block blockAt(String[] words, int first) {
        return server.world().getBlockAt(Integer.parseInt(words[first]), Integer.parseInt(words[first + 1]), Integer.parseInt(words[first + 2]));
    }

    /** The line after its first `words` words, leading space removed, trailing space kept. */
    private static String rest(String line, int words) {
        String rest = line.stripLeading();
        for (int index = 0; index < words; index++) {
            int space = rest.indexOf(' ');
            rest = space < 0 ? "" : rest.substring(space + 1).stripLeading();
        }
        return rest.replace("\r", "").replace("\n", "");
    }

    /** InventoryClickEvent; unless cancelled the slot and the cursor swap. */
    private void click(StandInPlayer player, int raw, String type) {
        ClickType click = ClickType.valueOf(type.toUpperCase(Locale.ROOT));
        InventoryView view = player.getOpenInventory();
        if (raw < 0 || raw >= view.countSlots()) {
            throw new Problem("Raw slot " + raw + " is outside the view (0-" + (view.countSlots() - 1) + ")");
        }
        InventoryClickEvent event = new InventoryClickEvent(view, raw, click);
        events().callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        // Whatever the click type, the slot and the cursor simply swap. On a real server, a right
        // click takes or places half a stack, a shift click moves the stack to the other
        // inventory, and a left click with similar items merges them.
        ItemStack current = view.getItem(raw);
        ItemStack cursor = player.getItemOnCursor();
        view.setItem(raw, cursor.getType().isAir() ? null : cursor);
        player.setItemOnCursor(current);
    }

    /** The cursor stack split evenly over the slots (empty or of the same kind); the remainder stays on the cursor. */
    private void drag(StandInPlayer player, List<Integer> slots) {
        ItemStack cursor = player.getItemOnCursor();
        if (cursor.getType().isAir()) {
            throw new Problem(player.getName() + " has nothing on the cursor");
        }
        InventoryView view = player.getOpenInventory();
        List<Integer> usable = new ArrayList<>();
        for (int raw : slots) {
            ItemStack current = raw < 0 || raw >= view.countSlots() ? null : view.getItem(raw);
            // Stacks are capped at 64 for every material, where a real server uses the item's own
            // maximum stack size, such as 16 for ender pearls. Only the even split of a left drag
            // is modelled, not the one-per-slot right drag.
            boolean fits = raw >= 0 && raw < view.countSlots() && (current == null || current.isSimilar(cursor) && current.getAmount() < 64);
            if (fits && !usable.contains(raw) && usable.size() < cursor.getAmount()) {
                usable.add(raw);
            }
        }
        if (usable.isEmpty()) {
            throw new Problem("None of those slots can take the cursor item");
        }
        int share = cursor.getAmount() / usable.size();
        int left = cursor.getAmount();
        Map<Integer, ItemStack> added = new LinkedHashMap<>();
        for (int raw : usable) {
            ItemStack current = view.getItem(raw);
            int before = current == null ? 0 : current.getAmount();
            int amount = Math.min(64, before + share);
            ItemStack placed = cursor.clone();
            placed.setAmount(amount);
            added.put(raw, placed);
            left -= amount - before;
        }
        ItemStack newCursor = null;
        if (left > 0) {
            newCursor = cursor.clone();
            newCursor.setAmount(left);
        }
        InventoryDragEvent event = new InventoryDragEvent(view, newCursor, cursor.clone(), added);
        events().callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        added.forEach(view::setItem);
        player.setItemOnCursor(event.getCursor());
    }

    private void tab(String name, String partial) {
        CommandSender sender = name.equalsIgnoreCase("console") ? server.getConsoleSender() : player(name);
        String typed = partial.startsWith("/") ? partial.substring(1) : partial;
        int space = typed.indexOf(' ');
        List<String> suggestions = new ArrayList<>();
        if (space < 0) {
            for (String label : server.commandLabels()) {
                StandInServer.RegisteredCommand command = server.command(label);
                // Labels are matched by prefix alone. Unlike a real server, the sender's
                // permission for each command is not checked, and no TabCompleteEvent is fired.
                if (command != null && label.startsWith(typed.toLowerCase(Locale.ROOT)) && !label.contains(":")) {
                    suggestions.add(label);
                }
            }
            suggestions.sort(null);
        } else {
            StandInServer.RegisteredCommand command = server.command(typed.substring(0, space));
            if (command != null) {
                suggestions.addAll(command.command().suggest(server.source(sender), typed.substring(space + 1).split(" ", -1)));
            }
        }
        server.print("[tab] " + String.join(", ", suggestions));
    }

    private void view(StandInPlayer player) {
        if (!player.hasOpenView()) {
            throw new Problem(player.getName() + " has no inventory open");
        }
        InventoryView view = player.getOpenInventory();
        server.print("[view] title: " + StandInServer.plain(view.title()));
        for (int slot = 0; slot < view.getTopInventory().getSize(); slot++) {
            ItemStack item = view.getTopInventory().getItem(slot);
            if (item != null && !isFiller(item)) {
                server.print("[view] slot " + slot + ": " + describe(item));
            }
        }
    }

    private void inventory(StandInPlayer player) {
        server.print("[inv] " + player.getName() + " holds slot " + player.getInventory().getHeldItemSlot()
                + ", cursor: " + (player.getItemOnCursor().getType().isAir() ? "empty" : describe(player.getItemOnCursor())));
        for (int slot = 0; slot < player.getInventory().getSize(); slot++) {
            ItemStack item = player.getInventory().getItem(slot);
            if (item != null) {
                server.print("[inv] slot " + slot + ": " + describe(item));
            }
        }
    }

    private void count(String[] words) {
        int x1 = Integer.parseInt(words[1]), y1 = Integer.parseInt(words[2]), z1 = Integer.parseInt(words[3]);
        int x2 = Integer.parseInt(words[4]), y2 = Integer.parseInt(words[5]), z2 = Integer.parseInt(words[6]);
        World world = server.world();
        Map<String, Long> counts = new TreeMap<>();
        for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++) {
            for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++) {
                for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++) {
                    counts.merge(world.typeAt(x, y, z).name(), 1L, Long::sum);
                }
            }
        }
        counts.forEach((type, amount) -> server.print("[count] " + type + " " + amount));
    }

    /** Glass panes named with blank text only fill a menu's background. */
    private static boolean isFiller(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        return item.getType().name().endsWith("GLASS_PANE") && meta != null && meta.displayName() != null
                && StandInServer.plain(meta.displayName()).isBlank();
    }

    /** MATERIAL xAMOUNT "name" | lore line | lore line */
    static String describe(ItemStack item) {
        StringBuilder text = new StringBuilder(item.getType().name()).append(" x").append(item.getAmount());
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.displayName() != null) {
            text.append(" \"").append(StandInServer.plain(meta.displayName())).append('"');
        }
        if (meta != null && meta.lore() != null) {
            meta.lore().forEach(line -> text.append(" | ").append(StandInServer.plain(line)));
        }
        return text.toString();
    }
}
