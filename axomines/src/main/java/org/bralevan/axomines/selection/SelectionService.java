/*
 * Runs the wand-based corner selection that either creates a new mine or re-picks the region of an
 * existing one. Each player has at most one SelectionSession in a concurrent map keyed by UUID.
 * Starting a session replaces any earlier one, and expired sessions are dropped lazily when read
 * through session(). Corner clicks arrive in setPosition, which stores block-aligned corners,
 * shows feedback and, once both are set, calls complete. That step asks for a chat name (answered
 * in handleNameInput), creates the mine, or stores a checked region and opens a confirmation menu,
 * after which confirmRedefine or cancelRedefine ends the session.
 */
package org.bralevan.axomines.selection;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.kyori.adventure.title.Title;

import org.bralevan.axomines.AxoMinesPlugin;
import org.bralevan.axomines.config.ConfigurationService;
import org.bralevan.axomines.lang.LanguageService;
import org.bralevan.axomines.mines.CuboidRegion;
import org.bralevan.axomines.mines.Mine;
import org.bralevan.axomines.mines.MineManager;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

public final class SelectionService {

    private final Plugin plugin;
    private final ConfigurationService configurationService;
    private final LanguageService languageService;
    private final MineManager mineManager;
    /**
     * Marks an item as the selection wand through its persistent data; isWand accepts only byte 1
     * under this key.
     */
    private final NamespacedKey wandKey;
    /**
     * Written on each wand as the string "v1"; nothing in this class reads it back.
     */
    private final NamespacedKey wandVersionKey;
    /**
     * One session per player UUID; startSession's put overwrites any earlier entry, and ending a
     * session removes it.
     */
    private final Map<UUID, SelectionSession> sessions = new ConcurrentHashMap<>();

    public SelectionService(Plugin plugin, ConfigurationService configurationService, LanguageService languageService, MineManager mineManager) {
        this.plugin = plugin;
        this.configurationService = configurationService;
        this.languageService = languageService;
        this.mineManager = mineManager;
        this.wandKey = new NamespacedKey(plugin, "selection_wand");
        this.wandVersionKey = new NamespacedKey(plugin, "selection_wand_version");
    }

    /**
     * Binds the session to the given name, so completing both corners skips the chat prompt and
     * goes straight to the duplicate check and creation.
     */
    public void startCreation(Player player, String mineName) {
        startSession(player, mineName, true);
        languageService.send(player, "mine.created-selection", null, Map.of("mine", mineName));
    }

    /**
     * Starts a wand session bound to an existing mine; its two corners end in a confirmation
     * menu instead of a new mine.
     */
    public void startRedefine(Player player, String mineName) {
        // startSession returns the session it stored in the map, so setting the flag here changes
        // that stored session.
        startSession(player, mineName, true).redefine(true);
        languageService.send(player, "selection.redefine-started", null, Map.of("mine", mineName));
    }

    /**
     * Applies the region that the redefine session's confirmation menu showed, then ends the
     * session.
     */
    public void confirmRedefine(Player player) {
        // Going through session() means an expired session is first reported as timed out and then
        // also answered with redefine-none.
        SelectionSession session = session(player).orElse(null);
        // Requires a checked region, so confirming before both corners are picked only sends a
        // message.
        if (session == null || session.redefineRegion() == null) {
            languageService.send(player, "selection.redefine-none");
            return;
        }
        // Removed before the mine lookup, so a mine deleted in the meantime still ends the
        // session.
        sessions.remove(player.getUniqueId());
        Mine mine = mineManager.getMine(session.mineName()).orElse(null);
        if (mine == null) {
            languageService.send(player, "mine.not-found", null, Map.of("mine", session.mineName()));
            return;
        }
        CuboidRegion region = session.redefineRegion();
        if (plugin instanceof AxoMinesPlugin axoMinesPlugin) {
            // The border is read from the region at the call, so the old one goes first.
            axoMinesPlugin.mineBorderService().removeBorder(mine);
        }
        mine.setWorldName(region.worldName());
        mine.setRegion(region);
        mineManager.save(mine);
        // Players are matched against the new region again on their next move.
        mineManager.clearCurrentMine(mine.getName());
        languageService.send(player, "selection.redefine-confirmed", mine, Map.of("mine", mine.getName()));
    }

