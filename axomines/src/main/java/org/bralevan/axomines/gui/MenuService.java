/*
 * Builds and runs the plugin's chest menus (main menu, paged mine list, mine editor, block palette
 * and per-block reward screens, timer, stats, advanced settings and confirmations), taking layouts
 * from YAML files that reload() loads. Each open inventory is owned by an AxoMenuHolder recording
 * screen type, mine name, a context string and a page. Each button stores its action, mine, block,
 * number, reward id and configured messages, commands and sound in its persistent data container.
 * onClick reads that data back, checks permission and dispatches; most actions change the Mine,
 * save it through MineManager and reopen a screen.
 */
package org.bralevan.axomines.gui;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bralevan.axomines.AxoMinesPlugin;
import org.bralevan.axomines.api.event.MineEditEvent;
import org.bralevan.axomines.config.ConfigurationService;
import org.bralevan.axomines.lang.LanguageService;
import org.bralevan.axomines.mines.CuboidRegion;
import org.bralevan.axomines.mines.Mine;
import org.bralevan.axomines.mines.MineBlockEntry;
import org.bralevan.axomines.mines.MineDropSettings;
import org.bralevan.axomines.mines.MineManager;
import org.bralevan.axomines.mines.MinePermissionSettings;
import org.bralevan.axomines.mines.MineRegion;
import org.bralevan.axomines.mines.ResetCause;
import org.bralevan.axomines.placeholders.PlaceholderService;
import org.bralevan.axomines.rewards.Reward;
import org.bralevan.axomines.rewards.RewardType;
import org.bralevan.axomines.scheduler.ScheduledTaskHandle;
import org.bralevan.axomines.utils.ItemStacks;
import org.bralevan.axomines.utils.TimeFormatter;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Registered as a Listener so its handlers receive clicks, drags, chat, commands and quits.
 * reload() must run before any open method, because the seven menu configuration fields stay null
 * until then and every screen reads from them.
 */
public final class MenuService implements Listener {
    /**
     * Context value stored in the holder of a mine list opened through openPublicMineList.
     * isPublicMineList compares against it, and in that view the back button closes the menu
     * instead of going to the main menu.
     */
    private static final String PUBLIC_MINE_LIST_CONTEXT = "public";
    /**
     * Default content area: the inner seven-by-four block of a 54-slot chest, which skips columns
     * 0 and 8 and rows 0 and 5. For example, row 1 covers slots 9 to 17, and dropping both border
     * columns leaves 10 to 16. contentSlots uses this list whenever a menu section names no slots
     * of its own.
     */
    private static final int[] CONTENT_SLOTS = {
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34,
            37, 38, 39, 40, 41, 42, 43
    };

    private final AxoMinesPlugin plugin;
    private final ConfigurationService configurationService;
    private final LanguageService languageService;
    private final PlaceholderService placeholderService;
    private final MineManager mineManager;
    /**
     * Keys for the values written into each button's persistent data container and read back in
     * onClick. Their string names end up on items inside inventories that are already open, so
     * renaming a key makes those buttons read as having no value, which for the action key means
     * NONE.
     */
    private final NamespacedKey actionKey;
    private final NamespacedKey mineKey;
    /**
     * Holds a signed LONG delta, such as -300 seconds on the timer screen or +5 on the chance
     * screen, which adjustTime and adjustBlockChance read with getOrDefault and a default of 0.
     */
    private final NamespacedKey numberKey;
    private final NamespacedKey materialKey;
    private final NamespacedKey rewardKey;
    /**
     * The messages key and both command keys hold several lines joined with a newline (see
     * setPersistentLines). The click sound key holds "name|volume|pitch", which playMenuClickSound
     * splits apart.
     */
    private final NamespacedKey messagesKey;
    private final NamespacedKey playerCommandsKey;
    private final NamespacedKey consoleCommandsKey;
    private final NamespacedKey clickSoundKey;
    /**
     * Maps a player UUID to the mine and block that are waiting for a typed command reward. It is
     * read from the asynchronous chat handler as well as from click and command handling, which is
     * why it is a concurrent map.
     */
    private final Map<UUID, PendingCommandReward> pendingCommandRewards = new ConcurrentHashMap<>();
    /**
     * Starts as the no-op handle so that the first reload() can call cancel() without a null
     * check.
     */
    private ScheduledTaskHandle mineListUpdateTask = ScheduledTaskHandle.NOOP;

    /**
     * Menu layouts, one per file under menus/. Each field is replaced as a whole on every
     * reload(), and each one falls back to the bundled copy or to an empty configuration when its
     * file cannot be read.
     */
    private YamlConfiguration mainMenu;
    private YamlConfiguration editorMenu;
    private YamlConfiguration minesMenu;
    private YamlConfiguration blockEditorMenu;
    private YamlConfiguration rewardsMenu;
    private YamlConfiguration confirmationsMenu;
    private YamlConfiguration settingsMenu;

    public MenuService(
            AxoMinesPlugin plugin,
            ConfigurationService configurationService,
            LanguageService languageService,
            PlaceholderService placeholderService,
            MineManager mineManager
    ) {
        this.plugin = plugin;
        this.configurationService = configurationService;
        this.languageService = languageService;
        this.placeholderService = placeholderService;
        this.mineManager = mineManager;
        // Every key is created in the plugin's own namespace, so these values never collide with
        // data that other plugins write to the same items.
        this.actionKey = new NamespacedKey(plugin, "menu_action");
        this.mineKey = new NamespacedKey(plugin, "menu_mine");
        this.numberKey = new NamespacedKey(plugin, "menu_number");
        this.materialKey = new NamespacedKey(plugin, "menu_material");
        this.rewardKey = new NamespacedKey(plugin, "menu_reward");
        this.messagesKey = new NamespacedKey(plugin, "menu_messages");
        this.playerCommandsKey = new NamespacedKey(plugin, "menu_player_commands");
        this.consoleCommandsKey = new NamespacedKey(plugin, "menu_console_commands");
        this.clickSoundKey = new NamespacedKey(plugin, "menu_click_sound");
    }

    /**
     * Loads all seven menu files first and then restarts the updater, so the timer picks up the
     * current guiUpdateTicks period and its first redraw already uses the new layouts.
     */
    public void reload() {
        mainMenu = loadMenu("main.yml");
        editorMenu = loadMenu("editor.yml");
        minesMenu = loadMenu("mines.yml");
        blockEditorMenu = loadMenu("block-editor.yml");
        rewardsMenu = loadMenu("rewards.yml");
        confirmationsMenu = loadMenu("confirmations.yml");
        settingsMenu = loadMenu("settings.yml");
        restartMineListUpdater();
    }

    /**
     * Stops the periodic mine-list redraw and forgets every pending command prompt. A player who
     * was in the middle of a prompt afterwards chats normally, because onChat and onCommand only
     * act on players found in the map.
     */
    public void shutdown() {
        mineListUpdateTask.cancel();
        pendingCommandRewards.clear();
    }

    /**
     * The holder has to exist before createInventory is called, but it can only be given the
     * inventory afterwards. Every open method therefore follows the same three steps: create the
     * holder, create the inventory, then attach it.
     */
    public void openMain(Player player) {
        AxoMenuHolder holder = new AxoMenuHolder("main", null, 0);
        Inventory inventory = createConfiguredInventory(player, holder, mainMenu, null);
        holder.inventory(inventory);
        player.openInventory(inventory);
    }

    public void openMineList(Player player, int page) {
        openMineList(player, page, false);
    }

    public void openPublicMineList(Player player, int page) {
        openMineList(player, page, true);
    }

    /**
     * Clamps the requested page into range before building the holder and the title. With 30 mines
     * and 28 slots, ceil(30/28) is 2, so maxPage is 1; page 5 becomes 1 and page -1 becomes 0.
     * With no mines, ceil gives 0, so maxPage is max(0, -1) = 0. The title's page placeholder is
     * the page plus one.
     */
    private void openMineList(Player player, int page, boolean publicView) {
        List<Mine> mines = new ArrayList<>(mineManager.sortedMines());
        int[] contentSlots = contentSlots(minesMenu, "mine-item", menuSize(minesMenu, 54));
        int maxPage = Math.max(0, (int) Math.ceil((double) mines.size() / contentSlots.length) - 1);
        int safePage = Math.max(0, Math.min(page, maxPage));
        AxoMenuHolder holder = new AxoMenuHolder("mines", null, publicView ? PUBLIC_MINE_LIST_CONTEXT : null, safePage);
        Inventory inventory = Bukkit.createInventory(
                holder,
                menuSize(minesMenu, 54),
                languageService.render(player, null, menuTitle(player, minesMenu, "<gradient:#00d4ff:#7c4dff>Minas</gradient> <gray>%page%</gray>"), localPlaceholders(minesMenu, Map.of("page", Integer.toString(safePage + 1))))
        );
        holder.inventory(inventory);
        renderMineList(player, inventory, safePage, publicView);
        player.openInventory(inventory);
    }

    /**
     * Repaints the whole inventory in place. It fills the background first so that slots left over
     * from an earlier render, for example after mines were deleted, are cleared before the mine
     * items are placed. This method is shared by the first open and by the periodic refresh.
     */
    private void renderMineList(Player player, Inventory inventory, int page, boolean publicView) {
        fillConfigured(inventory, minesMenu, player, null, Map.of());
        List<Mine> mines = new ArrayList<>(mineManager.sortedMines());
        int[] contentSlots = contentSlots(minesMenu, "mine-item", inventory.getSize());
        int maxPage = Math.max(0, (int) Math.ceil((double) mines.size() / contentSlots.length) - 1);
        int safePage = Math.max(0, Math.min(page, maxPage));
        int start = safePage * contentSlots.length;
        // Fills content slots in order from the page's first mine and stops at whichever runs out
        // first, slots or mines. With 30 mines on page 1, start is 28, so only slots 0 and 1 of
        // the content list receive items.
        for (int i = 0; i < contentSlots.length && start + i < mines.size(); i++) {
            Mine mine = mines.get(start + i);
            // Players without axomines.edit, and without admin, get items with action NONE, so
            // clicking a mine in their list opens nothing.
            boolean canEdit = hasMenuPermission(player, "axomines.edit");
            ItemStack item = new ItemStack(mineListMaterial(mine));
            ItemMeta meta = item.getItemMeta();
            meta.displayName(languageService.render(player, mine, minesMenu.getString("mine-item.name", "<aqua><bold>%axomines_mine_name%</bold></aqua>"), Map.of()));
            Map<String, String> values = localPlaceholders(minesMenu, Map.of(
                    "mine_status", mine.isActive() ? "<green>Activa</green>" : "<gray>Inactiva</gray>",
                    "mine_resetting_status", mine.isResetting() ? "<yellow>Si</yellow>" : "<gray>No</gray>",
                    "mine_action_hint", canEdit ? "<dark_gray>Click para editar</dark_gray>" : "<dark_gray>Solo lectura</dark_gray>"
            ));
            meta.lore(minesMenu.getStringList("mine-item.lore").stream()
                    .map(line -> languageService.render(player, mine, line, values))
                    .toList());
            meta.setEnchantmentGlintOverride(mineListGlow(mine));
            // The mine name goes on the item itself because the mine-list holder carries no mine
            // name, and onClick prefers the item's mine key over the holder's.
            meta.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, canEdit ? MenuAction.OPEN_EDITOR.name() : MenuAction.NONE.name());
            meta.getPersistentDataContainer().set(mineKey, PersistentDataType.STRING, mine.getName());
            item.setItemMeta(meta);
            setInventoryItem(inventory, contentSlots[i], item);
        }

