// Stand-in server program: the online player, the console sender and offline players.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * A joined player. A new object is made on every join; what outlives a session (op,
 * permissions, locale, game mode, position, inventory) is kept in its Profile.
 */
final class StandInPlayer implements Player {
    private final StandInServer server;
    private final Profile profile;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final Inventory crafting = new Inventory(this, 5, Component.text("Crafting"));
    private final EntityScheduler scheduler;
    private volatile boolean online = true;
    private InventoryView openView;
    private ItemStack cursor;

    /** What the server remembers of a player by name. */
    static final class Profile {
        final UUID uuid;
        final String name;
        final Map<String, Boolean> permissions = new HashMap<>();
        volatile boolean op;
        volatile Locale locale = Locale.of("en", "US");
        volatile GameMode gameMode = GameMode.SURVIVAL;
        volatile Location location;
        ItemStack[] contents = new ItemStack[36];
        int heldSlot;

        Profile(String name, Location spawn) {
            this.uuid = offlineUuid(name);
            this.name = name;
            this.location = spawn;
        }
    }

    StandInPlayer(StandInServer server, Profile profile) {
        this.server = server;
        this.profile = profile;
        this.scheduler = server.scheduler.entity(() -> online);
        for (int slot = 0; slot < profile.contents.length; slot++) {
            inventory.setItem(slot, profile.contents[slot]);
        }
        inventory.setHeldItemSlot(profile.heldSlot);
    }

    /** Offline-mode ids: the same name always gets the same id. */
    static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** True while a view other than the player's own inventory is open. */
    boolean hasOpenView() { return openView != null; }

    /** Called by the server after PlayerQuitEvent: closes the view and keeps the inventory in the profile. */
    void leave() {
        closeInventory();
        profile.contents = inventory.getContents();
        profile.heldSlot = inventory.getHeldItemSlot();
        online = false;
    }

    private void print(String kind, String text) {
        server.printLines("[" + profile.name + (kind == null ? "" : " " + kind) + "] ", text);
    }

    @Override public UUID getUniqueId() { return profile.uuid; }
    @Override public String getName() { return profile.name; }
    @Override public Location getLocation() { return profile.location.clone(); }
    @Override public World getWorld() { return profile.location.getWorld(); }
    @Override public Player getPlayer() { return online ? this : server.getPlayer(profile.uuid); }
    @Override public EntityScheduler getScheduler() { return scheduler; }
    @Override public boolean isOp() { return profile.op; }
    @Override public GameMode getGameMode() { return profile.gameMode; }
    @Override public Locale locale() { return profile.locale; }
    @Override public PlayerInventory getInventory() { return inventory; }

    /** Explicit grants and negations first, then the plugin.yml default, else ops only. */
    @Override
    public boolean hasPermission(String permission) {
        Boolean explicit;
        synchronized (profile.permissions) {
            explicit = profile.permissions.get(permission.toLowerCase(Locale.ROOT));
        }
        return explicit != null ? explicit : server.permissionDefault(permission, profile.op);
    }

    @Override public void sendMessage(String message) { print(null, StandInServer.plainLegacy(message)); }
    @Override public void sendMessage(Component message) { print(null, StandInServer.plain(message)); }
    @Override public void sendActionBar(Component message) { print("actionbar", StandInServer.plain(message)); }

    @Override
    public void showTitle(Title title) {
        print("title", StandInServer.plain(title.title()) + " | " + StandInServer.plain(title.subtitle()));
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // Only the sound's key is printed. Location, volume and pitch are ignored here, while a
        // real server plays the sound to the player at that location.
        print("sound", sound.getKey().toString());
    }

    /**
     * Does nothing in this stub, whereas a real server shows the particles to the player.
     */
    @Override public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) { }

    @Override
    public void giveExp(int amount) {
        // Only prints the amount. The player's experience and level stay unchanged here, unlike a
        // real server, which adds the points.
        print("exp", "+" + amount);
    }

    @Override
    public boolean performCommand(String command) {
        return server.dispatchCommand(this, command);
    }

    @Override
    public ItemStack getItemOnCursor() {
        return cursor == null ? new ItemStack(Material.AIR) : cursor;
    }

    void setItemOnCursor(ItemStack item) {
        cursor = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item;
    }

    @Override
    public InventoryView getOpenInventory() {
        return openView != null ? openView : new InventoryView(crafting, inventory, this, crafting.title());
    }

    @Override
    public InventoryView openInventory(Inventory top) {
        closeInventory();
        // No InventoryOpenEvent is fired, so a listener cannot cancel the opening as it can on a
        // real server.
        openView = new InventoryView(top, inventory, this, top.title());
        print("opens", StandInServer.plain(top.title()));
        return openView;
    }

    /** An item left on the cursor goes back into the inventory. */
    @Override
    public void closeInventory() {
        if (openView == null) {
            return;
        }
        // No InventoryCloseEvent is fired here, unlike a real server, which fires one when a view
        // closes.
        InventoryView closing = openView;
        openView = null;
        print("closes", StandInServer.plain(closing.title()));
        if (cursor != null) {
            ItemStack held = cursor;
            cursor = null;
            inventory.addItem(held).values().forEach(rest -> getWorld().dropItemNaturally(getLocation(), rest));
        }
    }

    /** Fires PlayerTeleportEvent, then moves. */
    boolean teleport(Location location) {
        if (!online) {
            return false;
        }
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), location.clone());
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        profile.location = event.getTo().clone();
        print("teleported", StandInServer.coordinates(profile.location));
        return true;
    }

    /** Done on the server thread: at once when called there, else at its next turn. */
    @Override
    public CompletableFuture<Boolean> teleportAsync(Location location) {
        if (server.isPrimaryThread()) {
            return CompletableFuture.completedFuture(teleport(location));
        }
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        Location target = location.clone();
        server.execute(() -> result.complete(teleport(target)));
        return result;
    }

    /** Moves without events (used by the console's move after PlayerMoveEvent). */
    void moveTo(Location location) {
        profile.location = location.clone();
    }

    @Override
    public String toString() { return "StandInPlayer{" + profile.name + "}"; }

    /** The server console: every permission, output as [console] lines. */
    static final class Console implements ConsoleCommandSender {
        private final StandInServer server;

        Console(StandInServer server) {
            this.server = server;
        }

        @Override public void sendMessage(String message) { server.printLines("[console] ", StandInServer.plainLegacy(message)); }
        @Override public void sendMessage(Component message) { server.printLines("[console] ", StandInServer.plain(message)); }
        @Override public String getName() { return "CONSOLE"; }
        /**
         * Always true here. In Bukkit the console is an operator whose permissions still follow
         * each permission's default, so a node that defaults to false is refused there.
         */
        @Override public boolean hasPermission(String permission) { return true; }
        @Override public boolean isOp() { return true; }
    }

    /** A player by name or id who need not be online. */
    record Offline(StandInServer server, UUID uuid, String name) implements OfflinePlayer {
        @Override public UUID getUniqueId() { return uuid; }
        @Override public String getName() { return name; }
        @Override public Player getPlayer() { return server.getPlayer(uuid); }
    }
}