    public void cancelRedefine(Player player) {
        SelectionSession session = session(player).orElse(null);
        // Checks only the redefine flag, so cancelling works even before any corner is picked.
        if (session == null || !session.redefine()) {
            languageService.send(player, "selection.redefine-none");
            return;
        }
        sessions.remove(player.getUniqueId());
        languageService.send(player, "selection.redefine-cancelled", null, Map.of("mine", session.mineName()));
    }

    public void startWandSelection(Player player) {
        startSession(player, null, true);
        languageService.send(player, "mine.selection-started");
    }

    public void ensureSession(Player player) {
        // An expired session is first removed and reported by session(), then replaced by a fresh
        // one without a wand; a live session is left untouched.
        session(player).orElseGet(() -> startSession(player, null, false));
    }

    /**
     * Sends the cancelled message even when the player had no session.
     */
    public void cancel(Player player) {
        sessions.remove(player.getUniqueId());
        languageService.send(player, "selection.cancelled");
    }

    public Optional<SelectionSession> session(Player player) {
        SelectionSession session = sessions.get(player.getUniqueId());
        // Expiry is enforced on read: the first lookup after the deadline removes the session and
        // tells the player it timed out.
        if (session != null && session.expired()) {
            sessions.remove(player.getUniqueId());
            languageService.send(player, "selection.timeout");
            return Optional.empty();
        }
        return Optional.ofNullable(session);
    }

    /**
     * Removes the session without sending any message.
     */
    public void clear(UUID playerId) {
        sessions.remove(playerId);
    }

    public boolean isWand(ItemStack itemStack) {
        if (itemStack == null || itemStack.getItemMeta() == null) {
            return false;
        }
        Byte marker = itemStack.getItemMeta().getPersistentDataContainer().get(wandKey, PersistentDataType.BYTE);
        // Any other byte value, or no value at all, means the item is not a wand.
        return marker != null && marker == (byte) 1;
    }

    public ItemStack createWand(Player viewer) {
        // Name and lore are rendered for the viewer, so the text can differ per player.
        ItemStack itemStack = new ItemStack(configurationService.selectionWandMaterial());
        ItemMeta meta = itemStack.getItemMeta();
        meta.displayName(languageService.render(viewer, null, configurationService.selectionWandName(), Map.of()));
        meta.lore(configurationService.selectionWandLore().stream()
                .map(line -> languageService.render(viewer, null, line, Map.of()))
                .toList());
        // A configured model data of zero or less leaves the item's custom model data unset.
        if (configurationService.selectionWandCustomModelData() > 0) {
            meta.setCustomModelData(configurationService.selectionWandCustomModelData());
        }
        meta.setEnchantmentGlintOverride(configurationService.selectionWandGlow());
        if (configurationService.selectionWandHideAttributes()) {
            // Adding every ItemFlag hides attributes, enchantments and the other flagged tooltip
            // parts at once.
            meta.addItemFlags(ItemFlag.values());
        }
        // Changes to the meta reach the stack only when setItemMeta writes it back below.
        meta.getPersistentDataContainer().set(wandKey, PersistentDataType.BYTE, (byte) 1);
        meta.getPersistentDataContainer().set(wandVersionKey, PersistentDataType.STRING, "v1");
        itemStack.setItemMeta(meta);
        return itemStack;
    }

    public void setPosition(Player player, Location location, int position) {
        // Guarantees a session, without giving a wand, so a click with no live session still
        // records the corner.
        ensureSession(player);
        SelectionSession session = session(player).orElse(null);
        if (session == null) {
            return;
        }

        // Any position other than 1 is treated as the second corner.
        if (position == 1) {
            // toBlockLocation snaps to whole-block coordinates, so regions and outlines use block
            // corners.
            session.positionOne(location.toBlockLocation());
            languageService.send(player, "selection.pos1", null, coordinates(location));
        } else {
            session.positionTwo(location.toBlockLocation());
            languageService.send(player, "selection.pos2", null, coordinates(location));
        }

        visualize(player, session);
        // Runs each time a corner is set once both exist, so re-picking either corner re-runs
        // completion with the new region.
        if (session.complete()) {
            complete(player, session);
        }
    }