        // The back button is always placed. The previous button appears only after page 0, and the
        // next button only before the last page, so neither can be clicked into an empty page.
        setInventoryItem(inventory, buttonSlot(minesMenu, "back", 45), mineListBackButton(player, publicView));
        if (safePage > 0) {
            setInventoryItem(inventory, buttonSlot(minesMenu, "previous", 48), configuredButton(player, null, buttonSection(minesMenu, "previous")));
        }
        if (safePage < maxPage) {
            setInventoryItem(inventory, buttonSlot(minesMenu, "next", 50), configuredButton(player, null, buttonSection(minesMenu, "next")));
        }
    }

    /**
     * When syncing is on (the default), the icon is the palette's primary block, but only if that
     * material has an item form, since some blocks cannot be shown as items. Otherwise the active
     * or inactive material from the configuration is used, and an unknown name falls back to STONE
     * through material().
     */
    private Material mineListMaterial(Mine mine) {
        if (minesMenu.getBoolean("mine-item.sync-material-with-primary-block", true)) {
            Material primary = mine.getPalette().primaryMaterial();
            if (primary.isItem()) {
                return primary;
            }
        }
        String path = mine.isActive() ? "mine-item.active-material" : "mine-item.inactive-material";
        return material(minesMenu.getString(path, mine.isActive() ? "LIME_DYE" : "GRAY_DYE"));
    }

    /**
     * Without a configured value, active mines glow and inactive ones do not.
     */
    private boolean mineListGlow(Mine mine) {
        String path = mine.isActive() ? "mine-item.active-glow" : "mine-item.inactive-glow";
        return minesMenu.getBoolean(path, mine.isActive());
    }

    /**
     * In the public view, the "close" section is used when it exists, and the action is forced to
     * CLOSE_MENU whatever that section says. A public viewer therefore cannot follow the back
     * button into the main menu.
     */
    private ItemStack mineListBackButton(Player player, boolean publicView) {
        ConfigurationSection section = publicView && buttonSection(minesMenu, "close") != null
                ? buttonSection(minesMenu, "close")
                : buttonSection(minesMenu, "back");
        ItemStack item = configuredButton(player, null, section);
        if (publicView) {
            setAction(item, MenuAction.CLOSE_MENU);
        }
        return item;
    }

    /**
     * Cancels the previous timer before scheduling a new one, so repeated reloads never leave two
     * redraw timers running. The configured tick count serves as both the first delay and the
     * period.
     */
    private void restartMineListUpdater() {
        mineListUpdateTask.cancel();
        long period = configurationService.guiUpdateTicks();
        mineListUpdateTask = plugin.schedulerService().globalTimer(this::refreshOpenMineLists, period, period);
    }

    /**
     * The global timer only fans out. Each player's check and redraw runs on that player's own
     * entity scheduler, not on the timer's thread.
     */
    private void refreshOpenMineLists() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            plugin.schedulerService().entity(player, () -> refreshOpenMineList(player));
        }
    }

    /**
     * Does nothing unless the player's top inventory is one of these mine lists. If the stored
     * page no longer exists, for example because mines were deleted, the list is reopened at the
     * clamped page so that the title, which is only set when an inventory is created, shows the
     * right number. Otherwise the list is redrawn in place.
     */
    private void refreshOpenMineList(Player player) {
        Inventory inventory = player.getOpenInventory().getTopInventory();
        if (!(inventory.getHolder() instanceof AxoMenuHolder holder) || !holder.type().equals("mines")) {
            return;
        }
        int safePage = safeMineListPage(holder.page());
        if (safePage != holder.page()) {
            openMineList(player, safePage, isPublicMineList(holder));
            return;
        }
        renderMineList(player, inventory, holder.page(), isPublicMineList(holder));
    }

    /**
     * Same clamp as openMineList, computed from the total mine count and the menu's content slot
     * count. For example, 10 mines with 28 slots gives maxPage 0, so any stored page comes back as
     * 0.
     */
    private int safeMineListPage(int page) {
        int[] contentSlots = contentSlots(minesMenu, "mine-item", menuSize(minesMenu, 54));
        int maxPage = Math.max(0, (int) Math.ceil((double) mineManager.getMines().size() / contentSlots.length) - 1);
        return Math.max(0, Math.min(page, maxPage));
    }

    /**
     * Calls equals on the constant, so a holder whose context is null reads as a normal,
     * non-public list.
     */
    private boolean isPublicMineList(AxoMenuHolder holder) {
        return PUBLIC_MINE_LIST_CONTEXT.equals(holder.context());
    }

    /**
     * Builds the configured layout first, then overwrites the toggle slot (default 40) and the
     * multiplier slot (default 38) with buttons that reflect the mine's current state. The page
     * stored in the holder is what openPrevious uses to go back to the mine list.
     */
    public void openEditor(Player player, Mine mine, int page) {
        AxoMenuHolder holder = new AxoMenuHolder("editor", mine.getName(), page);
        Inventory inventory = createConfiguredInventory(player, holder, editorMenu, mine);
        holder.inventory(inventory);
        setInventoryItem(inventory, buttonSlot(editorMenu, "toggle", 40), toggleButton(player, mine, mine.isActive(), MenuAction.TOGGLE_MINE, "<white>Activar/desactivar", buttonSection(editorMenu, "toggle")));
        setInventoryItem(inventory, buttonSlot(editorMenu, "multiplier", 38), multiplierButton(player, mine, buttonSection(editorMenu, "multiplier")));
        player.openInventory(inventory);
    }

    /**
     * Shows one item per palette entry, in palette order, up to the number of content slots; any
     * entries beyond that are not shown. Each item opens that block's detail screen. New blocks
     * are added through onClick and onDrag by dropping a cursor item on the top inventory or
     * clicking a block in the player's own inventory.
     */
    public void openBlocks(Player player, Mine mine) {
        AxoMenuHolder holder = new AxoMenuHolder("blocks", mine.getName(), 0);
        Inventory inventory = Bukkit.createInventory(
                holder,
                menuSize(blockEditorMenu, 54),
                languageService.render(player, mine, menuTitle(player, blockEditorMenu, "<gradient:#00d4ff:#7c4dff>Bloques</gradient> <white>%axomines_mine_name%</white>"), Map.of())
        );
        holder.inventory(inventory);
        fillConfigured(inventory, blockEditorMenu, player, mine, Map.of());

        int[] blockSlots = contentSlots(blockEditorMenu, "block-item", inventory.getSize());
        int index = 0;
        for (MineBlockEntry entry : mine.getPalette().entries()) {
            if (index >= blockSlots.length) {
                break;
            }
            ItemStack item = new ItemStack(entry.material());
            ItemMeta meta = item.getItemMeta();
            Map<String, String> values = Map.of(
                    "block", entry.material().name(),
                    "chance", formatChance(entry.chance()),
                    "rewards", Integer.toString(rewardsForBlock(mine, entry.material()).size())
            );
            meta.displayName(languageService.render(player, mine, blockEditorMenu.getString("block-item.name", "<aqua>%block%</aqua>"), values));
            meta.lore(blockEditorMenu.getStringList("block-item.lore").stream()
                    .map(line -> languageService.render(player, mine, line, values))
                    .toList());
            meta.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, MenuAction.OPEN_BLOCK_DETAIL.name());
            meta.getPersistentDataContainer().set(materialKey, PersistentDataType.STRING, entry.material().name());
            item.setItemMeta(meta);
            setInventoryItem(inventory, blockSlots[index++], item);
        }

        // When free content slots remain, the hint goes into the first one after the last block.
        // Math.min keeps the index within the array. If the empty-hint section is missing,
        // configuredButton places its barrier placeholder there.
        if (mine.getPalette().entries().size() < blockSlots.length) {
            setInventoryItem(inventory, blockSlots[Math.min(index, blockSlots.length - 1)], configuredButton(player, mine, blockEditorMenu.getConfigurationSection("empty-hint")));
        }
        setInventoryItem(inventory, buttonSlot(blockEditorMenu, "back", 45), configuredButton(player, mine, buttonSection(blockEditorMenu, "back")));
        setInventoryItem(inventory, buttonSlot(blockEditorMenu, "save", 49), configuredButton(player, mine, buttonSection(blockEditorMenu, "save")));
        player.openInventory(inventory);
    }

    /**
     * A stale button can name a block that has since been removed from the palette; in that case
     * the block list opens instead. The holder's context holds the block name, which openPrevious
     * and the capture handlers turn back into a Material.
     */
    public void openBlockDetail(Player player, Mine mine, Material block) {
        MineBlockEntry entry = blockEntry(mine, block).orElse(null);
        if (entry == null) {
            openBlocks(player, mine);
            return;
        }
        Map<String, String> values = blockValues(mine, block, entry);
        AxoMenuHolder holder = new AxoMenuHolder("block_detail", mine.getName(), block.name(), 0);
        Inventory inventory = Bukkit.createInventory(
                holder,
                27,
                languageService.render(player, mine, blockEditorMenu.getString("detail-title", "<gradient:#00d4ff:#7c4dff>%block%</gradient> <white>%axomines_mine_name%</white>"), values)
        );
        holder.inventory(inventory);
        fillConfigured(inventory, blockEditorMenu, player, mine, values);
        // This screen is always 27 slots, with fixed positions: info at 4, chance at 10, remove at
        // 13, rewards at 16 and back at 22. Each button carries the block in the material key so
        // its handler knows which entry to act on.
        setInventoryItem(inventory, 4, blockInfo(player, mine, block, values));
        setInventoryItem(inventory, 10, blockButton(player, mine, Material.COMPARATOR, "<aqua>Porcentaje", MenuAction.OPEN_BLOCK_CHANCE, block));
        setInventoryItem(inventory, 13, blockButton(player, mine, Material.BARRIER, "<red>Eliminar bloque", MenuAction.BLOCK_REMOVE, block));
        setInventoryItem(inventory, 16, blockButton(player, mine, Material.CHEST, "<gold>Recompensas", MenuAction.OPEN_BLOCK_REWARDS, block));
        setInventoryItem(inventory, 22, blockButton(player, mine, Material.ARROW, "<gray>Volver a bloques", MenuAction.OPEN_BLOCKS, block));
        player.openInventory(inventory);
    }

    /**
     * The four adjust buttons store signed deltas of -5, -1, +1 and +5 in the number key. The
     * paper in the middle shows the current chance and has action NONE.
     */
    public void openBlockChance(Player player, Mine mine, Material block) {
        MineBlockEntry entry = blockEntry(mine, block).orElse(null);
        if (entry == null) {
            openBlocks(player, mine);
            return;
        }
        Map<String, String> values = blockValues(mine, block, entry);
        AxoMenuHolder holder = new AxoMenuHolder("block_chance", mine.getName(), block.name(), 0);
        Inventory inventory = Bukkit.createInventory(
                holder,
                27,
                languageService.render(player, mine, blockEditorMenu.getString("chance-title", "<gradient:#00d4ff:#7c4dff>Porcentaje</gradient> <white>%block%</white>"), values)
        );
        holder.inventory(inventory);
        fillConfigured(inventory, blockEditorMenu, player, mine, values);
        setInventoryItem(inventory, 4, blockInfo(player, mine, block, values));
        setInventoryItem(inventory, 10, blockNumberButton(player, mine, Material.RED_DYE, "<red>-5%", MenuAction.BLOCK_CHANCE_ADJUST, block, -5));
        setInventoryItem(inventory, 11, blockNumberButton(player, mine, Material.ORANGE_DYE, "<gold>-1%", MenuAction.BLOCK_CHANCE_ADJUST, block, -1));
        setInventoryItem(inventory, 13, blockButton(player, mine, Material.PAPER, "<yellow>Porcentaje: <white>" + formatChance(entry.chance()) + "%", MenuAction.NONE, block));
        setInventoryItem(inventory, 15, blockNumberButton(player, mine, Material.LIME_DYE, "<green>+1%", MenuAction.BLOCK_CHANCE_ADJUST, block, 1));
        setInventoryItem(inventory, 16, blockNumberButton(player, mine, Material.EMERALD, "<green>+5%", MenuAction.BLOCK_CHANCE_ADJUST, block, 5));
        setInventoryItem(inventory, 22, blockButton(player, mine, Material.ARROW, "<gray>Volver", MenuAction.OPEN_BLOCK_DETAIL, block));
        player.openInventory(inventory);
    }

    /**
     * Lists only ITEM rewards whose block filter is this block. With an item on the cursor,
     * clicking a top slot captures it as a reward instead of pressing the button under it. The
     * fixed buttons at 45, 49 and 53 are placed after the content, so they replace anything in
     * those slots.
     */
    public void openBlockRewards(Player player, Mine mine, Material block) {
        MineBlockEntry entry = blockEntry(mine, block).orElse(null);
        if (entry == null) {
            openBlocks(player, mine);
            return;
        }
        Map<String, String> values = blockValues(mine, block, entry);
        AxoMenuHolder holder = new AxoMenuHolder("block_rewards", mine.getName(), block.name(), 0);
        Inventory inventory = Bukkit.createInventory(
                holder,
                54,
                languageService.render(player, mine, blockEditorMenu.getString("rewards-title", "<gradient:#00d4ff:#7c4dff>Items</gradient> <white>%block%</white>"), values)
        );
        holder.inventory(inventory);
        fillConfigured(inventory, blockEditorMenu, player, mine, values);

        List<Reward> rewards = rewardsForBlock(mine, block, RewardType.ITEM);
        int[] rewardSlots = contentSlots(blockEditorMenu, "block-detail.reward-item", inventory.getSize());
        int index = 0;
        for (Reward reward : rewards) {
            if (index >= rewardSlots.length) {
                break;
            }
            setInventoryItem(inventory, rewardSlots[index++], rewardButton(player, mine, block, reward));
        }
        // The empty notice goes to slot 22 only when there are no rewards at all. A configured
        // block-detail.empty-rewards section takes priority over the built-in chest item.
        if (rewards.isEmpty()) {
            ConfigurationSection emptyRewards = blockEditorMenu.getConfigurationSection("block-detail.empty-rewards");
            setInventoryItem(
                    inventory,
                    22,
                    emptyRewards == null
                            ? info(player, Material.CHEST, "<gray>Sin items", "<white>Agrega items para este bloque.</white>")
                            : configuredButton(player, mine, emptyRewards)
            );
        }
        setInventoryItem(inventory, 45, blockButton(player, mine, Material.ARROW, "<gray>Volver", MenuAction.OPEN_BLOCK_DETAIL, block));
        setInventoryItem(inventory, 49, blockButton(player, mine, Material.HOPPER, "<green>Agregar item del cursor", MenuAction.BLOCK_CAPTURE_ITEM_REWARD, block));
        setInventoryItem(inventory, 53, blockButton(player, mine, Material.COMMAND_BLOCK, "<gold>Comandos", MenuAction.OPEN_BLOCK_COMMANDS, block));
        player.openInventory(inventory);
    }

    /**
     * Lists only COMMAND rewards for this block. The add button does not capture an item; it
     * starts the chat prompt handled by promptCommandReward and handleCommandRewardInput.
     */
    public void openBlockCommands(Player player, Mine mine, Material block) {
        MineBlockEntry entry = blockEntry(mine, block).orElse(null);
        if (entry == null) {
            openBlocks(player, mine);
            return;
        }
        Map<String, String> values = blockValues(mine, block, entry);
        AxoMenuHolder holder = new AxoMenuHolder("block_commands", mine.getName(), block.name(), 0);
        Inventory inventory = Bukkit.createInventory(
                holder,
                54,
                languageService.render(player, mine, blockEditorMenu.getString("commands-title", "<gradient:#00d4ff:#7c4dff>Comandos</gradient> <white>%block%</white>"), values)
        );
        holder.inventory(inventory);
        fillConfigured(inventory, blockEditorMenu, player, mine, values);

        List<Reward> rewards = rewardsForBlock(mine, block, RewardType.COMMAND);
        int[] rewardSlots = contentSlots(blockEditorMenu, "block-detail.reward-item", inventory.getSize());
        int index = 0;
        for (Reward reward : rewards) {
            if (index >= rewardSlots.length) {
                break;
            }
            setInventoryItem(inventory, rewardSlots[index++], rewardButton(player, mine, block, reward));
        }
        if (rewards.isEmpty()) {
            setInventoryItem(inventory, 22, info(player, Material.COMMAND_BLOCK, "<gray>Sin comandos", "<white>Agrega comandos para este bloque.</white>"));
        }
        setInventoryItem(inventory, 45, blockButton(player, mine, Material.ARROW, "<gray>Volver a items", MenuAction.OPEN_BLOCK_REWARDS, block));
        setInventoryItem(inventory, 49, blockButton(player, mine, Material.COMMAND_BLOCK, "<gold>Agregar comando", MenuAction.BLOCK_PROMPT_COMMAND_REWARD, block));
        player.openInventory(inventory);
    }

    /**
     * Shows every reward of the mine, whatever its block filter, up to the number of content
     * slots. The capture, back and save buttons are placed after the reward items and replace any
     * reward drawn in their slots.
     */
    public void openRewards(Player player, Mine mine) {
        AxoMenuHolder holder = new AxoMenuHolder("rewards", mine.getName(), 0);
        Inventory inventory = Bukkit.createInventory(
                holder,
                menuSize(rewardsMenu, 54),
                languageService.render(player, mine, menuTitle(player, rewardsMenu, "<gradient:#00d4ff:#7c4dff>Recompensas</gradient> <white>%axomines_mine_name%</white>"), Map.of())
        );
        holder.inventory(inventory);
        fillConfigured(inventory, rewardsMenu, player, mine, Map.of());

        int[] rewardSlots = contentSlots(rewardsMenu, "reward-item", inventory.getSize());
        int index = 0;
        for (Reward reward : mine.getRewards()) {
            if (index >= rewardSlots.length) {
                break;
            }
            ItemStack item = rewardDisplayItem(reward);
            ItemMeta meta = item.getItemMeta();
            Map<String, String> values = Map.of(
                    "reward", reward.id(),
                    "type", reward.type().name(),
                    "chance", formatChance(reward.chance())
            );
            meta.displayName(languageService.render(player, mine, rewardsMenu.getString("reward-item.name", "<gold>%reward%</gold>"), values));
            meta.lore(rewardsMenu.getStringList("reward-item.lore").stream()
                    .map(line -> languageService.render(player, mine, line, values))
                    .toList());
            item.setItemMeta(meta);
            setInventoryItem(inventory, rewardSlots[index++], item);
        }
        setInventoryItem(inventory, buttonSlot(rewardsMenu, "capture-item", 22), configuredButton(player, mine, buttonSection(rewardsMenu, "capture-item")));
        setInventoryItem(inventory, buttonSlot(rewardsMenu, "back", 45), configuredButton(player, mine, buttonSection(rewardsMenu, "back")));
        setInventoryItem(inventory, buttonSlot(rewardsMenu, "save", 49), configuredButton(player, mine, buttonSection(rewardsMenu, "save")));
        player.openInventory(inventory);
    }

    /**
     * Deltas are in seconds: -300 is minus five minutes. The two preset buttons store the
     * difference to their target at render time; with a 25-minute interval (1500 s), the 10-minute
     * button stores -1500 + 600 = -900, and adjustTime adds it to land on 600. Each adjustment
     * reopens this screen, so the stored deltas match the current interval again.
     */
    public void openTime(Player player, Mine mine) {
        AxoMenuHolder holder = new AxoMenuHolder("time", mine.getName(), 0);
        Inventory inventory = Bukkit.createInventory(holder, 45, languageService.render(player, mine, "<gradient:#00d4ff:#7c4dff>Tiempo</gradient> <white>%axomines_mine_name%</white>", Map.of()));
        holder.inventory(inventory);
        fill(inventory, Material.GRAY_STAINED_GLASS_PANE, player);
        setInventoryItem(inventory, 10, numberButton(player, Material.RED_DYE, "<red>-5 min", MenuAction.TIME_ADJUST, -300));
        setInventoryItem(inventory, 11, numberButton(player, Material.ORANGE_DYE, "<gold>-1 min", MenuAction.TIME_ADJUST, -60));
        setInventoryItem(inventory, 13, button(player, Material.CLOCK, "<yellow>Actual: " + mine.getResetInterval().toMinutes() + " min", MenuAction.NONE));
        setInventoryItem(inventory, 15, numberButton(player, Material.LIME_DYE, "<green>+1 min", MenuAction.TIME_ADJUST, 60));
        setInventoryItem(inventory, 16, numberButton(player, Material.GREEN_DYE, "<green>+5 min", MenuAction.TIME_ADJUST, 300));
        setInventoryItem(inventory, 30, numberButton(player, Material.DIAMOND, "<aqua>10 min", MenuAction.TIME_ADJUST, -mine.getResetInterval().toSeconds() + 600));
        setInventoryItem(inventory, 32, numberButton(player, Material.EMERALD, "<green>30 min", MenuAction.TIME_ADJUST, -mine.getResetInterval().toSeconds() + 1800));
        setInventoryItem(inventory, 36, button(player, Material.ARROW, "<gray>Volver", MenuAction.OPEN_EDITOR));
        setInventoryItem(inventory, 40, button(player, Material.EMERALD, "<green>Guardar", MenuAction.SAVE_MINE));
        player.openInventory(inventory);
    }

    /**
     * Totals are computed from every registered mine each time the screen opens; they are not
     * refreshed while it stays open.
     */
    public void openStats(Player player) {
        AxoMenuHolder holder = new AxoMenuHolder("stats", null, 0);
        Inventory inventory = Bukkit.createInventory(holder, 45, languageService.render(player, null, "<gradient:#00d4ff:#7c4dff>Estadisticas</gradient>", Map.of()));
        holder.inventory(inventory);
        fill(inventory, Material.BLACK_STAINED_GLASS_PANE, player);
        long mines = mineManager.getMines().size();
        long active = mineManager.getMines().stream().filter(Mine::isActive).count();
        long blocks = mineManager.getMines().stream()
                .mapToLong(mine -> mine.getStats().getTotalBlocksMined())
                .sum();
        setInventoryItem(inventory, 11, info(player, Material.EMERALD_BLOCK, "<green>Minas activas", "<white>" + active + "</white><gray> / " + mines + "</gray>"));
        setInventoryItem(inventory, 13, info(player, Material.DIAMOND_PICKAXE, "<aqua>Bloques minados", "<white>" + blocks + "</white>"));
        setInventoryItem(inventory, 36, button(player, Material.ARROW, "<gray>Volver", MenuAction.OPEN_MAIN));
        player.openInventory(inventory);
    }

    /**
     * Each of the six visual toggles uses its configured slot, or the default given here, and a
     * state-dependent look. The permission button reads its slot from permissions.slot (default
     * 28). Slots 30, 32 and 34 hold fixed info items with action NONE.
     */
    public void openAdvanced(Player player, Mine mine) {
        AxoMenuHolder holder = new AxoMenuHolder("advanced", mine.getName(), 0);
        Inventory inventory = Bukkit.createInventory(
                holder,
                menuSize(settingsMenu, 45),
                languageService.render(player, mine, menuTitle(player, settingsMenu, "<gradient:#00d4ff:#7c4dff>Avanzado</gradient> <white>%axomines_mine_name%</white>"), Map.of())
        );
        holder.inventory(inventory);
        fillConfigured(inventory, settingsMenu, player, mine, Map.of());
        setInventoryItem(inventory, buttonSlot(settingsMenu, "sounds", 10), visualToggleButton(player, mine, mine.getVisualSettings().soundsEnabled(), "<aqua>Sonidos", MenuAction.TOGGLE_MINE_SOUNDS, buttonSection(settingsMenu, "sounds")));
        setInventoryItem(inventory, buttonSlot(settingsMenu, "particles", 12), visualToggleButton(player, mine, mine.getVisualSettings().particlesEnabled(), "<yellow>Particulas", MenuAction.TOGGLE_MINE_PARTICLES, buttonSection(settingsMenu, "particles")));
        setInventoryItem(inventory, buttonSlot(settingsMenu, "bossbar", 14), visualToggleButton(player, mine, mine.getVisualSettings().bossbarEnabled(), "<light_purple>Bossbar", MenuAction.TOGGLE_MINE_BOSSBAR, buttonSection(settingsMenu, "bossbar")));
        setInventoryItem(inventory, buttonSlot(settingsMenu, "actionbar", 16), visualToggleButton(player, mine, mine.getVisualSettings().actionbarEnabled(), "<green>Actionbar", MenuAction.TOGGLE_MINE_ACTIONBAR, buttonSection(settingsMenu, "actionbar")));
        setInventoryItem(inventory, buttonSlot(settingsMenu, "messages", 22), visualToggleButton(player, mine, mine.getVisualSettings().messagesEnabled(), "<white>Mensajes", MenuAction.TOGGLE_MINE_MESSAGES, buttonSection(settingsMenu, "messages")));
        setInventoryItem(inventory, buttonSlot(settingsMenu, "percentage-reset", 24), visualToggleButton(player, mine, mine.isPercentageResetEnabled(), "<gold>Reset por porcentaje", MenuAction.TOGGLE_MINE_PERCENTAGE_RESET, buttonSection(settingsMenu, "percentage-reset")));
        setInventoryItem(inventory, settingsMenu.getInt("permissions.slot", 28), permissionRequirementButton(player, mine));
        setInventoryItem(inventory, 30, info(player, Material.REPEATER, "<yellow>Prioridad", "<white>" + mine.getPriority() + "</white>"));
        setInventoryItem(inventory, 32, info(player, Material.STRUCTURE_VOID, "<gray>Formas futuras", "<white>Polygonal / custom ready</white>"));
        setInventoryItem(inventory, 34, info(player, Material.HOPPER, "<gray>Storage", "<white>YAML activo, SQLite/MySQL preparados</white>"));
        setInventoryItem(inventory, buttonSlot(settingsMenu, "back", 36), configuredButton(player, mine, buttonSection(settingsMenu, "back")));
        player.openInventory(inventory);
    }

    /**
     * The confirm button's action is always overwritten with CONFIRM_DELETE or CONFIRM_RESET, so
     * the YAML cannot change what confirming does, while the cancel button keeps its configured
     * action. The holder type chosen here decides where openPrevious returns to.
     */
    public void openConfirmation(Player player, Mine mine, boolean delete) {
        AxoMenuHolder holder = new AxoMenuHolder(delete ? "confirm_delete" : "confirm_reset", mine.getName(), 0);
        Inventory inventory = Bukkit.createInventory(
                holder,
                menuSize(confirmationsMenu, 27),
                languageService.render(player, mine, confirmationsMenu.getString(delete ? "delete-title" : "reset-title", delete ? "<red>Confirmar eliminacion</red>" : "<red>Confirmar reset</red>"), Map.of())
        );
        holder.inventory(inventory);
        fillConfigured(inventory, confirmationsMenu, player, mine, Map.of());
        ItemStack confirm = configuredButton(player, mine, buttonSection(confirmationsMenu, "confirm"));
        ItemMeta confirmMeta = confirm.getItemMeta();
        confirmMeta.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, delete ? MenuAction.CONFIRM_DELETE.name() : MenuAction.CONFIRM_RESET.name());
        confirm.setItemMeta(confirmMeta);
        setInventoryItem(inventory, buttonSlot(confirmationsMenu, "confirm", 11), confirm);
        setInventoryItem(inventory, buttonSlot(confirmationsMenu, "cancel", 15), configuredButton(player, mine, buttonSection(confirmationsMenu, "cancel")));
        player.openInventory(inventory);
    }

    /**
     * Both buttons get their actions forced to CONFIRM_REDEFINE and CANCEL_REDEFINE. The old and
     * new region values fill placeholders in the title, the buttons and the info item. The info
     * item's slot comes from redefine-info.slot (default 13), and the built-in paper summary is
     * used when that section is absent.
     */
    public void openRedefineConfirmation(Player player, Mine mine, MineRegion oldRegion, CuboidRegion newRegion) {
        Map<String, String> values = redefineValues(mine, oldRegion, newRegion);
        AxoMenuHolder holder = new AxoMenuHolder("confirm_redefine", mine.getName(), 0);
        Inventory inventory = Bukkit.createInventory(
                holder,
                menuSize(confirmationsMenu, 27),
                languageService.render(player, mine, confirmationsMenu.getString("redefine-title", "<red>Confirmar redefinicion</red>"), values)
        );
        holder.inventory(inventory);
        fillConfigured(inventory, confirmationsMenu, player, mine, values);

        ItemStack confirm = configuredButton(player, mine, buttonSection(confirmationsMenu, "confirm"), values);
        ItemMeta confirmMeta = confirm.getItemMeta();
        confirmMeta.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, MenuAction.CONFIRM_REDEFINE.name());
        confirmMeta.getPersistentDataContainer().set(mineKey, PersistentDataType.STRING, mine.getName());
        confirm.setItemMeta(confirmMeta);
        setInventoryItem(inventory, buttonSlot(confirmationsMenu, "confirm", 11), confirm);

        ItemStack cancel = configuredButton(player, mine, buttonSection(confirmationsMenu, "cancel"), values);
        ItemMeta cancelMeta = cancel.getItemMeta();
        cancelMeta.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, MenuAction.CANCEL_REDEFINE.name());
        cancelMeta.getPersistentDataContainer().set(mineKey, PersistentDataType.STRING, mine.getName());
        cancel.setItemMeta(cancelMeta);
        setInventoryItem(inventory, buttonSlot(confirmationsMenu, "cancel", 15), cancel);

        ConfigurationSection redefineInfo = confirmationsMenu.getConfigurationSection("redefine-info");
        setInventoryItem(
                inventory,
                confirmationsMenu.getInt("redefine-info.slot", 13),
                redefineInfo == null ? redefineInfoItem(player, mine, values) : configuredButton(player, mine, redefineInfo, values)
        );
        player.openInventory(inventory);
    }

    /**
     * Cancels every click while one of these menus is open, including clicks in the player's own
     * inventory, so no item can be moved. On the blocks and block-rewards screens, an item on the
     * cursor dropped on the top inventory, or an item clicked in the bottom inventory, is taken as
     * a new block or reward. Those paths return before any button is handled.
     */
    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player) || !(event.getInventory().getHolder() instanceof AxoMenuHolder holder)) {
            return;
        }
        event.setCancelled(true);
        if (holder.type().equals("blocks") && isTopSlot(event)) {
            if (!ItemStacks.isAir(event.getCursor())) {
                mineManager.getMine(holder.mineName()).ifPresent(mine -> addBlockFromItem(player, mine, event.getCursor()));
                return;
            }
        }
        if (holder.type().equals("blocks") && !isTopSlot(event)) {
            if (!ItemStacks.isAir(event.getCurrentItem())) {
                mineManager.getMine(holder.mineName()).ifPresent(mine -> addBlockFromItem(player, mine, event.getCurrentItem()));
                return;
            }
        }
        if (holder.type().equals("block_rewards") && holder.context() != null && isTopSlot(event)) {
            if (!ItemStacks.isAir(event.getCursor())) {
                mineManager.getMine(holder.mineName()).ifPresent(mine -> captureBlockReward(player, mine, material(holder.context()), event.getCursor()));
                return;
            }
        }
        if (holder.type().equals("block_rewards") && holder.context() != null && !isTopSlot(event)) {
            if (!ItemStacks.isAir(event.getCurrentItem())) {
                mineManager.getMine(holder.mineName()).ifPresent(mine -> captureBlockReward(player, mine, material(holder.context()), event.getCurrentItem()));
                return;
            }
        }

        // Button handling only starts for a clicked stack with metadata. The permission check
        // comes first, so a denied click plays no sound and runs none of the configured messages
        // or commands.
        ItemStack clicked = event.getCurrentItem();
        if (ItemStacks.isAir(clicked) || clicked.getItemMeta() == null) {
            return;
        }
        PersistentDataContainer data = clicked.getItemMeta().getPersistentDataContainer();
        MenuAction action = action(data);
        if (!checkActionPermission(player, action)) {
            return;
        }
        // The mine named on the item takes priority over the holder's mine. A blank name gives an
        // empty Optional, so every mine-bound action below quietly does nothing.
        String mineName = data.getOrDefault(mineKey, PersistentDataType.STRING, holder.mineName() == null ? "" : holder.mineName());
        Optional<Mine> mine = mineName.isBlank() ? Optional.empty() : mineManager.getMine(mineName);
        playMenuClickSound(player, data);
        // Configured messages and commands run before the action switch, and they run even when
        // the action is NONE.
        executeConfiguredClickActions(player, mine.orElse(null), data);

        switch (action) {
            case CLOSE_MENU -> player.closeInventory();
            case OPEN_PREVIOUS -> openPrevious(player, holder);
            case OPEN_MAIN -> openMain(player);
            case OPEN_MINES -> openMineList(player, 0);
            case OPEN_STATS -> openStats(player);
            case OPEN_EDITOR -> mine.ifPresent(value -> openEditor(player, value, 0));
            case OPEN_BLOCKS -> mine.ifPresent(value -> openBlocks(player, value));
            case OPEN_REWARDS -> mine.ifPresent(value -> openRewards(player, value));
            // A shift and right click on a block item removes that block; any other click opens
            // its detail screen.
            case OPEN_BLOCK_DETAIL -> mine.ifPresent(value -> {
                if (event.getClick().isShiftClick() && event.getClick().isRightClick()) {
                    removeBlock(player, value, data);
                } else {
                    openBlockDetail(player, value, material(data.get(materialKey, PersistentDataType.STRING)));
                }
            });
            case OPEN_BLOCK_CHANCE -> mine.ifPresent(value -> openBlockChance(player, value, material(data.get(materialKey, PersistentDataType.STRING))));
            case OPEN_BLOCK_REWARDS -> mine.ifPresent(value -> openBlockRewards(player, value, material(data.get(materialKey, PersistentDataType.STRING))));
            case OPEN_BLOCK_COMMANDS -> mine.ifPresent(value -> openBlockCommands(player, value, material(data.get(materialKey, PersistentDataType.STRING))));
            case OPEN_TIME -> mine.ifPresent(value -> openTime(player, value));
            case OPEN_ADVANCED -> mine.ifPresent(value -> openAdvanced(player, value));
            case REDEFINE_MINE -> mine.ifPresent(value -> {
                player.closeInventory();
                plugin.selectionService().startRedefine(player, value.getName());
            });
            case SAVE_MINE -> mine.ifPresent(value -> saveMine(player, value));
            case RESET_MINE -> mine.ifPresent(value -> openConfirmation(player, value, false));
            // Looks the mine up again by name inside the global task, so a mine deleted between
            // the click and the task is skipped instead of being reset.
            case CONFIRM_RESET -> mine.ifPresent(value -> {
                player.closeInventory();
                plugin.schedulerService().global(() -> plugin.mineManager().getMine(value.getName())
                        .ifPresent(found -> plugin.mineResetService().reset(found, ResetCause.MANUAL)));
            });
            // Every toggle below follows the same pattern: flip the value, save the mine, then
            // reopen the screen so the button shows the new state.
            case TOGGLE_MINE -> mine.ifPresent(value -> {
                value.setActive(!value.isActive());
                mineManager.save(value);
                openEditor(player, value, 0);
            });
            case CYCLE_MULTIPLIER -> mine.ifPresent(value -> {
                cycleMultiplierOrBoost(player, value, event.getClick().isRightClick());
            });
            // When the requirement is switched on while no permission is set, the default node
            // derived from the mine's name is filled in, so an enabled requirement always has a
            // non-blank permission.
            case TOGGLE_MINE_PERMISSION -> mine.ifPresent(value -> {
                boolean enabled = !value.getPermissionSettings().minePermissionRequired();
                value.getPermissionSettings().minePermissionRequired(enabled);
                if (enabled && value.getPermissionSettings().minePermission().isBlank()) {
                    value.getPermissionSettings().minePermission(MinePermissionSettings.defaultMinePermission(value.getName()));
                }
                mineManager.save(value);
                openAdvanced(player, value);
            });
            case TOGGLE_MINE_MESSAGES -> mine.ifPresent(value -> {
                value.getVisualSettings().messagesEnabled(!value.getVisualSettings().messagesEnabled());
                mineManager.save(value);
                openAdvanced(player, value);
            });
            case TOGGLE_MINE_SOUNDS -> mine.ifPresent(value -> {
                value.getVisualSettings().soundsEnabled(!value.getVisualSettings().soundsEnabled());
                mineManager.save(value);
                openAdvanced(player, value);
            });
            case TOGGLE_MINE_PARTICLES -> mine.ifPresent(value -> {
                value.getVisualSettings().particlesEnabled(!value.getVisualSettings().particlesEnabled());
                mineManager.save(value);
                openAdvanced(player, value);
            });
            case TOGGLE_MINE_PERCENTAGE_RESET -> mine.ifPresent(value -> {
                value.setPercentageResetEnabled(!value.isPercentageResetEnabled());
                mineManager.save(value);
                openAdvanced(player, value);
            });
            case TOGGLE_MINE_BOSSBAR -> mine.ifPresent(value -> {
                value.getVisualSettings().bossbarEnabled(!value.getVisualSettings().bossbarEnabled());
                mineManager.save(value);
                openAdvanced(player, value);
            });
            case TOGGLE_MINE_ACTIONBAR -> mine.ifPresent(value -> {
                value.getVisualSettings().actionbarEnabled(!value.getVisualSettings().actionbarEnabled());
                mineManager.save(value);
                openAdvanced(player, value);
            });
            case DELETE_MINE -> mine.ifPresent(value -> openConfirmation(player, value, true));
            // Deletes the mine and goes back to the first page of the mine list, since the editor
            // screen for that mine no longer has anything to show.
            case CONFIRM_DELETE -> mine.ifPresent(value -> {
                mineManager.deleteMine(value.getName());
                openMineList(player, 0);
            });
            // The inventory closes first, and the confirmation runs on the player's entity
            // scheduler.
            case CONFIRM_REDEFINE -> mine.ifPresent(value -> {
                player.closeInventory();
                plugin.schedulerService().entity(player, () -> plugin.selectionService().confirmRedefine(player));
            });
            case CANCEL_REDEFINE -> {
                player.closeInventory();
                plugin.selectionService().cancelRedefine(player);
            }
            // Reloads the plugin, sends the "reloaded" message, then opens a fresh main menu.
            case RELOAD -> {
                plugin.reloadEverything();
                languageService.send(player, "reloaded");
                openMain(player);
            }
            // Paging simply adds or subtracts one; openMineList clamps the result and keeps the
            // public flag, so pressing next on the last page only redraws it.
            case PREVIOUS_PAGE -> openMineList(player, holder.page() - 1, isPublicMineList(holder));
            case NEXT_PAGE -> openMineList(player, holder.page() + 1, isPublicMineList(holder));
            case BLOCK_INCREASE -> mine.ifPresent(value -> adjustBlock(player, event, value, data));
            case BLOCK_CHANCE_ADJUST -> mine.ifPresent(value -> adjustBlockChance(player, value, data));
            case BLOCK_REMOVE -> mine.ifPresent(value -> removeBlock(player, value, data));
            case BLOCK_CAPTURE_ITEM_REWARD -> mine.ifPresent(value -> captureBlockReward(player, value, data));
            case BLOCK_PROMPT_COMMAND_REWARD -> mine.ifPresent(value -> promptCommandReward(player, value, data));
            case BLOCK_REWARD_CHANCE_ADJUST -> mine.ifPresent(value -> adjustBlockReward(player, event, value, data));
            case TIME_ADJUST -> mine.ifPresent(value -> adjustTime(player, value, data));
            case CAPTURE_ITEM_REWARD -> mine.ifPresent(value -> captureReward(player, value));
            // Actions without a case here, NONE included, do nothing beyond the sound and
            // configured actions that already ran.
            default -> {
            }
        }
    }

    /**
     * Drags that touch only the player's own inventory are left alone. Any drag that reaches a top
     * slot (a raw slot below the top size) is cancelled, and on the blocks and block-rewards
     * screens the dragged stack, read from getOldCursor, is added as a block or reward.
     */
    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player player) || !(event.getInventory().getHolder() instanceof AxoMenuHolder holder)) {
            return;
        }
        boolean touchesTop = event.getRawSlots().stream().anyMatch(slot -> slot < event.getView().getTopInventory().getSize());
        if (!touchesTop) {
            return;
        }
        event.setCancelled(true);
        if (holder.type().equals("blocks") && holder.mineName() != null) {
            mineManager.getMine(holder.mineName()).ifPresent(mine -> addBlockFromItem(player, mine, event.getOldCursor()));
            return;
        }
        if (holder.type().equals("block_rewards") && holder.mineName() != null && holder.context() != null) {
            mineManager.getMine(holder.mineName()).ifPresent(mine -> captureBlockReward(player, mine, material(holder.context()), event.getOldCursor()));
        }
    }

    /**
     * Runs at LOWEST priority so the prompt reply is cancelled before other handlers see it, and
     * only for players with a pending prompt, so normal chat is untouched. The message is
     * flattened to plain text and then handled on the player's entity scheduler, because this chat
     * event runs off the main thread.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        if (!pendingCommandRewards.containsKey(player.getUniqueId())) {
            return;
        }
        String message = PlainTextComponentSerializer.plainText().serialize(event.message());
        event.setCancelled(true);
        plugin.schedulerService().entity(player, () -> handleCommandRewardInput(player, message));
    }

    /**
     * While a prompt is pending, any typed command is consumed as the reply instead of running,
     * including "/cancel". It is handled directly, since this event is not the asynchronous chat
     * event.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        if (!pendingCommandRewards.containsKey(event.getPlayer().getUniqueId())) {
            return;
        }
        event.setCancelled(true);
        handleCommandRewardInput(event.getPlayer(), event.getMessage());
    }

    /**
     * Removes the pending prompt on quit, so a reply typed after rejoining is not taken as a
     * command reward.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        pendingCommandRewards.remove(event.getPlayer().getUniqueId());
    }

    /**
     * Draws the layout in layers, with later layers replacing earlier ones in the same slot: the
     * fill item, then the matrix characters, then the "buttons" section, then the "items" section
     * by their slots. A size outside the allowed range falls back to 54, and a missing title falls
     * back to "AxoMines".
     */
    private Inventory createConfiguredInventory(Player player, AxoMenuHolder holder, YamlConfiguration yaml, Mine mine) {
        int size = menuSize(yaml, 54);
        Map<String, String> values = localPlaceholders(yaml, Map.of());
        String title = menuTitle(player, yaml, "AxoMines");
        Inventory inventory = Bukkit.createInventory(holder, size, languageService.render(player, mine, title, values));
        ConfigurationSection fill = fillSection(yaml);
        if (fill != null) {
            fill(inventory, fill, player, mine, values);
        }
        renderMatrixItems(player, mine, inventory, yaml, values);
        renderConfiguredButtons(player, mine, inventory, yaml.getConfigurationSection("buttons"), values);
        renderConfiguredButtons(player, mine, inventory, yaml.getConfigurationSection("items"), values);
        return inventory;
    }

    private ItemStack configuredButton(Player player, Mine mine, ConfigurationSection section) {
        return configuredButton(player, mine, section, Map.of());
    }

    /**
     * A null section gives a barrier with action NONE. Otherwise the look comes from the nested
     * "item" section when present, and the behaviour (action, messages, commands, sound) from the
     * outer section. The mine name is stored only when a mine is given, so buttons on global
     * screens rely on the holder instead.
     */
    private ItemStack configuredButton(Player player, Mine mine, ConfigurationSection section, Map<String, String> values) {
        if (section == null) {
            return button(player, Material.BARRIER, "<red>Invalid menu item", MenuAction.NONE);
        }
        ConfigurationSection itemSection = itemSection(section);
        ItemStack item = new ItemStack(configuredMaterial(itemSection), configuredAmount(itemSection));
        ItemMeta meta = item.getItemMeta();
        applyPlayerHead(player, mine, itemSection, meta, values);
        meta.displayName(languageService.render(player, mine, translatedText(player, itemSection, "name", "<white>Button"), values));
        List<Component> lore = translatedLore(player, itemSection).stream()
                .map(line -> languageService.render(player, mine, line, values))
                .toList();
        meta.lore(lore);
        applyItemOptions(meta, itemSection);
        PersistentDataContainer data = meta.getPersistentDataContainer();
        data.set(actionKey, PersistentDataType.STRING, configuredAction(section).name());
        setPersistentLines(data, messagesKey, configuredMessages(section));
        setPersistentLines(data, playerCommandsKey, configuredPlayerCommands(section));
        setPersistentLines(data, consoleCommandsKey, configuredConsoleCommands(section));
        configuredClickSound(section).ifPresent(sound -> data.set(clickSoundKey, PersistentDataType.STRING, sound));
        if (mine != null) {
            data.set(mineKey, PersistentDataType.STRING, mine.getName());
        }
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Replaces only the action; any mine, messages, commands or sound already stored on the item
     * stay as they are.
     */
    private void setAction(ItemStack item, MenuAction action) {
        ItemMeta meta = item.getItemMeta();
        meta.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, action.name());
        item.setItemMeta(meta);
    }

    private void setActionAndMine(ItemStack item, MenuAction action, Mine mine) {
        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer data = meta.getPersistentDataContainer();
        data.set(actionKey, PersistentDataType.STRING, action.name());
        if (mine != null) {
            data.set(mineKey, PersistentDataType.STRING, mine.getName());
        }
        item.setItemMeta(meta);
    }

    /**
     * Built-in summary used when no redefine-info section is configured. Every item flag is hidden
     * and the action is NONE, so clicking it does nothing.
     */
    private ItemStack redefineInfoItem(Player player, Mine mine, Map<String, String> values) {
        ItemStack item = new ItemStack(Material.PAPER);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(languageService.render(player, mine, "<gold>Redefinir mina <white>%mine%</white>", values));
        meta.lore(List.of(
                languageService.render(player, mine, "<gray>Mundo anterior: <white>%old_world%</white>", values),
                languageService.render(player, mine, "<gray>Mundo nuevo: <white>%new_world%</white>", values),
                languageService.render(player, mine, "<gray>Posicion anterior 1: <white>%old_pos1%</white>", values),
                languageService.render(player, mine, "<gray>Posicion anterior 2: <white>%old_pos2%</white>", values),
                languageService.render(player, mine, "<gray>Posicion nueva 1: <white>%new_pos1%</white>", values),
                languageService.render(player, mine, "<gray>Posicion nueva 2: <white>%new_pos2%</white>", values),
                languageService.render(player, mine, "<gray>Tamano anterior: <white>%old_size%</white>", values),
                languageService.render(player, mine, "<gray>Tamano nuevo: <white>%new_size%</white>", values)
        ));
        meta.addItemFlags(ItemFlag.values());
        meta.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, MenuAction.NONE.name());
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Puts one pane, named with a single space, into every slot, which wipes whatever was drawn
     * before. Screens draw their real buttons after this call.
     */
    private void fill(Inventory inventory, Material material, Player player) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(languageService.render(player, null, " ", Map.of()));
        item.setItemMeta(meta);
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            inventory.setItem(slot, item);
        }
    }

    /**
     * The filler's action is forced to NONE whatever the section says. Any messages, commands or
     * sound from the section still stay on the item.
     */
    private void fill(Inventory inventory, ConfigurationSection section, Player player, Mine mine, Map<String, String> values) {
        ItemStack item = configuredButton(player, mine, section, values);
        setAction(item, MenuAction.NONE);
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            inventory.setItem(slot, item);
        }
    }

    /**
     * Menus without any of the fill keys get plain black panes instead.
     */
    private void fillConfigured(Inventory inventory, YamlConfiguration yaml, Player player, Mine mine, Map<String, String> values) {
        ConfigurationSection fill = fillSection(yaml);
        if (fill == null) {
            fill(inventory, Material.BLACK_STAINED_GLASS_PANE, player);
            return;
        }
        fill(inventory, fill, player, mine, values);
    }

    /**
     * Skips sections the player lacks the view permission for, and sections with no slots. One
     * built stack is placed into each listed slot.
     */
    private void renderConfiguredButtons(Player player, Mine mine, Inventory inventory, ConfigurationSection buttons, Map<String, String> values) {
        if (buttons == null) {
            return;
        }
        for (String key : buttons.getKeys(false)) {
            ConfigurationSection section = buttons.getConfigurationSection(key);
            if (section == null || !hasMenuPermission(player, configuredPermission(section))) {
                continue;
            }
            List<Integer> slots = configuredSlots(section);
            if (slots.isEmpty()) {
                continue;
            }
            ItemStack item = configuredButton(player, mine, section, values);
            for (int slot : slots) {
                setInventoryItem(inventory, slot, item);
            }
        }
    }

    /**
     * Each matrix line is a row, and each of its first nine characters is looked up as a key in
     * "items"; spaces leave the slot untouched. The slot is row * 9 + column, so the character at
     * row 2, column 4 lands in slot 22. Rows past the inventory size are dropped by
     * setInventoryItem.
     */
    private void renderMatrixItems(Player player, Mine mine, Inventory inventory, YamlConfiguration yaml, Map<String, String> values) {
        ConfigurationSection items = yaml.getConfigurationSection("items");
        List<String> matrix = yaml.getStringList("matrix");
        if (items == null || matrix.isEmpty()) {
            return;
        }
        for (int row = 0; row < matrix.size(); row++) {
            String line = matrix.get(row);
            for (int column = 0; column < Math.min(9, line.length()); column++) {
                char key = line.charAt(column);
                if (key == ' ') {
                    continue;
                }
                ConfigurationSection section = items.getConfigurationSection(String.valueOf(key));
                if (section == null || !hasMenuPermission(player, configuredPermission(section))) {
                    continue;
                }
                setInventoryItem(inventory, row * 9 + column, configuredButton(player, mine, section, values));
            }
        }
    }

    /**
     * Accepts three spellings, checked in order: "fill", "fill-item", then "fillItem".
     */
    private ConfigurationSection fillSection(YamlConfiguration yaml) {
        ConfigurationSection fill = yaml.getConfigurationSection("fill");
        if (fill != null) {
            return fill;
        }
        fill = yaml.getConfigurationSection("fill-item");
        return fill == null ? yaml.getConfigurationSection("fillItem") : fill;
    }

    /**
     * A key under "buttons" wins over the same key under "items". Null is returned when neither
     * has it, and callers treat that as a missing button.
     */
    private ConfigurationSection buttonSection(YamlConfiguration yaml, String key) {
        ConfigurationSection buttons = yaml.getConfigurationSection("buttons");
        if (buttons != null && buttons.isConfigurationSection(key)) {
            return buttons.getConfigurationSection(key);
        }
        ConfigurationSection items = yaml.getConfigurationSection("items");
        return items == null ? null : items.getConfigurationSection(key);
    }

    /**
     * Uses the first configured slot when there are several. A missing section gives no slots and
     * therefore the fallback.
     */
    private int buttonSlot(YamlConfiguration yaml, String key, int fallback) {
        List<Integer> slots = configuredSlots(buttonSection(yaml, key));
        return slots.isEmpty() ? fallback : slots.getFirst();
    }

    private ConfigurationSection itemSection(ConfigurationSection section) {
        ConfigurationSection nested = section.getConfigurationSection("item");
        return nested == null ? section : nested;
    }

    /**
     * Decides whether toggle and multiplier buttons use the configured look or the built-in one.
     * Any material, head, name, lore or nested "item" section counts as configured.
     */
    private boolean hasVisualConfiguration(ConfigurationSection section) {
        ConfigurationSection item = itemSection(section);
        return hasConfiguredMaterial(section)
                || configuredString(item, "name", "display-name", "display_name", "playerHead", "player-head", "url").isPresent()
                || !stringList(item, "lore").isEmpty()
                || section.isConfigurationSection("item");
    }

    /**
     * The head keys count as a material, because configuredMaterial turns them into PLAYER_HEAD.
     */
    private boolean hasConfiguredMaterial(ConfigurationSection section) {
        ConfigurationSection item = itemSection(section);
        return configuredString(item, "material", "playerHead", "player-head", "url").isPresent();
    }

    /**
     * The head keys, or material values starting with "playerhead:", "player-head:" or
     * "basehead-", give PLAYER_HEAD. Anything else goes through material(), so a misspelled name
     * becomes STONE.
     */
    private Material configuredMaterial(ConfigurationSection section) {
        if (section == null) {
            return Material.STONE;
        }
        if (configuredString(section, "playerHead", "player-head", "url").isPresent()) {
            return Material.PLAYER_HEAD;
        }
        String configured = configuredString(section, "material").orElse("STONE");
        String lower = configured.toLowerCase(Locale.ROOT);
        if (lower.startsWith("playerhead:") || lower.startsWith("player-head:") || lower.startsWith("basehead-")) {
            return Material.PLAYER_HEAD;
        }
        return material(configured);
    }

    /**
     * Keeps the stack size between 1 and 99; for example 0 becomes 1 and 200 becomes 99.
     */
    private int configuredAmount(ConfigurationSection section) {
        int amount = section == null ? 1 : section.getInt("amount", 1);
        return Math.max(1, Math.min(99, amount));
    }

    /**
     * Acts only when the meta is a skull's. Placeholders in the name are resolved first, and a
     * name that resolves to blank leaves the head without an owner. The "url" key selects a head
     * material elsewhere but sets no owner here.
     */
    private void applyPlayerHead(Player player, Mine mine, ConfigurationSection section, ItemMeta meta, Map<String, String> values) {
        if (!(meta instanceof SkullMeta skullMeta)) {
            return;
        }
        configuredString(section, "playerHead", "player-head").ifPresent(rawName -> {
            String name = placeholderService.apply(player, mine, rawName, values);
            if (name.isBlank()) {
                return;
            }
            skullMeta.setOwningPlayer(Bukkit.getOfflinePlayer(name));
        });
    }

    /**
     * The glint can only be switched on here, never off. Custom model data comes from the first
     * alias key holding a usable integer. Flag names are upper-cased, and names that are not
     * ItemFlag constants are skipped.
     */
    private void applyItemOptions(ItemMeta meta, ConfigurationSection section) {
        if (section.getBoolean("glow", false) || section.getBoolean("enchantment-glint", false)) {
            meta.setEnchantmentGlintOverride(true);
        }
        configuredInt(section, "custom-model-data", "customModelData", "custom-model-id", "customModelId", "model-id", "modelId", "model-data", "model_data")
                .ifPresent(meta::setCustomModelData);
        if (section.getBoolean("hide-flags", false) || section.getBoolean("hideFlags", false)) {
            meta.addItemFlags(ItemFlag.values());
        }
        for (String flag : stringList(section, "flags")) {
            try {
                meta.addItemFlags(ItemFlag.valueOf(flag.toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    /**
     * Precedence runs from highest to lowest: an explicit "action", then close-inventory, then the
     * first navigation entry in "actions", then "type". Anything unrecognised ends as NONE.
     */
    private MenuAction configuredAction(ConfigurationSection section) {
        Optional<String> explicit = configuredString(section, "action");
        if (explicit.isPresent()) {
            return parseMenuAction(explicit.get(), MenuAction.NONE);
        }
        if (section.getBoolean("close-inventory", false) || section.getBoolean("closeInventory", false)) {
            return MenuAction.CLOSE_MENU;
        }
        Optional<MenuAction> actionListAction = actionFromActionList(section);
        if (actionListAction.isPresent()) {
            return actionListAction.get();
        }
        return configuredString(section, "type")
                .map(type -> parseMenuAction(type, MenuAction.NONE))
                .orElse(MenuAction.NONE);
    }

    /**
     * Returns the first entry in "actions" whose type maps to one of the listed navigation
     * actions. An "open-mines" or "inventory" entry that names an inventory is resolved through
     * mapInventoryAction instead. Message, command and sound entries are skipped here and
     * collected by the other configured* methods.
     */
    private Optional<MenuAction> actionFromActionList(ConfigurationSection section) {
        for (Map<?, ?> action : section.getMapList("actions")) {
            String type = mapString(action, "type").orElse("");
            MenuAction mapped = parseMenuAction(type, null);
            if (mapped != null && mapped != MenuAction.NONE && (mapped == MenuAction.OPEN_MAIN
                    || mapped == MenuAction.OPEN_MINES
                    || mapped == MenuAction.OPEN_BLOCKS
                    || mapped == MenuAction.OPEN_REWARDS
                    || mapped == MenuAction.OPEN_TIME
                    || mapped == MenuAction.OPEN_ADVANCED
                    || mapped == MenuAction.OPEN_STATS
                    || mapped == MenuAction.CLOSE_MENU
                    || mapped == MenuAction.OPEN_PREVIOUS)) {
                if (mapped == MenuAction.OPEN_MINES && mapString(action, "inventory").isPresent()) {
                    return Optional.of(mapInventoryAction(mapString(action, "inventory").orElse("")));
                }
                return Optional.of(mapped);
            }
            if (type.equalsIgnoreCase("inventory") || type.equalsIgnoreCase("open-inventory")) {
                return Optional.of(mapInventoryAction(mapString(action, "inventory").orElse("")));
            }
        }
        return Optional.empty();
    }

    /**
     * Trims the text, turns dashes into underscores and upper-cases it before matching enum names,
     * so "open-mines" gives OPEN_MINES. When no constant matches, a few aliases are tried: " back
     * " becomes "BACK" and maps to OPEN_PREVIOUS. Blank or unknown text returns the caller's
     * fallback, which may be null.
     */
    private MenuAction parseMenuAction(String raw, MenuAction fallback) {
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        String normalized = raw.trim().replace('-', '_').toUpperCase(Locale.ROOT);
        try {
            return MenuAction.valueOf(normalized);
        } catch (IllegalArgumentException ignored) {
            return switch (normalized) {
                case "BACK" -> MenuAction.OPEN_PREVIOUS;
                case "CLOSE", "CLOSE_INVENTORY" -> MenuAction.CLOSE_MENU;
                case "HOME", "MAIN_MENU" -> MenuAction.OPEN_MAIN;
                case "INVENTORY", "OPEN_INVENTORY" -> MenuAction.OPEN_MINES;
                default -> fallback;
            };
        }
    }

    /**
     * Lower-cases the name and removes ".yml", so "Block-Editor.yml" becomes "block-editor" and
     * maps to OPEN_BLOCKS. Unknown names give NONE.
     */
    private MenuAction mapInventoryAction(String inventory) {
        String normalized = inventory == null ? "" : inventory.toLowerCase(Locale.ROOT).replace(".yml", "");
        return switch (normalized) {
            case "main", "menu", "axomines" -> MenuAction.OPEN_MAIN;
            case "mines", "minas", "list" -> MenuAction.OPEN_MINES;
            case "blocks", "block-editor", "block_editor" -> MenuAction.OPEN_BLOCKS;
            case "rewards", "reward" -> MenuAction.OPEN_REWARDS;
            case "time", "timer" -> MenuAction.OPEN_TIME;
            case "settings", "advanced" -> MenuAction.OPEN_ADVANCED;
            case "stats", "statistics" -> MenuAction.OPEN_STATS;
            default -> MenuAction.NONE;
        };
    }

    /**
     * Collects the top-level messages/message lists first, then the lines from each "actions"
     * entry of type message or messages, keeping their order.
     */
    private List<String> configuredMessages(ConfigurationSection section) {
        List<String> messages = new ArrayList<>(stringList(section, "messages", "message"));
        for (Map<?, ?> action : section.getMapList("actions")) {
            String type = mapString(action, "type").orElse("");
            if (!type.equalsIgnoreCase("message") && !type.equalsIgnoreCase("messages")) {
                continue;
            }
            messages.addAll(mapStringList(action, "messages", "message"));
        }
        return messages;
    }

    /**
     * Same collection as the messages, for commands run as the player. An action entry typed
     * "command" also counts as a player command.
     */
    private List<String> configuredPlayerCommands(ConfigurationSection section) {
        List<String> commands = new ArrayList<>(stringList(section, "playerCommands", "player-commands", "player_commands"));
        for (Map<?, ?> action : section.getMapList("actions")) {
            String type = mapString(action, "type").orElse("");
            if (!type.equalsIgnoreCase("player-command") && !type.equalsIgnoreCase("player_command") && !type.equalsIgnoreCase("command")) {
                continue;
            }
            commands.addAll(mapStringList(action, "commands", "command"));
        }
        return commands;
    }

    /**
     * Console commands run through executeConfiguredCommand with console set to true, unless a
     * line's own prefix says otherwise.
     */
    private List<String> configuredConsoleCommands(ConfigurationSection section) {
        List<String> commands = new ArrayList<>(stringList(section, "consoleCommands", "console-commands", "console_commands", "consoleCommand", "console-command"));
        for (Map<?, ?> action : section.getMapList("actions")) {
            String type = mapString(action, "type").orElse("");
            if (!type.equalsIgnoreCase("console-command") && !type.equalsIgnoreCase("console_command") && !type.equalsIgnoreCase("console")) {
                continue;
            }
            commands.addAll(mapStringList(action, "commands", "command"));
        }
        return commands;
    }

    /**
     * Encodes the sound as "name|volume|pitch". A top-level "sound" with no volume or pitch, such
     * as UI_BUTTON_CLICK, becomes "UI_BUTTON_CLICK|0.45|1.15", the same defaults
     * playMenuClickSound uses. Otherwise the first "actions" entry of type sound with a non-blank
     * sound name is used.
     */
    private Optional<String> configuredClickSound(ConfigurationSection section) {
        Optional<String> topLevelSound = configuredString(section, "sound");
        if (topLevelSound.isPresent()) {
            return topLevelSound.map(soundName -> soundName
                    + "|" + section.getDouble("volume", 0.45)
                    + "|" + section.getDouble("pitch", 1.15));
        }
        for (Map<?, ?> action : section.getMapList("actions")) {
            String type = mapString(action, "type").orElse("");
            if (!type.equalsIgnoreCase("sound")) {
                continue;
            }
            String sound = mapString(action, "sound").orElse("");
            if (!sound.isBlank()) {
                double volume = mapDouble(action, "volume", 0.45);
                double pitch = mapDouble(action, "pitch", 1.15);
                return Optional.of(sound + "|" + volume + "|" + pitch);
            }
        }
        return Optional.empty();
    }

    /**
     * An empty result means no permission is required, and hasMenuPermission treats that as
     * allowed.
     */
    private String configuredPermission(ConfigurationSection section) {
        return configuredString(section, "permission", "view-permission").orElse("");
    }

    /**
     * Writes nothing for an empty list, so the key stays absent and reads back as an empty list. A
     * line that itself contains a newline comes back as several lines.
     */
    private void setPersistentLines(PersistentDataContainer data, NamespacedKey key, List<String> lines) {
        if (lines.isEmpty()) {
            return;
        }
        data.set(key, PersistentDataType.STRING, String.join("\n", lines));
    }

    /**
     * Splits with limit -1 so that empty lines, including trailing ones, keep their positions.
     */
    private List<String> persistentLines(PersistentDataContainer data, NamespacedKey key) {
        String raw = data.get(key, PersistentDataType.STRING);
        if (raw == null || raw.isBlank()) {
            return List.of();
        }
        return List.of(raw.split("\\n", -1));
    }

    /**
     * Starts from the caller's values and then adds the menu's local placeholders. On a shared key
     * the YAML value replaces the computed one; a local "page" entry, for example, would hide the
     * mine list's page number.
     */
    private Map<String, String> localPlaceholders(YamlConfiguration yaml, Map<String, String> extra) {
        Map<String, String> values = new HashMap<>(extra);
        ConfigurationSection section = yaml.getConfigurationSection("local-placeholders");
        if (section == null) {
            section = yaml.getConfigurationSection("localPlaceholders");
        }
        if (section == null) {
            return values;
        }
        for (String key : section.getKeys(false)) {
            Object value = section.get(key);
            if (value != null) {
                values.put(key, String.valueOf(value));
            }
        }
        return values;
    }

    /**
     * A title entry under translatedName for the player's locale wins; otherwise "name" or "title"
     * is used, then the fallback.
     */
    private String menuTitle(Player player, YamlConfiguration yaml, String fallback) {
        Optional<String> translated = translatedEntry(player, yaml, "translatedName", "translated-name")
                .flatMap(entry -> mapString(entry, "name", "title"));
        if (translated.isPresent()) {
            return translated.get();
        }
        return configuredText(yaml, fallback, "name", "title");
    }

    /**
     * A translated entry for the player's locale is tried first, then the plain keys. Callers can
     * pass an empty fallback to find out whether any name is configured.
     */
    private String translatedText(Player player, ConfigurationSection section, String path, String fallback) {
        Optional<String> translated = translatedEntry(player, section, "translatedName", "translated-name")
                .flatMap(entry -> mapString(entry, path, "name", "display-name", "display_name"));
        if (translated.isPresent()) {
            return translated.get();
        }
        return configuredText(section, fallback, path, "display-name", "display_name");
    }

    /**
     * An empty translated lore is treated as no translation, so the plain "lore" list is used
     * instead.
     */
    private List<String> translatedLore(Player player, ConfigurationSection section) {
        Optional<List<String>> translated = translatedEntry(player, section, "translatedLore", "translated-lore")
                .map(entry -> mapStringList(entry, "lore"));
        if (translated.isPresent() && !translated.get().isEmpty()) {
            return translated.get();
        }
        return stringList(section, "lore");
    }

    /**
     * Returns the first entry whose locale matches the player's, trying the paths in the order
     * given. Both sides are lower-cased with dashes turned into underscores, so "en-US" matches
     * "en_us".
     */
    private Optional<Map<?, ?>> translatedEntry(Player player, ConfigurationSection section, String... paths) {
        String selected = normalizeLocale(languageService.locale(player));
        for (String path : paths) {
            for (Map<?, ?> entry : section.getMapList(path)) {
                String locale = mapString(entry, "locale").map(this::normalizeLocale).orElse("");
                if (locale.equals(selected)) {
                    return Optional.of(entry);
                }
            }
        }
        return Optional.empty();
    }

    private String normalizeLocale(String locale) {
        return locale == null ? "" : locale.toLowerCase(Locale.ROOT).replace('-', '_');
    }

    /**
     * A list value is joined with no separator, so a name split over several lines reads as one
     * string. Values that are neither list nor string, such as numbers, are skipped and the next
     * path is tried.
     */
    private String configuredText(ConfigurationSection section, String fallback, String... paths) {
        for (String path : paths) {
            Object value = section.get(path);
            if (value instanceof List<?> list && !list.isEmpty()) {
                return String.join("", list.stream().map(String::valueOf).toList());
            }
            if (value instanceof String string) {
                return string;
            }
        }
        return fallback;
    }

    /**
     * Blank strings are skipped so that the next alias can still apply, and numbers are returned
     * as text, so "amount: 3" reads as "3".
     */
    private Optional<String> configuredString(ConfigurationSection section, String... paths) {
        if (section == null) {
            return Optional.empty();
        }
        for (String path : paths) {
            Object value = section.get(path);
            if (value instanceof String string && !string.isBlank()) {
                return Optional.of(string);
            }
            if (value instanceof Number number) {
                return Optional.of(number.toString());
            }
        }
        return Optional.empty();
    }

    /**
     * Accepts real YAML integers or strings that parse as integers. A value that does not parse
     * moves on to the next alias rather than failing.
     */
    private Optional<Integer> configuredInt(ConfigurationSection section, String... paths) {
        for (String path : paths) {
            if (section.isInt(path)) {
                return Optional.of(section.getInt(path));
            }
            Optional<String> raw = configuredString(section, path);
            if (raw.isPresent()) {
                try {
                    return Optional.of(Integer.parseInt(raw.get()));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Unlike configuredString, this adds the values of every path instead of stopping at the first
     * one, so "messages" and "message" are merged.
     */
    private List<String> stringList(ConfigurationSection section, String... paths) {
        List<String> output = new ArrayList<>();
        if (section == null) {
            return output;
        }
        for (String path : paths) {
            output.addAll(stringsFrom(section.get(path)));
        }
        return output;
    }

    /**
     * Same rules as configuredString, applied to the map entries that getMapList returns for
     * "actions" and the translation lists.
     */
    private Optional<String> mapString(Map<?, ?> map, String... keys) {
        for (String key : keys) {
            Object value = map.get(key);
            if (value instanceof String string && !string.isBlank()) {
                return Optional.of(string);
            }
            if (value instanceof Number number) {
                return Optional.of(number.toString());
            }
        }
        return Optional.empty();
    }

    private List<String> mapStringList(Map<?, ?> map, String... keys) {
        List<String> output = new ArrayList<>();
        for (String key : keys) {
            output.addAll(stringsFrom(map.get(key)));
        }
        return output;
    }

    /**
     * Accepts numbers or numeric strings; anything else, and a missing key, gives the fallback.
     */
    private double mapDouble(Map<?, ?> map, String key, double fallback) {
        Object value = map.get(key);
        if (value instanceof Number number) {
            return number.doubleValue();
        }
        if (value instanceof String string) {
            try {
                return Double.parseDouble(string);
            } catch (NumberFormatException ignored) {
                return fallback;
            }
        }
        return fallback;
    }

    /**
     * A single non-blank string becomes a one-element list, so config authors can write one value
     * without list syntax.
     */
    private List<String> stringsFrom(Object value) {
        if (value instanceof List<?> list) {
            return list.stream().map(String::valueOf).toList();
        }
        if (value instanceof String string && !string.isBlank()) {
            return List.of(string);
        }
        return List.of();
    }

    /**
     * Merges "slot" and "slots" into one list without duplicates, keeping the first-seen order.
     * For "slot: 4" with "slots: '0-2,4'" the result is [4, 0, 1, 2].
     */
    private List<Integer> configuredSlots(ConfigurationSection section) {
        Set<Integer> slots = new LinkedHashSet<>();
        if (section == null) {
            return List.of();
        }
        addSlots(slots, section.get("slot"));
        addSlots(slots, section.get("slots"));
        return slots.stream().toList();
    }

    /**
     * Drops slots outside the inventory. If nothing is left, every slot of the inventory is used.
     * For a 27-slot inventory with the defaults, only 10 to 16 and 19 to 25 stay, which gives 14
     * slots.
     */
    private int[] contentSlots(YamlConfiguration yaml, String path, int inventorySize) {
        List<Integer> configured = configuredSlots(yaml.getConfigurationSection(path));
        List<Integer> source = configured.isEmpty() ? Arrays.stream(CONTENT_SLOTS).boxed().toList() : configured;
        List<Integer> valid = source.stream()
                .filter(slot -> slot >= 0 && slot < inventorySize)
                .toList();
        if (valid.isEmpty()) {
            valid = new ArrayList<>();
            for (int slot = 0; slot < inventorySize; slot++) {
                valid.add(slot);
            }
        }
        return valid.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * Walks nested lists recursively. Strings are split on commas, and each part is a single
     * number or an inclusive range in either order, so "5-3" adds 3, 4 and 5. A dash at position 0
     * is not a range, so "-3" parses as a negative number, which contentSlots and setInventoryItem
     * then drop. Parts that do not parse are skipped.
     */
    private void addSlots(Set<Integer> slots, Object value) {
        if (value instanceof Iterable<?> iterable) {
            for (Object entry : iterable) {
                addSlots(slots, entry);
            }
            return;
        }
        if (value instanceof Number number) {
            slots.add(number.intValue());
            return;
        }
        if (value instanceof String string) {
            for (String part : string.split(",")) {
                String trimmed = part.trim();
                if (trimmed.isBlank()) {
                    continue;
                }
                int separator = trimmed.indexOf('-');
                if (separator > 0) {
                    try {
                        int start = Integer.parseInt(trimmed.substring(0, separator).trim());
                        int end = Integer.parseInt(trimmed.substring(separator + 1).trim());
                        for (int slot = Math.min(start, end); slot <= Math.max(start, end); slot++) {
                            slots.add(slot);
                        }
                    } catch (NumberFormatException ignored) {
                    }
                } else {
                    try {
                        slots.add(Integer.parseInt(trimmed));
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        }
    }

    /**
     * Slots outside the inventory are ignored instead of raising an error, so a bad configured
     * slot only hides that button.
     */
    private void setInventoryItem(Inventory inventory, int slot, ItemStack item) {
        if (slot < 0 || slot >= inventory.getSize()) {
            return;
        }
        inventory.setItem(slot, item);
    }

    private ItemStack button(Player player, Material material, String name, MenuAction action) {
        return menuButton(player, null, material, name, action, Map.of());
    }

    /**
     * Minimal button with a rendered name, the action, and the mine name when a mine is given; it
     * has no lore.
     */
    private ItemStack menuButton(Player player, Mine mine, Material material, String name, MenuAction action, Map<String, String> values) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(languageService.render(player, mine, name, values));
        meta.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, action.name());
        if (mine != null) {
            meta.getPersistentDataContainer().set(mineKey, PersistentDataType.STRING, mine.getName());
        }
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Stores the number as a LONG, which is the type the adjust handlers read with getOrDefault.
     */
    private ItemStack numberButton(Player player, Material material, String name, MenuAction action, long number) {
        ItemStack item = button(player, material, name, action);
        ItemMeta meta = item.getItemMeta();
        meta.getPersistentDataContainer().set(numberKey, PersistentDataType.LONG, number);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Exposes the block name both as the "block" placeholder and in the material key, which the
     * handlers read back through material().
     */
    private ItemStack blockButton(Player player, Mine mine, Material icon, String name, MenuAction action, Material block) {
        ItemStack item = menuButton(player, mine, icon, name, action, Map.of("block", block.name()));
        ItemMeta meta = item.getItemMeta();
        meta.getPersistentDataContainer().set(materialKey, PersistentDataType.STRING, block.name());
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack blockNumberButton(Player player, Mine mine, Material icon, String name, MenuAction action, Material block, long number) {
        ItemStack item = blockButton(player, mine, icon, name, action, block);
        ItemMeta meta = item.getItemMeta();
        meta.getPersistentDataContainer().set(numberKey, PersistentDataType.LONG, number);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * The icon is the block itself, all item flags are hidden, and the action is NONE. Without
     * configured lore, two built-in lines show the chance and reward count.
     */
    private ItemStack blockInfo(Player player, Mine mine, Material block, Map<String, String> values) {
        ItemStack item = new ItemStack(block);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(languageService.render(player, mine, blockEditorMenu.getString("block-detail.info.name", "<aqua>%block%</aqua>"), values));
        List<String> rawLore = blockEditorMenu.getStringList("block-detail.info.lore");
        if (rawLore.isEmpty()) {
            rawLore = List.of("<gray>Porcentaje del bloque: <white>%chance%%</white>", "<gray>Recompensas: <white>%rewards%</white>");
        }
        meta.lore(rawLore.stream().map(line -> languageService.render(player, mine, line, values)).toList());
        meta.addItemFlags(ItemFlag.values());
        meta.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, MenuAction.NONE.name());
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Tagged with the mine, block and reward id so adjustBlockReward can find this exact reward.
     * The default lore explains the clicks: left adds 5, right subtracts 5, and a shift and right
     * click removes.
     */
    private ItemStack rewardButton(Player player, Mine mine, Material block, Reward reward) {
        ItemStack item = rewardDisplayItem(reward);
        ItemMeta meta = item.getItemMeta();
        Map<String, String> values = Map.of(
                "reward", reward.id(),
                "type", reward.type().name(),
                "chance", formatChance(reward.chance()),
                "block", block.name(),
                "details", rewardDetails(reward)
        );
        meta.displayName(languageService.render(player, mine, blockEditorMenu.getString("block-detail.reward-item.name", "<gold>%reward%</gold>"), values));
        List<String> rawLore = blockEditorMenu.getStringList("block-detail.reward-item.lore");
        if (rawLore.isEmpty()) {
            rawLore = List.of(
                    "<gray>Tipo: <white>%type%</white>",
                    "<gray>Probabilidad: <white>%chance%%</white>",
                    "<gray>%details%</gray>",
                    "<dark_gray>Izquierdo +5 | Derecho -5 | Shift derecho elimina</dark_gray>"
            );
        }
        meta.lore(rawLore.stream().map(line -> languageService.render(player, mine, line, values)).toList());
        meta.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, MenuAction.BLOCK_REWARD_CHANCE_ADJUST.name());
        meta.getPersistentDataContainer().set(mineKey, PersistentDataType.STRING, mine.getName());
        meta.getPersistentDataContainer().set(materialKey, PersistentDataType.STRING, block.name());
        meta.getPersistentDataContainer().set(rewardKey, PersistentDataType.STRING, reward.id());
        item.setItemMeta(meta);
        return item;
    }

    /**
     * An item reward is shown with a clone of its own stack, so setting a name and lore on the
     * display item leaves the stored reward stack as it was.
     */
    private ItemStack rewardDisplayItem(Reward reward) {
        if (reward.type() == RewardType.ITEM && !ItemStacks.isAir(reward.itemStack())) {
            return reward.itemStack().clone();
        }
        return new ItemStack(rewardIcon(reward));
    }

    /**
     * A name plus one lore line, with action NONE, used for the read-only panels.
     */
    private ItemStack info(Player player, Material material, String name, String line) {
        ItemStack item = button(player, material, name, MenuAction.NONE);
        ItemMeta meta = item.getItemMeta();
        meta.lore(List.of(languageService.render(player, null, line, Map.of())));
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Built-in toggle look: the configured enabled or disabled material with dye defaults, plus a
     * status line and a hint line.
     */
    private ItemStack visualToggleButton(Player player, Mine mine, boolean enabled, String name, MenuAction action) {
        ItemStack item = new ItemStack(material(settingsMenu.getString(enabled ? "status.enabled-material" : "status.disabled-material", enabled ? "LIME_DYE" : "GRAY_DYE")));
        ItemMeta meta = item.getItemMeta();
        meta.displayName(languageService.render(player, mine, name, Map.of()));
        meta.lore(List.of(
                languageService.render(player, mine, enabled ? "<green>Activado</green>" : "<gray>Desactivado</gray>", Map.of()),
                languageService.render(player, mine, "<dark_gray>Click para activar/desactivar</dark_gray>", Map.of())
        ));
        meta.addItemFlags(ItemFlag.values());
        meta.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, action.name());
        meta.getPersistentDataContainer().set(mineKey, PersistentDataType.STRING, mine.getName());
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Configured toggle look with "status" and "enabled" placeholders. The material is swapped by
     * state only when the section sets none. Action and mine are always forced, so the YAML cannot
     * retarget the toggle.
     */
    private ItemStack visualToggleButton(Player player, Mine mine, boolean enabled, String name, MenuAction action, ConfigurationSection section) {
        if (section == null || !hasVisualConfiguration(section)) {
            return visualToggleButton(player, mine, enabled, name, action);
        }
        Map<String, String> values = Map.of(
                "status", enabled ? "<green>Activado</green>" : "<gray>Desactivado</gray>",
                "enabled", Boolean.toString(enabled)
        );
        ItemStack item = configuredButton(player, mine, section, values);
        if (!hasConfiguredMaterial(section)) {
            item.setType(material(settingsMenu.getString(enabled ? "status.enabled-material" : "status.disabled-material", enabled ? "LIME_DYE" : "GRAY_DYE")));
        }
        setActionAndMine(item, action, mine);
        return item;
    }

    /**
     * Shows whether this mine requires a permission and which node, as requiredMinePermission
     * gives it for the mine's name. Clicking it flips the requirement through
     * TOGGLE_MINE_PERMISSION.
     */
    private ItemStack permissionRequirementButton(Player player, Mine mine) {
        boolean enabled = mine.getPermissionSettings().minePermissionRequired();
        String permission = mine.getPermissionSettings().requiredMinePermission(mine.getName());
        Map<String, String> values = Map.of(
                "permission", permission,
                "status", enabled ? "<green>Activado</green>" : "<gray>Desactivado</gray>"
        );
        String materialPath = enabled ? "permissions.enabled-material" : "permissions.disabled-material";
        ItemStack item = new ItemStack(material(settingsMenu.getString(materialPath, enabled ? "LIME_DYE" : "GRAY_DYE")));
        ItemMeta meta = item.getItemMeta();
        meta.displayName(languageService.render(player, mine, settingsMenu.getString("permissions.name", "<aqua>Requerir rango"), values));
        List<String> lore = settingsMenu.getStringList("permissions.lore");
        if (lore.isEmpty()) {
            lore = List.of(
                    "<gray>Estado: %status%",
                    "<gray>Permiso: <white>%permission%</white>",
                    "<dark_gray>Click para activar/desactivar</dark_gray>"
            );
        }
        meta.lore(lore.stream().map(line -> languageService.render(player, mine, line, values)).toList());
        meta.addItemFlags(ItemFlag.values());
        meta.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, MenuAction.TOGGLE_MINE_PERMISSION.name());
        meta.getPersistentDataContainer().set(mineKey, PersistentDataType.STRING, mine.getName());
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack toggleButton(Player player, Mine mine, boolean enabled, MenuAction action, String name) {
        ItemStack item = new ItemStack(enabled ? Material.LIME_DYE : Material.GRAY_DYE);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(languageService.render(player, mine, name, Map.of()));
        meta.lore(List.of(languageService.render(player, mine, enabled ? "<green>Activado</green>" : "<gray>Desactivado</gray>", Map.of())));
        meta.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, action.name());
        meta.getPersistentDataContainer().set(mineKey, PersistentDataType.STRING, mine.getName());
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Same approach as the configured visual toggle, but the built-in material choice is fixed to
     * lime or gray dye.
     */
    private ItemStack toggleButton(Player player, Mine mine, boolean enabled, MenuAction action, String name, ConfigurationSection section) {
        if (section == null || !hasVisualConfiguration(section)) {
            return toggleButton(player, mine, enabled, action, name);
        }
        Map<String, String> values = Map.of(
                "status", enabled ? "<green>Activado</green>" : "<gray>Desactivado</gray>",
                "enabled", Boolean.toString(enabled)
        );
        ItemStack item = configuredButton(player, mine, section, values);
        if (!hasConfiguredMaterial(section)) {
            item.setType(enabled ? Material.LIME_DYE : Material.GRAY_DYE);
        }
        setActionAndMine(item, action, mine);
        return item;
    }

    /**
     * Shows a whole multiplier without decimals and any other with one, so 2.0 becomes "x2" and
     * 1.5 becomes "x1.5". The duration is the boost's remaining time, or "Permanente" or
     * "Inactivo" depending on whether the base multiplier is above 1. Name and lore fall back to
     * the built-in text wherever the configuration leaves them empty.
     */
    private ItemStack multiplierButton(Player player, Mine mine, ConfigurationSection section) {
        MineDropSettings drops = mine.getDropSettings();
        double mult = drops.effectiveMultiplier();
        String multText = mult == (long) mult ? String.format(Locale.US, "x%d", (long) mult) : String.format(Locale.US, "x%.1f", mult);
        String durationText = drops.isBoostActive() ? TimeFormatter.compact(drops.remainingBoostDuration()) : (drops.dropMultiplier() > 1.0 ? "Permanente" : "Inactivo");

        Map<String, String> values = Map.of(
                "multiplier", multText,
                "duration", durationText,
                "boost_active", Boolean.toString(drops.isBoostActive())
        );
        Component defaultName = languageService.render(player, mine, "<gold>Multiplicador de drops: <white>%multiplier%</white>", values);
        List<Component> defaultLore = List.of(
                languageService.render(player, mine, "<gray>Multiplicador actual: <yellow>%multiplier%</yellow>", values),
                languageService.render(player, mine, "<gray>Duracion: <green>%duration%</green>", values),
                Component.empty(),
                languageService.render(player, mine, "<yellow>Clic izquierdo: <gray>Cambiar multiplicador (x1 - x5)</gray>", values),
                languageService.render(player, mine, "<yellow>Clic derecho: <gray>Cambiar duracion (Permanente, +1d, +3d, +7d)</gray>", values)
        );
        if (section == null || !hasVisualConfiguration(section)) {
            ItemStack item = new ItemStack(Material.GOLD_INGOT);
            ItemMeta meta = item.getItemMeta();
            meta.displayName(defaultName);
            meta.lore(defaultLore);
            item.setItemMeta(meta);
            setActionAndMine(item, MenuAction.CYCLE_MULTIPLIER, mine);
            return item;
        }
        ItemStack configured = configuredButton(player, mine, section, values);
        ConfigurationSection visual = itemSection(section);
        ItemMeta meta = configured.getItemMeta();
        if (translatedText(player, visual, "name", "").isBlank()) {
            meta.displayName(defaultName);
        }
        if (translatedLore(player, visual).isEmpty()) {
            meta.lore(defaultLore);
        }
        configured.setItemMeta(meta);
        setActionAndMine(configured, MenuAction.CYCLE_MULTIPLIER, mine);
        return configured;
    }

    /**
     * Left click raises the multiplier by one and wraps after 5, so 5.0 gives 1.0 and 2.5 gives
     * 3.5. It changes the boost multiplier while a boost runs and the base multiplier otherwise.
     * The right-click thresholds compare truncated whole days: a 3-day boost a moment after being
     * set has 2 full days left, so the next click moves to 7. The chat messages round the
     * multiplier to a whole number.
     */
    private void cycleMultiplierOrBoost(Player player, Mine mine, boolean isRightClick) {
        MineDropSettings drops = mine.getDropSettings();
        if (isRightClick) {
            double currentMult = drops.effectiveMultiplier();
            if (currentMult <= 1.0) {
                currentMult = 2.0; // Si no tiene multiplicador, le asignamos x2 por defecto.
            }
            
            // Ciclar duracion: Permanente -> 1 dia -> 3 dias -> 7 dias -> Permanente...
            if (!drops.isBoostActive()) {
                // Actualmente permanente, pasamos a temporizado de 1 dia
                drops.setTimedBoost(currentMult, 1);
                languageService.send(player, "mine.boost-set", mine, Map.of("multiplier", String.format(Locale.US, "x%.0f", currentMult), "days", "1"));
            } else {
                long currentDays = drops.remainingBoostDuration().toDays();
                if (currentDays < 2) {
                    // Estaba en 1 dia ( < 2 dias aprox), pasamos a 3 dias
                    drops.setTimedBoost(currentMult, 3);
                    languageService.send(player, "mine.boost-set", mine, Map.of("multiplier", String.format(Locale.US, "x%.0f", currentMult), "days", "3"));
                } else if (currentDays < 6) {
                    // Estaba en 3 dias ( < 6 dias aprox), pasamos a 7 dias
                    drops.setTimedBoost(currentMult, 7);
                    languageService.send(player, "mine.boost-set", mine, Map.of("multiplier", String.format(Locale.US, "x%.0f", currentMult), "days", "7"));
                } else {
                    // Estaba en 7 dias, pasamos a temporal 0 (permanente)
                    drops.setTimedBoost(currentMult, 0);
                    languageService.send(player, "mine.multiplier-set", mine, Map.of("multiplier", String.format(Locale.US, "x%.0f", currentMult)));
                }
            }
        } else {
            // Clic izquierdo: Ciclar multiplicador base: 1 -> 2 -> 3 -> 4 -> 5 -> 1
            double current = drops.effectiveMultiplier();
            double next = (current >= 5.0) ? 1.0 : (current + 1.0);
            
            if (drops.isBoostActive()) {
                drops.boostMultiplier(next);
            } else {
                drops.dropMultiplier(next);
            }
            
            languageService.send(player, "mine.multiplier-set", mine, Map.of("multiplier", String.format(Locale.US, "x%.0f", next)));
        }
        
        mineManager.save(mine);
        openEditor(player, mine, 0);
    }

    /**
     * Saving also activates the mine, moves a next reset that lies in the past to now plus the
     * interval, and normalizes the palette. The edit event fires after the mine is stored.
     */
    private void saveMine(Player player, Mine mine) {
        mine.setActive(true);
        if (mine.getNextReset().isBefore(Instant.now())) {
            mine.setNextReset(Instant.now().plus(mine.getResetInterval()));
        }
        mine.getPalette().normalize();
        mineManager.save(mine);
        Bukkit.getPluginManager().callEvent(new MineEditEvent(mine, player));
        languageService.send(player, "mine.saved", mine, Map.of("mine", mine.getName()));
        openEditor(player, mine, 0);
    }

    /**
     * Shift and right click removes the block. Any other right click subtracts 5 and a left click
     * adds 5, with a warning when auto-recalculation is off and the total goes over 100. The
     * palette is then normalized and saved, and the block list is redrawn.
     */
    private void adjustBlock(Player player, InventoryClickEvent event, Mine mine, PersistentDataContainer data) {
        Material material = material(data.get(materialKey, PersistentDataType.STRING));
        MineBlockEntry target = mine.getPalette().entries().stream()
                .filter(entry -> entry.material() == material)
                .findFirst()
                .orElse(null);
        if (target == null) {
            return;
        }
        ClickType click = event.getClick();
        if (click.isShiftClick() && click.isRightClick()) {
            mine.getPalette().remove(target.material());
            afterBlockListChanged(player, mine);
        } else {
            if (click.isRightClick()) {
                target.chance(target.chance() - 5);
                if (!configurationService.autoRecalculateBlockChances() && mine.getPalette().totalChance() > 100) {
                    languageService.send(player, "blocks.chance-warning");
                }
            } else {
                target.chance(target.chance() + 5);
                if (!configurationService.autoRecalculateBlockChances() && mine.getPalette().totalChance() > 100) {
                    languageService.send(player, "blocks.chance-warning");
                }
            }
        }
        mine.getPalette().normalize();
        mineManager.save(mine);
        openBlocks(player, mine);
    }

    /**
     * Adds the button's signed delta, then normalizes and saves. The palette is checked again
     * afterwards, and the block list opens if the material is no longer in it.
     */
    private void adjustBlockChance(Player player, Mine mine, PersistentDataContainer data) {
        Material material = material(data.get(materialKey, PersistentDataType.STRING));
        MineBlockEntry target = blockEntry(mine, material).orElse(null);
        if (target == null) {
            openBlocks(player, mine);
            return;
        }
        long amount = data.getOrDefault(numberKey, PersistentDataType.LONG, 0L);
        target.chance(target.chance() + amount);
        if (!configurationService.autoRecalculateBlockChances() && mine.getPalette().totalChance() > 100) {
            languageService.send(player, "blocks.chance-warning");
        }
        mine.getPalette().normalize();
        mineManager.save(mine);
        if (mine.getPalette().contains(material)) {
            openBlockChance(player, mine, material);
        } else {
            openBlocks(player, mine);
        }
    }

    /**
     * Refuses to remove the last remaining block. Otherwise it also deletes every reward filtered
     * on that block, lets afterBlockListChanged redistribute or warn, and saves only after that.
     */
    private void removeBlock(Player player, Mine mine, PersistentDataContainer data) {
        Material material = material(data.get(materialKey, PersistentDataType.STRING));
        if (!mine.getPalette().contains(material)) {
            openBlocks(player, mine);
            return;
        }
        if (mine.getPalette().entries().size() <= 1) {
            languageService.send(player, "blocks.last-block", mine, Map.of("block", material.name()));
            openBlocks(player, mine);
            return;
        }
        mine.getPalette().remove(material);
        mine.getRewards().removeIf(reward -> reward.blockFilter() == material);
        afterBlockListChanged(player, mine);
        mineManager.save(mine);
        languageService.send(player, "blocks.removed", mine, Map.of("block", material.name()));
        openBlocks(player, mine);
    }

    /**
     * Button path: captures whatever is on the player's cursor for the block stored on the button.
     */
    private void captureBlockReward(Player player, Mine mine, PersistentDataContainer data) {
        Material material = material(data.get(materialKey, PersistentDataType.STRING));
        captureBlockReward(player, mine, material, player.getItemOnCursor());
    }

    /**
     * A block that has left the palette sends the player back to the list, and an empty stack
     * sends a message instead of adding anything. A clone of the stack is stored, with a 5.0
     * chance and a filter on this block.
     */
    private void captureBlockReward(Player player, Mine mine, Material material, ItemStack itemStack) {
        if (!mine.getPalette().contains(material)) {
            openBlocks(player, mine);
            return;
        }
        if (ItemStacks.isAir(itemStack)) {
            languageService.send(player, "reward.empty-cursor", mine, Map.of("block", material.name()));
            openBlockRewards(player, mine, material);
            return;
        }
        mine.getRewards().add(plugin.rewardService().itemReward(itemStack.clone(), 5.0, material));
        mineManager.save(mine);
        languageService.send(player, "reward.item-added", mine, Map.of("block", material.name()));
        openBlockRewards(player, mine, material);
    }

    /**
     * Only one prompt can be pending per player, so starting a new one replaces the old one. The
     * inventory closes so the player can type the reply.
     */
    private void promptCommandReward(Player player, Mine mine, PersistentDataContainer data) {
        Material material = material(data.get(materialKey, PersistentDataType.STRING));
        if (!mine.getPalette().contains(material)) {
            openBlocks(player, mine);
            return;
        }
        pendingCommandRewards.put(player.getUniqueId(), new PendingCommandReward(mine.getName(), material));
        player.closeInventory();
        languageService.send(player, "reward.command-prompt", mine, Map.of("block", material.name(), "mine", mine.getName()));
    }

    /**
     * Removing the pending entry first means each prompt consumes exactly one input. "cancel" with
     * or without a slash aborts. Console-prefixed commands need admin. The id joins the block name
     * and the current milliseconds, for example "command-stone-" plus the time, and a line without
     * a prefix is stored as a player command.
     */
    private void handleCommandRewardInput(Player player, String input) {
        PendingCommandReward pending = pendingCommandRewards.remove(player.getUniqueId());
        if (pending == null) {
            return;
        }
        Mine mine = mineManager.getMine(pending.mineName()).orElse(null);
        if (mine == null) {
            languageService.send(player, "mine.not-found", null, Map.of("mine", pending.mineName()));
            return;
        }
        String command = input == null ? "" : input.trim();
        if (command.equalsIgnoreCase("cancel") || command.equalsIgnoreCase("/cancel")) {
            languageService.send(player, "reward.command-cancelled", mine, Map.of("block", pending.material().name()));
            openBlockCommands(player, mine, pending.material());
            return;
        }
        if (command.isBlank()) {
            languageService.send(player, "reward.command-empty", mine, Map.of("block", pending.material().name()));
            openBlockCommands(player, mine, pending.material());
            return;
        }
        if (!mine.getPalette().contains(pending.material())) {
            openBlocks(player, mine);
            return;
        }
        if (isConsoleCommandReward(command) && !hasMenuPermission(player, "axomines.admin")) {
            languageService.send(player, "no-permission");
            openBlockCommands(player, mine, pending.material());
            return;
        }
        String id = "command-" + pending.material().name().toLowerCase(Locale.ROOT) + "-" + System.currentTimeMillis();
        mine.getRewards().add(plugin.rewardService().commandReward(id, 5.0, pending.material(), List.of(guiCommandReward(command))));
        mineManager.save(mine);
        languageService.send(player, "reward.command-added", mine, Map.of("block", pending.material().name()));
        openBlockCommands(player, mine, pending.material());
    }

    /**
     * Matches both the block filter and the id, so a stale button finds nothing and just reopens
     * the list. The changed reward is written back at the same index. The chance is kept within 0
     * to 100, so 97 + 5 gives 100. The screen that reopens matches the reward's type.
     */
    private void adjustBlockReward(Player player, InventoryClickEvent event, Mine mine, PersistentDataContainer data) {
        Material material = material(data.get(materialKey, PersistentDataType.STRING));
        String id = data.get(rewardKey, PersistentDataType.STRING);
        Reward reward = mine.getRewards().stream()
                .filter(candidate -> candidate.blockFilter() == material && candidate.id().equals(id))
                .findFirst()
                .orElse(null);
        if (reward == null) {
            openBlockRewards(player, mine, material);
            return;
        }
        RewardType type = reward.type();
        ClickType click = event.getClick();
        if (click.isShiftClick() && click.isRightClick()) {
            mine.getRewards().remove(reward);
            languageService.send(player, "reward.removed", mine, Map.of("block", material.name()));
        } else {
            double amount = click.isRightClick() ? -5 : 5;
            int index = mine.getRewards().indexOf(reward);
            mine.getRewards().set(index, reward.withChance(Math.max(0, Math.min(100, reward.chance() + amount))));
        }
        mineManager.save(mine);
        if (type == RewardType.COMMAND) {
            openBlockCommands(player, mine, material);
        } else {
            openBlockRewards(player, mine, material);
        }
    }

    /**
     * Items that are not blocks are ignored without any message. A block already in the palette
     * gets a message instead of a second entry, and a new one starts with a 1.0 chance before the
     * palette is redistributed or checked.
     */
    private void addBlockFromItem(Player player, Mine mine, ItemStack itemStack) {
        if (ItemStacks.isAir(itemStack) || !itemStack.getType().isBlock()) {
            return;
        }
        Material material = itemStack.getType();
        if (mine.getPalette().contains(material)) {
            languageService.send(player, "blocks.exists", mine, Map.of("block", material.name()));
            openBlocks(player, mine);
            return;
        }
        mine.getPalette().upsert(material, 1.0);
        afterBlockListChanged(player, mine);
        mineManager.save(mine);
        languageService.send(player, "blocks.added", mine, Map.of("block", material.name()));
        openBlocks(player, mine);
    }

    /**
     * With auto-recalculation on, the chances are always spread evenly and no warning is sent.
     * Otherwise the player is only warned when the total goes over 100.
     */
    private void afterBlockListChanged(Player player, Mine mine) {
        if (configurationService.autoRecalculateBlockChances()) {
            mine.getPalette().distributeEvenly();
            return;
        }
        if (mine.getPalette().totalChance() > 100) {
            languageService.send(player, "blocks.chance-warning");
        }
    }

    /**
     * The interval never drops below 60 seconds, so 2 minutes minus 5 gives -180 and becomes 60.
     * The next reset restarts from now with the new interval.
     */
    private void adjustTime(Player player, Mine mine, PersistentDataContainer data) {
        long seconds = data.getOrDefault(numberKey, PersistentDataType.LONG, 0L);
        long newSeconds = Math.max(60, mine.getResetInterval().toSeconds() + seconds);
        mine.setResetInterval(Duration.ofSeconds(newSeconds));
        mine.setNextReset(Instant.now().plus(mine.getResetInterval()));
        mineManager.save(mine);
        openTime(player, mine);
    }

    /**
     * Rewards added from this screen get no block filter. An empty cursor does nothing and sends
     * no message.
     */
    private void captureReward(Player player, Mine mine) {
        ItemStack cursor = player.getItemOnCursor();
        if (ItemStacks.isAir(cursor)) {
            return;
        }
        mine.getRewards().add(plugin.rewardService().itemReward(cursor.clone(), 5.0));
        mineManager.save(mine);
        openRewards(player, mine);
    }

    /**
     * Returns the first palette entry for the material, or empty when the block is not in the
     * palette.
     */
    private Optional<MineBlockEntry> blockEntry(Mine mine, Material material) {
        return mine.getPalette().entries().stream()
                .filter(entry -> entry.material() == material)
                .findFirst();
    }

    /**
     * Counts rewards of every type filtered on this block; the overload below narrows the list to
     * one reward type.
     */
    private List<Reward> rewardsForBlock(Mine mine, Material material) {
        return mine.getRewards().stream()
                .filter(reward -> reward.blockFilter() == material)
                .toList();
    }

    private List<Reward> rewardsForBlock(Mine mine, Material material, RewardType type) {
        return mine.getRewards().stream()
                .filter(reward -> reward.blockFilter() == material && reward.type() == type)
                .toList();
    }

    /**
     * The "chance" placeholder uses formatChance, and "rewards" counts every reward of any type
     * filtered on this block.
     */
    private Map<String, String> blockValues(Mine mine, Material material, MineBlockEntry entry) {
        return Map.of(
                "block", material.name(),
                "chance", formatChance(entry.chance()),
                "rewards", Integer.toString(rewardsForBlock(mine, material).size())
        );
    }

    /**
     * Built with Map.ofEntries because nine pairs exceed the number Map.of takes. The same values
     * feed the title, both buttons and the info item.
     */
    private Map<String, String> redefineValues(Mine mine, MineRegion oldRegion, CuboidRegion newRegion) {
        return Map.ofEntries(
                Map.entry("mine", mine.getName()),
                Map.entry("old_world", oldRegion.worldName()),
                Map.entry("new_world", newRegion.worldName()),
                Map.entry("old_pos1", positionOne(oldRegion)),
                Map.entry("old_pos2", positionTwo(oldRegion)),
                Map.entry("new_pos1", positionOne(newRegion)),
                Map.entry("new_pos2", positionTwo(newRegion)),
                Map.entry("old_size", Long.toString(oldRegion.volume())),
                Map.entry("new_size", Long.toString(newRegion.volume()))
        );
    }

    /**
     * Only cuboid regions have corners to show; any other region shape prints "?" for both
     * positions.
     */
    private String positionOne(MineRegion region) {
        if (region instanceof CuboidRegion cuboid) {
            return formatPosition(cuboid.minX(), cuboid.minY(), cuboid.minZ());
        }
        return "?";
    }

    private String positionTwo(MineRegion region) {
        if (region instanceof CuboidRegion cuboid) {
            return formatPosition(cuboid.maxX(), cuboid.maxY(), cuboid.maxZ());
        }
        return "?";
    }

    private String formatPosition(int x, int y, int z) {
        return x + ", " + y + ", " + z;
    }

    /**
     * The icon is the item's own material for item rewards, a command block for command rewards,
     * and a chest otherwise.
     */
    private Material rewardIcon(Reward reward) {
        if (reward.type() == RewardType.ITEM && !ItemStacks.isAir(reward.itemStack())) {
            return reward.itemStack().getType();
        }
        if (reward.type() == RewardType.COMMAND) {
            return Material.COMMAND_BLOCK;
        }
        return Material.CHEST;
    }

    /**
     * Item rewards read like "3x DIAMOND". Command rewards list each command with its runner
     * label, separated by " | ".
     */
    private String rewardDetails(Reward reward) {
        if (reward.type() == RewardType.ITEM && !ItemStacks.isAir(reward.itemStack())) {
            return reward.itemStack().getAmount() + "x " + reward.itemStack().getType().name();
        }
        if (reward.type() == RewardType.COMMAND) {
            return reward.commands().stream()
                    .map(this::displayCommandReward)
                    .reduce((first, second) -> first + " | " + second)
                    .orElse("Sin comandos");
        }
        return reward.type().name();
    }

    /**
     * Lines without a runner prefix become player commands, so "spawn" is stored as "[player]
     * spawn". Lines that already carry a prefix are kept as typed.
     */
    private String guiCommandReward(String command) {
        String trimmed = command == null ? "" : command.trim();
        String lower = trimmed.toLowerCase(Locale.ROOT);
        if (lower.startsWith("[player]") || lower.startsWith("player:")
                || lower.startsWith("[console]") || lower.startsWith("console:")) {
            return trimmed;
        }
        return "[player] " + trimmed;
    }

    /**
     * Matches the same two console prefixes that executeConfiguredCommand recognises,
     * case-insensitively.
     */
    private boolean isConsoleCommandReward(String command) {
        String lower = command == null ? "" : command.trim().toLowerCase(Locale.ROOT);
        return lower.startsWith("[console]") || lower.startsWith("console:");
    }

    private String displayCommandReward(String command) {
        String trimmed = command == null ? "" : command.trim();
        String lower = trimmed.toLowerCase(Locale.ROOT);
        if (lower.startsWith("[player]")) {
            return "Jugador: " + trimmed.substring("[player]".length()).trim();
        }
        if (lower.startsWith("player:")) {
            return "Jugador: " + trimmed.substring("player:".length()).trim();
        }
        if (lower.startsWith("[console]")) {
            return "Consola: " + trimmed.substring("[console]".length()).trim();
        }
        if (lower.startsWith("console:")) {
            return "Consola: " + trimmed.substring("console:".length()).trim();
        }
        return "Jugador: " + trimmed;
    }

    /**
     * Runs messages first, then player commands, then console commands, each in stored order. The
     * "mine" placeholder is available only when a mine was resolved.
     */
    private void executeConfiguredClickActions(Player player, Mine mine, PersistentDataContainer data) {
        Map<String, String> values = mine == null ? Map.of() : Map.of("mine", mine.getName());
        for (String message : persistentLines(data, messagesKey)) {
            player.sendMessage(languageService.render(player, mine, message, values));
        }
        for (String command : persistentLines(data, playerCommandsKey)) {
            executeConfiguredCommand(player, mine, command, false);
        }
        for (String command : persistentLines(data, consoleCommandsKey)) {
            executeConfiguredCommand(player, mine, command, true);
        }
    }

    /**
     * Placeholders are resolved before the prefix check, so a placeholder may expand into a runner
     * prefix. A prefix overrides the list the line came from, and one leading slash is removed. A
     * line that ends up blank is skipped.
     */
    private void executeConfiguredCommand(Player player, Mine mine, String rawCommand, boolean console) {
        String command = placeholderService.apply(player, mine, rawCommand, mine == null ? Map.of() : Map.of("mine", mine.getName())).trim();
        String lower = command.toLowerCase(Locale.ROOT);
        if (lower.startsWith("[console]")) {
            console = true;
            command = command.substring("[console]".length()).trim();
        } else if (lower.startsWith("console:")) {
            console = true;
            command = command.substring("console:".length()).trim();
        } else if (lower.startsWith("[player]")) {
            console = false;
            command = command.substring("[player]".length()).trim();
        } else if (lower.startsWith("player:")) {
            console = false;
            command = command.substring("player:".length()).trim();
        }
        if (command.startsWith("/")) {
            command = command.substring(1);
        }
        if (command.isBlank()) {
            return;
        }
        if (console) {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
        } else {
            player.performCommand(command);
        }
    }

    /**
     * Maps each screen type to its parent. The editor returns to the mine-list page stored in its
     * holder, and the block sub-screens use the holder's context to rebuild the block. Unknown
     * types, and screens whose mine no longer exists, close or do nothing.
     */
    private void openPrevious(Player player, AxoMenuHolder holder) {
        switch (holder.type()) {
            case "main" -> player.closeInventory();
            case "mines" -> {
                if (isPublicMineList(holder)) {
                    player.closeInventory();
                } else {
                    openMain(player);
                }
            }
            case "editor" -> openMineList(player, holder.page());
            case "blocks" -> mineManager.getMine(holder.mineName()).ifPresent(mine -> openEditor(player, mine, 0));
            case "block_detail" -> mineManager.getMine(holder.mineName()).ifPresent(mine -> openBlocks(player, mine));
            case "block_chance" -> mineManager.getMine(holder.mineName()).ifPresent(mine -> openBlockDetail(player, mine, material(holder.context())));
            case "block_rewards" -> mineManager.getMine(holder.mineName()).ifPresent(mine -> openBlockDetail(player, mine, material(holder.context())));
            case "block_commands" -> mineManager.getMine(holder.mineName()).ifPresent(mine -> openBlockRewards(player, mine, material(holder.context())));
            case "rewards", "time", "advanced", "confirm_reset", "confirm_delete", "confirm_redefine" -> mineManager.getMine(holder.mineName()).ifPresent(mine -> openEditor(player, mine, 0));
            case "stats" -> openMain(player);
            default -> player.closeInventory();
        }
    }

    /**
     * The global GUI sound setting can silence every button. A sound stored on the button
     * overrides the configured default, and "none" silences it. Parts of the stored value that do
     * not parse keep the defaults of 0.45 and 1.15.
     */
    private void playMenuClickSound(Player player, PersistentDataContainer data) {
        if (!configurationService.guiSoundEnabled()) {
            return;
        }
        String configured = data.get(clickSoundKey, PersistentDataType.STRING);
        float volume = 0.45F;
        float pitch = 1.15F;
        if (configured != null) {
            String[] parts = configured.split("\\|", -1);
            configured = parts.length > 0 ? parts[0] : configured;
            volume = parts.length > 1 ? parseFloat(parts[1], volume) : volume;
            pitch = parts.length > 2 ? parseFloat(parts[2], pitch) : pitch;
        } else {
            configured = configurationService.guiClickSound();
        }
        if (configured == null || configured.isBlank() || configured.equalsIgnoreCase("none")) {
            return;
        }
        Sound sound = configuredSound(configured, Sound.UI_BUTTON_CLICK);
        if (sound != null) {
            player.playSound(player.getLocation(), sound, volume, pitch);
        }
    }

    private float parseFloat(String raw, float fallback) {
        try {
            return Float.parseFloat(raw);
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    /**
     * First tries the text as a registry key. Then it tries the enum-style form: "UI_BUTTON_CLICK"
     * becomes "ui.button.click". A name that matches neither plays the fallback.
     */
    private Sound configuredSound(String configured, Sound fallback) {
        Sound direct = soundByKey(configured);
        if (direct != null) {
            return direct;
        }
        Sound legacy = soundByKey(configured.toLowerCase(Locale.ROOT).replace('_', '.'));
        return legacy == null ? fallback : legacy;
    }

    /**
     * fromString returns null for text that is not a valid key, and the lookup then gives null
     * instead of failing.
     */
    private Sound soundByKey(String configured) {
        NamespacedKey key = NamespacedKey.fromString(configured.toLowerCase(Locale.ROOT));
        return key == null ? null : Registry.SOUNDS.get(key);
    }

    /**
     * Buttons without an action key, or with an unknown value, read as NONE.
     */
    private MenuAction action(PersistentDataContainer data) {
        String raw = data.getOrDefault(actionKey, PersistentDataType.STRING, MenuAction.NONE.name());
        try {
            return MenuAction.valueOf(raw.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            return MenuAction.NONE;
        }
    }

    /**
     * A null or unknown name gives STONE, so a button missing its material key acts on STONE.
     */
    private Material material(String name) {
        Material material = name == null ? null : Material.matchMaterial(name);
        return material == null ? Material.STONE : material;
    }

    /**
     * Negative raw slots, such as clicks outside the window, and slots in the player's inventory
     * both count as not top.
     */
    private boolean isTopSlot(InventoryClickEvent event) {
        return event.getRawSlot() >= 0 && event.getRawSlot() < event.getView().getTopInventory().getSize();
    }

    /**
     * A blank permission always passes, and axomines.admin passes every check.
     */
    private boolean hasMenuPermission(Player player, String permission) {
        return permission == null || permission.isBlank() || player.hasPermission(permission) || player.hasPermission("axomines.admin");
    }

    /**
     * Actions not listed, such as CLOSE_MENU, OPEN_PREVIOUS, OPEN_MINES and the page buttons, need
     * no permission. A denied action sends "no-permission" and stops the click.
     */
    private boolean checkActionPermission(Player player, MenuAction action) {
        String required = switch (action) {
            case REDEFINE_MINE, CONFIRM_REDEFINE, CANCEL_REDEFINE -> "axomines.redefine";
            case TOGGLE_MINE, CYCLE_MULTIPLIER, SAVE_MINE, BLOCK_INCREASE, BLOCK_DECREASE,
                 BLOCK_CHANCE_ADJUST, BLOCK_REMOVE, BLOCK_CAPTURE_ITEM_REWARD, BLOCK_PROMPT_COMMAND_REWARD, BLOCK_REWARD_CHANCE_ADJUST, TIME_ADJUST, CAPTURE_ITEM_REWARD,
                 OPEN_BLOCK_DETAIL, OPEN_BLOCK_CHANCE, OPEN_BLOCK_REWARDS, OPEN_BLOCK_COMMANDS, OPEN_BLOCKS, OPEN_ADVANCED, OPEN_TIME, OPEN_EDITOR, OPEN_STATS, OPEN_REWARDS, OPEN_MAIN,
                 TOGGLE_MINE_PERMISSION, TOGGLE_MINE_MESSAGES, TOGGLE_MINE_SOUNDS, TOGGLE_MINE_PARTICLES, TOGGLE_MINE_PERCENTAGE_RESET, TOGGLE_MINE_BOSSBAR, TOGGLE_MINE_ACTIONBAR ->
                    "axomines.edit";
            case RESET_MINE, CONFIRM_RESET -> "axomines.reset";
            case DELETE_MINE, CONFIRM_DELETE -> "axomines.delete";
            case RELOAD -> "axomines.reload";
            default -> null;
        };
        if (required != null && !hasMenuPermission(player, required)) {
            languageService.send(player, "no-permission");
            return false;
        }
        return true;
    }

    /**
     * Chest sizes must be multiples of 9 from 9 to 54. Anything else, such as 30, logs a warning
     * and uses the fallback.
     */
    private int menuSize(YamlConfiguration yaml, int fallback) {
        int configured = yaml.getInt("size", fallback);
        if (configured < 9 || configured > 54 || configured % 9 != 0) {
            plugin.getLogger().warning("Invalid menu size " + configured + ". Using " + fallback + ".");
            return fallback;
        }
        return configured;
    }

    /**
     * Whole values print without decimals, so 25.0 gives "25"; others get two decimals with a dot,
     * so 12.5 gives "12.50".
     */
    private String formatChance(double chance) {
        if (chance == Math.rint(chance)) {
            return Integer.toString((int) chance);
        }
        return String.format(Locale.US, "%.2f", chance);
    }

    private YamlConfiguration loadMenu(String fileName) {
        File file = new File(plugin.getDataFolder(), "menus/" + fileName);
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.load(file);
            return yaml;
        } catch (IOException | InvalidConfigurationException exception) {
            plugin.getLogger().warning("Could not load menus/" + fileName + ": " + exception.getMessage());
            plugin.getLogger().warning("Using bundled fallback for menus/" + fileName + " until the YAML is fixed.");
            try (InputStreamReader reader = new InputStreamReader(plugin.getResource("menus/" + fileName), StandardCharsets.UTF_8)) {
                return YamlConfiguration.loadConfiguration(reader);
            } catch (IOException | NullPointerException fallbackException) {
                plugin.getLogger().warning("Bundled fallback missing for menus/" + fileName + ". Using an empty menu.");
                return new YamlConfiguration();
            }
        }
    }

    /**
     * Stores the mine by name rather than as an object, so handleCommandRewardInput looks it up
     * again and reports when it was deleted meanwhile.
     */
    private record PendingCommandReward(String mineName, Material material) {
    }
}