    public boolean isWaitingForName(Player player) {
        // Reads the map directly, so an expired session is neither removed nor reported here.
        SelectionSession session = sessions.get(player.getUniqueId());
        return session != null && session.waitingForName();
    }

    public void handleNameInput(Player player, String input) {
        SelectionSession session = session(player).orElse(null);
        // Ignored unless both corners are set and the session waits for chat input, which complete
        // turns on only when no name is bound.
        if (session == null || !session.complete() || !session.waitingForName()) {
            return;
        }

        // Null input becomes the empty string, which then goes through the length check.
        String rawName = input == null ? "" : input.trim();
        // The word cancel in any letter case ends the session instead of being taken as a name.
        if (rawName.equalsIgnoreCase("cancel")) {
            sessions.remove(player.getUniqueId());
            languageService.send(player, "selection.name-cancelled");
            return;
        }

        String validationPath = validateMineName(rawName);
        // A failed check keeps the session waiting, so the player can type another name.
        if (validationPath != null) {
            languageService.send(player, validationPath, null, Map.of(
                    "min", Integer.toString(configurationService.mineNameMinLength()),
                    "max", Integer.toString(configurationService.mineNameMaxLength())
            ));
            return;
        }

        // A name already in use also leaves the session waiting for another one.
        if (mineManager.getMine(rawName).isPresent()) {
            languageService.send(player, "mine.exists", null, Map.of("mine", rawName));
            return;
        }

        session.mineName(rawName);
        // Cleared before createMine, so if the region is rejected as too large the session keeps
        // this name, and re-picking a corner retries creation under it.
        session.waitingForName(false);
        createMine(player, session, rawName);
    }

    private void complete(Player player, SelectionSession session) {
        Location first = session.positionOne();
        Location second = session.positionTwo();
        // The session is kept, so the player can move one corner into the other's world. A name
        // asked for before is asked for again once both corners share a world.
        if (first.getWorld() == null || second.getWorld() == null || !first.getWorld().equals(second.getWorld())) {
            session.waitingForName(false);
            languageService.send(player, "selection.different-worlds");
            return;
        }

        languageService.send(player, "selection.area-complete");

        // A redefine targets a mine that exists, so it branches off before the name checks.
        if (session.redefine()) {
            redefine(player, session);
            return;
        }

        // Sessions started by startWandSelection or ensureSession carry no name and stop here to
        // wait for chat input.
        if (session.mineName() == null || session.mineName().isBlank()) {
            session.waitingForName(true);
            languageService.send(player, "selection.enter-mine-name");
            return;
        }

        // A name bound at start is checked only now, and a clash ends the whole session instead of
        // asking again.
        if (mineManager.getMine(session.mineName()).isPresent()) {
            languageService.send(player, "mine.exists", null, Map.of("mine", session.mineName()));
            sessions.remove(player.getUniqueId());
            return;
        }

        createMine(player, session, session.mineName());
    }

    /**
     * The session is kept, so re-picking a corner opens the confirmation again with the new
     * region.
     */
    private void redefine(Player player, SelectionSession session) {
        Mine mine = mineManager.getMine(session.mineName()).orElse(null);
        if (mine == null) {
            sessions.remove(player.getUniqueId());
            languageService.send(player, "mine.not-found", null, Map.of("mine", session.mineName()));
            return;
        }
        // A region that is too large leaves the session, including any region stored by an earlier
        // pick, unchanged.
        CuboidRegion region = selectedRegion(player, session);
        if (region == null) {
            return;
        }
        // Stored before the menu opens, so confirmRedefine applies exactly the region the menu
        // compares with the old one.
        session.redefineRegion(region);
        if (plugin instanceof AxoMinesPlugin axoMinesPlugin) {
            // Opened on the player's entity scheduler, showing the mine's current region beside
            // the new one.
            axoMinesPlugin.schedulerService().entity(player, () -> axoMinesPlugin.menuService().openRedefineConfirmation(player, mine, mine.getRegion(), region));
        }
    }

    private void createMine(Player player, SelectionSession session, String mineName) {
        CuboidRegion region = selectedRegion(player, session);
        if (region == null) {
            return;
        }

        // The session is removed only after the mine exists, and the editor then opens at page 0
        // on the player's entity scheduler.
        Mine mine = mineManager.createMine(mineName, player, region);
        sessions.remove(player.getUniqueId());
        languageService.send(player, "mine.created", mine, Map.of("mine", mine.getName()));
        if (plugin instanceof AxoMinesPlugin axoMinesPlugin) {
            axoMinesPlugin.schedulerService().entity(player, () -> axoMinesPlugin.menuService().openEditor(player, mine, 0));
        }
    }

    /**
     * Null when the region is too large.
     */
    private CuboidRegion selectedRegion(Player player, SelectionSession session) {
        Location first = session.positionOne();
        Location second = session.positionTwo();
        // Takes the first corner's world, which complete has already required the second corner to
        // share; corners are passed in pick order, unsorted.
        CuboidRegion region = new CuboidRegion(
                first.getWorld().getName(),
                first.getBlockX(), first.getBlockY(), first.getBlockZ(),
                second.getBlockX(), second.getBlockY(), second.getBlockZ()
        );
        // A volume exactly equal to the limit is still accepted.
        if (region.volume() > configurationService.maxRegionVolume()) {
            player.sendMessage("Region too large. Limit: " + configurationService.maxRegionVolume());
            return null;
        }
        return region;
    }

    private SelectionSession startSession(Player player, String mineName, boolean giveWand) {
        // Expiry is fixed here: with a 5-minute setting, a session started at 12:00 expires after
        // 12:05, and setting corners does not extend it.
        SelectionSession session = new SelectionSession(
                player.getUniqueId(),
                mineName,
                Instant.now().plus(Duration.ofMinutes(configurationService.selectionExpireMinutes()))
        );
        // Overwrites any existing session for the player, including a redefine in progress.
        sessions.put(player.getUniqueId(), session);

        if (giveWand) {
            Map<Integer, ItemStack> leftovers = player.getInventory().addItem(createWand(player));
            // addItem returns the stacks that did not fit, so with a full inventory the wand is
            // dropped at the player's feet.
            leftovers.values().forEach(item -> player.getWorld().dropItemNaturally(player.getLocation(), item));
        }
        return session;
    }

    /**
     * Returns null when the name is valid, otherwise the language key of the first failed check.
     */
    public String validateMineName(String rawName) {
        // Length is checked before the pattern, so a name that is too short reports its length
        // even if it also has bad characters.
        if (rawName.length() < configurationService.mineNameMinLength()) {
            return "selection.name-too-short";
        }
        if (rawName.length() > configurationService.mineNameMaxLength()) {
            return "selection.name-too-long";
        }

        try {
            // Compiled from config on every call; matches() requires the whole name to fit the
            // pattern.
            Pattern pattern = Pattern.compile(configurationService.mineNameRegex());
            return pattern.matcher(rawName).matches() ? null : "selection.invalid-name";
        } catch (PatternSyntaxException exception) {
            // A broken configured pattern logs this warning on every validation call.
            plugin.getLogger().warning("Invalid selection.naming.regex in config.yml. Falling back to default mine name validation.");
            // The fallback allows only ASCII letters, digits, underscore and hyphen: "gold-mine_2"
            // passes, "gold mine" fails on the space.
            return Pattern.compile("^[a-zA-Z0-9_-]+$").matcher(rawName).matches() ? null : "selection.invalid-name";
        }
    }

    /**
     * The same min and max placeholders that handleNameInput builds for its validation messages.
     */
    public Map<String, String> nameValidationPlaceholders() {
        return Map.of(
                "min", Integer.toString(configurationService.mineNameMinLength()),
                "max", Integer.toString(configurationService.mineNameMaxLength())
        );
    }

    private void visualize(Player player, SelectionSession session) {
        // Prefers the second corner whenever it is set, so re-picking the first corner still shows
        // the second corner's coordinates.
        Location base = session.positionTwo() == null ? session.positionOne() : session.positionTwo();
        if (base == null) {
            return;
        }

        if (configurationService.selectionActionbarEnabled()) {
            player.sendActionBar(languageService.render(player, null, "<aqua>AxoMines</aqua> <gray>|</gray> <white>" + base.getBlockX() + ", " + base.getBlockY() + ", " + base.getBlockZ() + "</white>", Map.of()));
        }
        if (configurationService.selectionTitlesEnabled()) {
            player.showTitle(Title.title(
                    languageService.render(player, null, "<aqua>AxoMines</aqua>", Map.of()),
                    languageService.render(player, null, "<gray>" + base.getBlockX() + ", " + base.getBlockY() + ", " + base.getBlockZ() + "</gray>", Map.of())
            ));
        }
        if (configurationService.selectionParticlesEnabled()) {
            // Eight end-rod particles around the block's top center, shown only to this player,
            // with a click sound played at the block.
            player.spawnParticle(Particle.END_ROD, base.clone().add(0.5, 1.0, 0.5), 8, 0.25, 0.25, 0.25, 0.0);
            player.playSound(base, Sound.UI_BUTTON_CLICK, 0.7f, 1.2f);
        }
        // The outline appears only once both corners exist.
        if (configurationService.selectionBorderEnabled() && session.complete()) {
            drawBorder(player, session.positionOne(), session.positionTwo());
        }
    }

    /**
     * Draws the 12 edges of the box: each loop walks one axis and emits four parallel edges at the
     * min and max of the other two axes, so each corner is drawn by all three loops.
     */
    private void drawBorder(Player player, Location first, Location second) {
        int minX = Math.min(first.getBlockX(), second.getBlockX());
        int minY = Math.min(first.getBlockY(), second.getBlockY());
        int minZ = Math.min(first.getBlockZ(), second.getBlockZ());
        int maxX = Math.max(first.getBlockX(), second.getBlockX());
        int maxY = Math.max(first.getBlockY(), second.getBlockY());
        int maxZ = Math.max(first.getBlockZ(), second.getBlockZ());
        int step = configurationService.selectionBorderParticleStep();

        // With step 2 and x from 0 to 5, particles fall at 0, 2 and 4, so the far face is reached
        // only when the span is a multiple of the step.
        for (int x = minX; x <= maxX; x += step) {
            cornerParticle(player, x, minY, minZ, first);
            cornerParticle(player, x, minY, maxZ, first);
            cornerParticle(player, x, maxY, minZ, first);
            cornerParticle(player, x, maxY, maxZ, first);
        }
        for (int y = minY; y <= maxY; y += step) {
            cornerParticle(player, minX, y, minZ, first);
            cornerParticle(player, minX, y, maxZ, first);
            cornerParticle(player, maxX, y, minZ, first);
            cornerParticle(player, maxX, y, maxZ, first);
        }
        for (int z = minZ; z <= maxZ; z += step) {
            cornerParticle(player, minX, minY, z, first);
            cornerParticle(player, minX, maxY, z, first);
            cornerParticle(player, maxX, minY, z, first);
            cornerParticle(player, maxX, maxY, z, first);
        }
    }

    private void cornerParticle(Player player, int x, int y, int z, Location template) {
        // Takes only the world from the template and centers the particle in the block by adding
        // 0.5 on each axis.
        player.spawnParticle(Particle.END_ROD, new Location(template.getWorld(), x + 0.5, y + 0.5, z + 0.5), 1, 0.0, 0.0, 0.0, 0.0);
    }

    /**
     * Block coordinates as x, y and z placeholders for the pos1 and pos2 messages.
     */
    private Map<String, String> coordinates(Location location) {
        return Map.of(
                "x", Integer.toString(location.getBlockX()),
                "y", Integer.toString(location.getBlockY()),
                "z", Integer.toString(location.getBlockZ())
        );
    }
}
