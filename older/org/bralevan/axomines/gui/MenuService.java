package org.bralevan.axomines.gui;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bralevan.axomines.AxoMinesPlugin;
import org.bralevan.axomines.config.ConfigurationService;
import org.bralevan.axomines.lang.LanguageService;
import org.bralevan.axomines.mines.Mine;
import org.bralevan.axomines.mines.MineBlockEntry;
import org.bralevan.axomines.mines.MineManager;
import org.bralevan.axomines.mines.MinePermissionSettings;
import org.bralevan.axomines.mines.ResetCause;
import org.bralevan.axomines.placeholders.PlaceholderService;
import org.bralevan.axomines.rewards.Reward;
import org.bralevan.axomines.rewards.RewardType;
import org.bralevan.axomines.utils.ItemStacks;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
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
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class MenuService implements Listener {

    // Inner slots of a six-row chest, leaving a one-slot border around the content.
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
     * These keys tag button items in their persistent data container. onClick reads them back to
     * learn the action and which mine, block material, number or reward id the button targets.
     */
    private final NamespacedKey actionKey;
    private final NamespacedKey mineKey;
    private final NamespacedKey numberKey;
    private final NamespacedKey materialKey;
    private final NamespacedKey rewardKey;
    /**
     * Maps a player's UUID to the mine and block awaiting a typed command. It is a concurrent map
     * because onChat checks it from the asynchronous chat event, while clicks and command input
     * add and remove entries.
     */
    private final Map<UUID, PendingCommandReward> pendingCommandRewards = new ConcurrentHashMap<>();

    /**
     * The parsed menu files, one per screen family. Each is null until reload runs, and each
     * reload replaces all of them.
     */
    private YamlConfiguration mainMenu;
    private YamlConfiguration editorMenu;
    private YamlConfiguration minesMenu;
    private YamlConfiguration blockEditorMenu;
    private YamlConfiguration rewardsMenu;
    private YamlConfiguration confirmationsMenu;
    private YamlConfiguration settingsMenu;

    public MenuService(
            final AxoMinesPlugin plugin,
            final ConfigurationService configurationService,
            final LanguageService languageService,
            final PlaceholderService placeholderService,
            final MineManager mineManager
    ) {
        this.plugin = plugin;
        this.configurationService = configurationService;
        this.languageService = languageService;
        this.placeholderService = placeholderService;
        this.mineManager = mineManager;
        // Every key is namespaced to this plugin, so its tags cannot collide with other plugins'
        // data on the same item.
        this.actionKey = new NamespacedKey(plugin, "menu_action");
        this.mineKey = new NamespacedKey(plugin, "menu_mine");
        this.numberKey = new NamespacedKey(plugin, "menu_number");
        this.materialKey = new NamespacedKey(plugin, "menu_material");
        this.rewardKey = new NamespacedKey(plugin, "menu_reward");
    }

    /**
     * loadMenu never returns null; it falls back to the bundled copy or an empty configuration.
     * After this call, every getString and getInt below can rely on its inline default when a key
     * is absent.
     */
    public void reload() {
        this.mainMenu = loadMenu("main.yml");
        this.editorMenu = loadMenu("editor.yml");
        this.minesMenu = loadMenu("mines.yml");
        this.blockEditorMenu = loadMenu("block-editor.yml");
        this.rewardsMenu = loadMenu("rewards.yml");
        this.confirmationsMenu = loadMenu("confirmations.yml");
        this.settingsMenu = loadMenu("settings.yml");
    }

    public void openMain(final Player player) {
        // The main menu is entirely YAML-driven: fill, title and buttons all come from main.yml
        // through createConfiguredInventory.
        final AxoMenuHolder holder = new AxoMenuHolder("main", null, 0);
        final Inventory inventory = createConfiguredInventory(player, holder, this.mainMenu, null);
        // The holder exists before the inventory because createInventory needs it as owner. The
        // inventory is then handed back to the holder so the two refer to each other.
        holder.inventory(inventory);
        player.openInventory(inventory);
    }

    public void openMineList(final Player player, final int requestedPage) {
        final List<Mine> mines = new ArrayList<>(this.mineManager.sortedMines());
        // The last valid zero-based page is found from the mine count. With 30 mines, ceil(30/28)
        // = 2, so maxPage is 1. With no mines, ceil(0) - 1 = -1, and the outer max keeps it at 0.
        final int maxPage = Math.max(0, (int) Math.ceil((double) mines.size() / CONTENT_SLOTS.length) - 1);
        // Out-of-range requests are clamped rather than rejected. Page -1 becomes 0, and page 5
        // with maxPage 1 becomes 1, so the NEXT/PREVIOUS handlers can pass page plus or minus one
        // blindly.
        final int page = Math.max(0, Math.min(requestedPage, maxPage));
        final AxoMenuHolder holder = new AxoMenuHolder("mines", null, page);
        // menuSize with a fallback of 54 forces a full six-row chest, because CONTENT_SLOTS
        // reaches slot 43 and the buttons default to slots 45 to 50. The title shows the page
        // one-based.
        final Inventory inventory = Bukkit.createInventory(holder, menuSize(this.minesMenu, 54), this.languageService.render(player, null,
                this.minesMenu.getString("title", "<gradient:#00d4ff:#7c4dff>Minas</gradient> <gray>%page%</gray>"),
                Map.of("page", Integer.toString(page + 1))
        ));
        holder.inventory(inventory);
        // The fill runs first so that every later setItem overwrites a pane; any slot left
        // untouched keeps the filler.
        fill(inventory, material(this.minesMenu.getString("fill.material", "BLACK_STAINED_GLASS_PANE")), player);

        // Page 1 starts at mines.get(28). The loop also stops at the list's end, so a short last
        // page leaves the rest of its content slots as filler.
        final int startIndex = page * CONTENT_SLOTS.length;
        for (int i = 0; i < CONTENT_SLOTS.length && startIndex + i < mines.size(); i++) {
            final Mine mine = mines.get(startIndex + i);
            // Active mines get the active-material icon and inactive ones the inactive-material
            // icon, each defaulting to a lime or gray dye.
            final ItemStack item = new ItemStack(material(this.minesMenu.getString(mine.isActive() ? "mine-item.active-material" : "mine-item.inactive-material", mine.isActive() ? "LIME_DYE" : "GRAY_DYE")));
            final ItemMeta meta = item.getItemMeta();
            meta.displayName(this.languageService.render(player, mine, this.minesMenu.getString("mine-item.name", "<aqua><bold>%axomines_mine_name%</bold></aqua>"), Map.of()));
            meta.lore(this.minesMenu.getStringList("mine-item.lore").stream()
                    .map(line -> this.languageService.render(player, mine, line, Map.of()))
                    .toList());
            // The item carries OPEN_EDITOR and the mine's name. onClick resolves the name through
            // mineManager, so a mine deleted after the menu opened simply does nothing.
            meta.getPersistentDataContainer().set(this.actionKey, PersistentDataType.STRING, MenuAction.OPEN_EDITOR.name());
            meta.getPersistentDataContainer().set(this.mineKey, PersistentDataType.STRING, mine.getName());
            item.setItemMeta(meta);
            inventory.setItem(CONTENT_SLOTS[i], item);
        }

        // The back button is always shown. The previous and next buttons only appear when a page
        // exists in that direction, and the action each sends comes from its YAML section's action
        // key.
        inventory.setItem(this.minesMenu.getInt("buttons.back.slot", 45), configuredButton(player, null, this.minesMenu.getConfigurationSection("buttons.back")));
        if (page > 0) {
            inventory.setItem(this.minesMenu.getInt("buttons.previous.slot", 48), configuredButton(player, null, this.minesMenu.getConfigurationSection("buttons.previous")));
        }
        if (page < maxPage) {
            inventory.setItem(this.minesMenu.getInt("buttons.next.slot", 50), configuredButton(player, null, this.minesMenu.getConfigurationSection("buttons.next")));
        }
        player.openInventory(inventory);
    }

    public void openEditor(final Player player, final Mine mine, final int page) {
        // The page argument is only recorded in the holder; the editor layout itself comes from
        // editor.yml.
        final AxoMenuHolder holder = new AxoMenuHolder("editor", mine.getName(), page);
        final Inventory inventory = createConfiguredInventory(player, holder, this.editorMenu, mine);
        holder.inventory(inventory);
        // The toggle button is placed after the configured buttons, so it replaces whatever
        // editor.yml put at that slot. Its color reflects the mine's current active state.
        inventory.setItem(this.editorMenu.getInt("buttons.toggle.slot", 40), toggleButton(player, mine, mine.isActive(), MenuAction.TOGGLE_MINE, "<white>Activar/desactivar"));
        player.openInventory(inventory);
    }

    public void openBlocks(final Player player, final Mine mine) {
        final AxoMenuHolder holder = new AxoMenuHolder("blocks", mine.getName(), 0);
        // A 54-slot size is forced here for the same reason as in the mine list: content runs
        // through slot 43.
        final Inventory inventory = Bukkit.createInventory(holder, menuSize(this.blockEditorMenu, 54), this.languageService.render(player, mine,
                this.blockEditorMenu.getString("title", "<gradient:#00d4ff:#7c4dff>Bloques</gradient> <white>%axomines_mine_name%</white>"),
                Map.of()
        ));
        holder.inventory(inventory);
        fill(inventory, material(this.blockEditorMenu.getString("fill.material", "GRAY_STAINED_GLASS_PANE")), player);

        int slotIndex = 0;
        // Entries are shown in palette order. Past 28 entries the rest are not displayed.
        for (final MineBlockEntry entry : mine.getPalette().entries()) {
            if (slotIndex >= CONTENT_SLOTS.length) {
                break;
            }
            final ItemStack item = new ItemStack(entry.material());
            final ItemMeta meta = item.getItemMeta();
            // The rewards count includes rewards of every type whose block filter is this
            // material, items and commands alike.
            final Map<String, String> values = Map.of(
                    "block", entry.material().name(),
                    "chance", formatChance(entry.chance()),
                    "rewards", Integer.toString(rewardsForBlock(mine, entry.material()).size())
            );
            meta.displayName(this.languageService.render(player, mine, this.blockEditorMenu.getString("block-item.name", "<aqua>%block%</aqua>"), values));
            meta.lore(this.blockEditorMenu.getStringList("block-item.lore").stream()
                    .map(line -> this.languageService.render(player, mine, line, values))
                    .toList());
            // No mine key is written on block items. onClick therefore takes the mine from
            // holder.mineName(), which this menu sets.
            meta.getPersistentDataContainer().set(this.actionKey, PersistentDataType.STRING, MenuAction.OPEN_BLOCK_DETAIL.name());
            meta.getPersistentDataContainer().set(this.materialKey, PersistentDataType.STRING, entry.material().name());
            item.setItemMeta(meta);
            inventory.setItem(CONTENT_SLOTS[slotIndex++], item);
        }

        // The hint goes into the first free content slot, but only while the palette has fewer
        // than 28 entries. With 27 entries slotIndex is 27, so the hint lands in slot 43; the
        // Math.min only keeps the index inside the array.
        if (mine.getPalette().entries().size() < CONTENT_SLOTS.length) {
            inventory.setItem(CONTENT_SLOTS[Math.min(slotIndex, CONTENT_SLOTS.length - 1)], configuredButton(player, mine, this.blockEditorMenu.getConfigurationSection("empty-hint")));
        }

        inventory.setItem(this.blockEditorMenu.getInt("buttons.back.slot", 45), configuredButton(player, mine, this.blockEditorMenu.getConfigurationSection("buttons.back")));
        inventory.setItem(this.blockEditorMenu.getInt("buttons.save.slot", 49), configuredButton(player, mine, this.blockEditorMenu.getConfigurationSection("buttons.save")));
        player.openInventory(inventory);
    }

    public void openBlockDetail(final Player player, final Mine mine, final Material material) {
        // A missing entry, for example a block removed while this screen was being reached, sends
        // the player back to the block list instead of opening an empty detail.
        final MineBlockEntry entry = blockEntry(mine, material).orElse(null);
        if (entry == null) {
            openBlocks(player, mine);
            return;
        }

        final Map<String, String> values = blockValues(mine, material, entry);
        // This holder form also stores the material name as context. onClick and onDrag read it
        // back on the block_rewards screen, where an offered item needs to know its target block.
        final AxoMenuHolder holder = new AxoMenuHolder("block_detail", mine.getName(), material.name(), 0);
        // The detail, chance and reward screens use fixed sizes and slots, not menuSize; only
        // their titles and some texts come from block-editor.yml.
        final Inventory inventory = Bukkit.createInventory(holder, 27, this.languageService.render(player, mine,
                this.blockEditorMenu.getString("detail-title", "<gradient:#00d4ff:#7c4dff>%block%</gradient> <white>%axomines_mine_name%</white>"),
                values
        ));
        holder.inventory(inventory);
        fill(inventory, material(this.blockEditorMenu.getString("fill.material", "GRAY_STAINED_GLASS_PANE")), player);

        // Slot 4 shows the block itself with its chance and reward count. Its action is NONE, so
        // clicking it only plays the click sound.
        inventory.setItem(4, blockInfo(player, mine, material, values));
        inventory.setItem(11, blockButton(player, mine, Material.COMPARATOR, "<aqua>Porcentaje", MenuAction.OPEN_BLOCK_CHANCE, material));
        inventory.setItem(15, blockButton(player, mine, Material.CHEST, "<gold>Recompensas", MenuAction.OPEN_BLOCK_REWARDS, material));
        inventory.setItem(22, blockButton(player, mine, Material.ARROW, "<gray>Volver a bloques", MenuAction.OPEN_BLOCKS, material));
        player.openInventory(inventory);
    }

    public void openBlockChance(final Player player, final Mine mine, final Material material) {
        final MineBlockEntry entry = blockEntry(mine, material).orElse(null);
        if (entry == null) {
            openBlocks(player, mine);
            return;
        }

        final Map<String, String> values = blockValues(mine, material, entry);
        final AxoMenuHolder holder = new AxoMenuHolder("block_chance", mine.getName(), material.name(), 0);
        final Inventory inventory = Bukkit.createInventory(holder, 27, this.languageService.render(player, mine,
                this.blockEditorMenu.getString("chance-title", "<gradient:#00d4ff:#7c4dff>Porcentaje</gradient> <white>%block%</white>"),
                values
        ));
        holder.inventory(inventory);
        fill(inventory, material(this.blockEditorMenu.getString("fill.material", "GRAY_STAINED_GLASS_PANE")), player);

        inventory.setItem(4, blockInfo(player, mine, material, values));
        // Each adjust button stores a signed percentage step under numberKey; adjustBlockChance
        // adds that value to the entry's chance. The center paper shows the current chance and
        // does nothing when clicked.
        inventory.setItem(10, blockNumberButton(player, mine, Material.RED_DYE, "<red>-5%", MenuAction.BLOCK_CHANCE_ADJUST, material, -5));
        inventory.setItem(11, blockNumberButton(player, mine, Material.ORANGE_DYE, "<gold>-1%", MenuAction.BLOCK_CHANCE_ADJUST, material, -1));
        inventory.setItem(13, blockButton(player, mine, Material.PAPER, "<yellow>Porcentaje: <white>" + formatChance(entry.chance()) + "%", MenuAction.NONE, material));
        inventory.setItem(15, blockNumberButton(player, mine, Material.LIME_DYE, "<green>+1%", MenuAction.BLOCK_CHANCE_ADJUST, material, 1));
        inventory.setItem(16, blockNumberButton(player, mine, Material.EMERALD, "<green>+5%", MenuAction.BLOCK_CHANCE_ADJUST, material, 5));
        inventory.setItem(22, blockButton(player, mine, Material.ARROW, "<gray>Volver", MenuAction.OPEN_BLOCK_DETAIL, material));
        player.openInventory(inventory);
    }

    public void openBlockRewards(final Player player, final Mine mine, final Material material) {
        final MineBlockEntry entry = blockEntry(mine, material).orElse(null);
        if (entry == null) {
            openBlocks(player, mine);
            return;
        }

        final Map<String, String> values = blockValues(mine, material, entry);
        final AxoMenuHolder holder = new AxoMenuHolder("block_rewards", mine.getName(), material.name(), 0);
        final Inventory inventory = Bukkit.createInventory(holder, 54, this.languageService.render(player, mine,
                this.blockEditorMenu.getString("rewards-title", "<gradient:#00d4ff:#7c4dff>Items</gradient> <white>%block%</white>"),
                values
        ));
        holder.inventory(inventory);
        fill(inventory, material(this.blockEditorMenu.getString("fill.material", "GRAY_STAINED_GLASS_PANE")), player);

        // This screen lists only ITEM rewards for the block; command rewards have their own
        // screen.
        final List<Reward> rewards = rewardsForBlock(mine, material, RewardType.ITEM);
        int slotIndex = 0;
        for (final Reward reward : rewards) {
            if (slotIndex >= CONTENT_SLOTS.length) {
                break;
            }
            inventory.setItem(CONTENT_SLOTS[slotIndex++], rewardButton(player, mine, material, reward));
        }

        // Slot 22 is itself a content slot, but the empty notice is only placed when no reward
        // filled it. When block-detail.empty-rewards is absent, a built-in chest notice is used
        // instead.
        if (rewards.isEmpty()) {
            final ConfigurationSection emptyRewards = this.blockEditorMenu.getConfigurationSection("block-detail.empty-rewards");
            inventory.setItem(22, emptyRewards == null
                    ? info(player, Material.CHEST, "<gray>Sin items", "<white>Agrega items para este bloque.</white>")
                    : configuredButton(player, mine, emptyRewards));
        }

        inventory.setItem(45, blockButton(player, mine, Material.ARROW, "<gray>Volver", MenuAction.OPEN_BLOCK_DETAIL, material));
        // The hopper takes whatever the player holds on the cursor when it is clicked; see
        // captureBlockReward.
        inventory.setItem(49, blockButton(player, mine, Material.HOPPER, "<green>Agregar item del cursor", MenuAction.BLOCK_CAPTURE_ITEM_REWARD, material));
        inventory.setItem(53, blockButton(player, mine, Material.COMMAND_BLOCK, "<gold>Comandos", MenuAction.OPEN_BLOCK_COMMANDS, material));
        player.openInventory(inventory);
    }

    public void openBlockCommands(final Player player, final Mine mine, final Material material) {
        final MineBlockEntry entry = blockEntry(mine, material).orElse(null);
        if (entry == null) {
            openBlocks(player, mine);
            return;
        }

        final Map<String, String> values = blockValues(mine, material, entry);
        final AxoMenuHolder holder = new AxoMenuHolder("block_commands", mine.getName(), material.name(), 0);
        final Inventory inventory = Bukkit.createInventory(holder, 54, this.languageService.render(player, mine,
                this.blockEditorMenu.getString("commands-title", "<gradient:#00d4ff:#7c4dff>Comandos</gradient> <white>%block%</white>"),
                values
        ));
        holder.inventory(inventory);
        fill(inventory, material(this.blockEditorMenu.getString("fill.material", "GRAY_STAINED_GLASS_PANE")), player);

        // This is the COMMAND counterpart of openBlockRewards, with the same 28-item cap and an
        // empty notice in slot 22.
        final List<Reward> rewards = rewardsForBlock(mine, material, RewardType.COMMAND);
        int slotIndex = 0;
        for (final Reward reward : rewards) {
            if (slotIndex >= CONTENT_SLOTS.length) {
                break;
            }
            inventory.setItem(CONTENT_SLOTS[slotIndex++], rewardButton(player, mine, material, reward));
        }

        if (rewards.isEmpty()) {
            inventory.setItem(22, info(player, Material.COMMAND_BLOCK, "<gray>Sin comandos", "<white>Agrega comandos para este bloque.</white>"));
        }

        inventory.setItem(45, blockButton(player, mine, Material.ARROW, "<gray>Volver a items", MenuAction.OPEN_BLOCK_REWARDS, material));
        // This button starts the chat prompt; the next chat line or command the player sends
        // becomes the command text.
        inventory.setItem(49, blockButton(player, mine, Material.COMMAND_BLOCK, "<gold>Agregar comando", MenuAction.BLOCK_PROMPT_COMMAND_REWARD, material));
        player.openInventory(inventory);
    }

    public void openRewards(final Player player, final Mine mine) {
        final AxoMenuHolder holder = new AxoMenuHolder("rewards", mine.getName(), 0);
        final Inventory inventory = Bukkit.createInventory(holder, menuSize(this.rewardsMenu, 54), this.languageService.render(player, mine,
                this.rewardsMenu.getString("title", "<gradient:#00d4ff:#7c4dff>Recompensas</gradient> <white>%axomines_mine_name%</white>"),
                Map.of()
        ));
        holder.inventory(inventory);
        fill(inventory, material(this.rewardsMenu.getString("fill.material", "BLACK_STAINED_GLASS_PANE")), player);

        int slotIndex = 0;
        // Unlike the per-block screens, this lists every reward of the mine regardless of block
        // filter or type.
        for (final Reward reward : mine.getRewards()) {
            if (slotIndex >= CONTENT_SLOTS.length) {
                break;
            }
            // Rewards without an item stack, such as commands, are shown as a chest.
            final Material material = reward.itemStack() == null ? Material.CHEST : reward.itemStack().getType();
            final ItemStack item = new ItemStack(material);
            final ItemMeta meta = item.getItemMeta();
            final Map<String, String> values = Map.of(
                    "reward", reward.id(),
                    "type", reward.type().name(),
                    "chance", formatChance(reward.chance())
            );
            meta.displayName(this.languageService.render(player, mine, this.rewardsMenu.getString("reward-item.name", "<gold>%reward%</gold>"), values));
            meta.lore(this.rewardsMenu.getStringList("reward-item.lore").stream()
                    .map(line -> this.languageService.render(player, mine, line, values))
                    .toList());
            // No action key is written, so action() resolves these items to NONE and clicking one
            // only plays the sound.
            item.setItemMeta(meta);
            inventory.setItem(CONTENT_SLOTS[slotIndex++], item);
        }

        inventory.setItem(this.rewardsMenu.getInt("buttons.capture-item.slot", 22), configuredButton(player, mine, this.rewardsMenu.getConfigurationSection("buttons.capture-item")));
        inventory.setItem(this.rewardsMenu.getInt("buttons.back.slot", 45), configuredButton(player, mine, this.rewardsMenu.getConfigurationSection("buttons.back")));
        inventory.setItem(this.rewardsMenu.getInt("buttons.save.slot", 49), configuredButton(player, mine, this.rewardsMenu.getConfigurationSection("buttons.save")));
        player.openInventory(inventory);
    }

    /**
     * All numbers stored on this screen's buttons are seconds, applied by adjustTime to the mine's
     * reset interval.
     */
    public void openTime(final Player player, final Mine mine) {
        final AxoMenuHolder holder = new AxoMenuHolder("time", mine.getName(), 0);
        final Inventory inventory = Bukkit.createInventory(holder, 45, this.languageService.render(player, mine,
                "<gradient:#00d4ff:#7c4dff>Tiempo</gradient> <white>%axomines_mine_name%</white>",
                Map.of()
        ));
        holder.inventory(inventory);
        fill(inventory, Material.GRAY_STAINED_GLASS_PANE, player);
        inventory.setItem(10, numberButton(player, Material.RED_DYE, "<red>-5 min", MenuAction.TIME_ADJUST, -300));
        inventory.setItem(11, numberButton(player, Material.ORANGE_DYE, "<gold>-1 min", MenuAction.TIME_ADJUST, -60));
        // toMinutes truncates, so an interval of 90 seconds is shown as 1 min.
        inventory.setItem(13, button(player, Material.CLOCK, "<yellow>Actual: " + mine.getResetInterval().toMinutes() + " min", MenuAction.NONE));
        inventory.setItem(15, numberButton(player, Material.LIME_DYE, "<green>+1 min", MenuAction.TIME_ADJUST, 60));
        inventory.setItem(16, numberButton(player, Material.GREEN_DYE, "<green>+5 min", MenuAction.TIME_ADJUST, 300));
        // The preset buttons store the difference between the target and the current interval,
        // because adjustTime only adds. With a current interval of 900 s, the 10 min button stores
        // -900 + 600 = -300, giving 600 s. The differences are computed when the screen opens, and
        // adjustTime reopens it after every change, so they stay current.
        inventory.setItem(30, numberButton(player, Material.DIAMOND, "<aqua>10 min", MenuAction.TIME_ADJUST, -mine.getResetInterval().toSeconds() + 600));
        inventory.setItem(32, numberButton(player, Material.EMERALD, "<green>30 min", MenuAction.TIME_ADJUST, -mine.getResetInterval().toSeconds() + 1_800));
        inventory.setItem(36, button(player, Material.ARROW, "<gray>Volver", MenuAction.OPEN_EDITOR));
        inventory.setItem(40, button(player, Material.EMERALD, "<green>Guardar", MenuAction.SAVE_MINE));
        player.openInventory(inventory);
    }

    public void openStats(final Player player) {
        final AxoMenuHolder holder = new AxoMenuHolder("stats", null, 0);
        final Inventory inventory = Bukkit.createInventory(holder, 45, this.languageService.render(player, null,
                "<gradient:#00d4ff:#7c4dff>Estadisticas</gradient>",
                Map.of()
        ));
        holder.inventory(inventory);
        fill(inventory, Material.BLACK_STAINED_GLASS_PANE, player);
        // The stats are computed fresh on each open: the total mine count, how many are active,
        // and the sum of each mine's mined-block counter.
        final long mines = this.mineManager.getMines().size();
        final long active = this.mineManager.getMines().stream().filter(Mine::isActive).count();
        final long blocks = this.mineManager.getMines().stream().mapToLong(mine -> mine.getStats().getTotalBlocksMined()).sum();
        inventory.setItem(11, info(player, Material.EMERALD_BLOCK, "<green>Minas activas", "<white>" + active + "</white><gray> / " + mines + "</gray>"));
        inventory.setItem(13, info(player, Material.DIAMOND_PICKAXE, "<aqua>Bloques minados", "<white>" + blocks + "</white>"));
        inventory.setItem(36, button(player, Material.ARROW, "<gray>Volver", MenuAction.OPEN_MAIN));
        player.openInventory(inventory);
    }

    public void openAdvanced(final Player player, final Mine mine) {
        final AxoMenuHolder holder = new AxoMenuHolder("advanced", mine.getName(), 0);
        // A fallback of 45 is passed here, so menuSize accepts any size from 9 to 54 in multiples
        // of nine.
        final Inventory inventory = Bukkit.createInventory(holder, menuSize(this.settingsMenu, 45), this.languageService.render(player, mine,
                this.settingsMenu.getString("title", "<gradient:#00d4ff:#7c4dff>Avanzado</gradient> <white>%axomines_mine_name%</white>"),
                Map.of()
        ));
        holder.inventory(inventory);
        fill(inventory, material(this.settingsMenu.getString("fill.material", "GRAY_STAINED_GLASS_PANE")), player);
        // The four visual toggles are display only; info gives them the NONE action, so clicking
        // them changes nothing.
        inventory.setItem(10, statusInfo(player, mine.getVisualSettings().soundsEnabled(), "<aqua>Sonidos"));
        inventory.setItem(12, statusInfo(player, mine.getVisualSettings().particlesEnabled(), "<yellow>Particulas"));
        inventory.setItem(14, statusInfo(player, mine.getVisualSettings().bossbarEnabled(), "<light_purple>Bossbar"));
        inventory.setItem(16, statusInfo(player, mine.getVisualSettings().actionbarEnabled(), "<green>Actionbar"));
        // This is the only interactive setting on this screen; it sends TOGGLE_MINE_PERMISSION.
        inventory.setItem(this.settingsMenu.getInt("permissions.slot", 28), permissionRequirementButton(player, mine));
        inventory.setItem(30, info(player, Material.REPEATER, "<yellow>Prioridad", "<white>" + mine.getPriority() + "</white>"));
        inventory.setItem(32, info(player, Material.STRUCTURE_VOID, "<gray>Formas futuras", "<white>Polygonal / custom ready</white>"));
        inventory.setItem(34, info(player, Material.HOPPER, "<gray>Storage", "<white>YAML activo, SQLite/MySQL preparados</white>"));
        inventory.setItem(this.settingsMenu.getInt("buttons.back.slot", 36), configuredButton(player, mine, this.settingsMenu.getConfigurationSection("buttons.back")));
        player.openInventory(inventory);
    }

    public void openConfirmation(final Player player, final Mine mine, final boolean delete) {
        // The holder type records which dialog is open. The confirm button, however, carries its
        // own action, set below.
        final AxoMenuHolder holder = new AxoMenuHolder(delete ? "confirm_delete" : "confirm_reset", mine.getName(), 0);
        final Inventory inventory = Bukkit.createInventory(holder, menuSize(this.confirmationsMenu, 27), this.languageService.render(player, mine,
                this.confirmationsMenu.getString(delete ? "delete-title" : "reset-title", delete ? "<red>Confirmar eliminacion</red>" : "<red>Confirmar reset</red>"),
                Map.of()
        ));
        holder.inventory(inventory);
        fill(inventory, material(this.confirmationsMenu.getString("fill.material", "BLACK_STAINED_GLASS_PANE")), player);
        final ItemStack confirm = configuredButton(player, mine, this.confirmationsMenu.getConfigurationSection("buttons.confirm"));
        final ItemMeta confirmMeta = confirm.getItemMeta();
        // The confirm button's action is overwritten whatever confirmations.yml says. This way the
        // same YAML section serves both dialogs, and the button sends CONFIRM_DELETE or
        // CONFIRM_RESET to match.
        confirmMeta.getPersistentDataContainer().set(this.actionKey, PersistentDataType.STRING, delete ? MenuAction.CONFIRM_DELETE.name() : MenuAction.CONFIRM_RESET.name());
        confirm.setItemMeta(confirmMeta);
        inventory.setItem(this.confirmationsMenu.getInt("buttons.confirm.slot", 11), confirm);
        inventory.setItem(this.confirmationsMenu.getInt("buttons.cancel.slot", 15), configuredButton(player, mine, this.confirmationsMenu.getConfigurationSection("buttons.cancel")));
        player.openInventory(inventory);
    }

    @EventHandler
    public void onClick(final InventoryClickEvent event) {
        // Only inventories owned by an AxoMenuHolder are handled, so other plugins' and vanilla
        // inventories pass untouched.
        if (!(event.getWhoClicked() instanceof Player player) || !(event.getInventory().getHolder() instanceof AxoMenuHolder holder)) {
            return;
        }
        // Every click while one of these menus is open is cancelled, including clicks in the
        // player's own inventory, so no item ever moves. Anything below only reads the event.
        event.setCancelled(true);

        // On the block screen, clicking a top slot while holding an item adds that item's block,
        // whatever button sits under the cursor. These checks therefore come before the button
        // dispatch.
        if (holder.type().equals("blocks") && isTopSlot(event) && !ItemStacks.isAir(event.getCursor())) {
            this.mineManager.getMine(holder.mineName()).ifPresent(mine -> addBlockFromItem(player, mine, event.getCursor()));
            return;
        }

        // A non-empty click in the player's own inventory on the block screen also adds that
        // item's block, so blocks can be picked straight from the inventory.
        if (holder.type().equals("blocks") && !isTopSlot(event) && !ItemStacks.isAir(event.getCurrentItem())) {
            this.mineManager.getMine(holder.mineName()).ifPresent(mine -> addBlockFromItem(player, mine, event.getCurrentItem()));
            return;
        }

        // The block_rewards screen does the same for item rewards; the target block is the
        // material stored as the holder's context.
        if (holder.type().equals("block_rewards") && holder.context() != null && isTopSlot(event) && !ItemStacks.isAir(event.getCursor())) {
            this.mineManager.getMine(holder.mineName()).ifPresent(mine -> captureBlockReward(player, mine, material(holder.context()), event.getCursor()));
            return;
        }

        if (holder.type().equals("block_rewards") && holder.context() != null && !isTopSlot(event) && !ItemStacks.isAir(event.getCurrentItem())) {
            this.mineManager.getMine(holder.mineName()).ifPresent(mine -> captureBlockReward(player, mine, material(holder.context()), event.getCurrentItem()));
            return;
        }

        final ItemStack clicked = event.getCurrentItem();
        // Empty slots and items without meta are ignored, so no sound plays for them.
        if (ItemStacks.isAir(clicked) || clicked.getItemMeta() == null) {
            return;
        }
        final PersistentDataContainer data = clicked.getItemMeta().getPersistentDataContainer();
        final MenuAction action = action(data);
        // The mine comes from the button when it carries one, otherwise from the holder. A blank
        // result gives an empty Optional, so every mine-bound action below becomes a no-op.
        final String mineName = data.getOrDefault(this.mineKey, PersistentDataType.STRING, holder.mineName() == null ? "" : holder.mineName());
        final Optional<Mine> mine = mineName.isBlank() ? Optional.empty() : this.mineManager.getMine(mineName);
        // The sound plays for any item with meta, including filler panes and NONE buttons, before
        // the action is known.
        player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.45F, 1.15F);

        switch (action) {
            case OPEN_MAIN -> openMain(player);
            case OPEN_MINES -> openMineList(player, 0);
            case OPEN_STATS -> openStats(player);
            case OPEN_EDITOR -> mine.ifPresent(value -> openEditor(player, value, 0));
            case OPEN_BLOCKS -> mine.ifPresent(value -> openBlocks(player, value));
            case OPEN_REWARDS -> mine.ifPresent(value -> openRewards(player, value));
            case OPEN_BLOCK_DETAIL -> mine.ifPresent(value -> openBlockDetail(player, value, material(data.get(this.materialKey, PersistentDataType.STRING))));
            case OPEN_BLOCK_CHANCE -> mine.ifPresent(value -> openBlockChance(player, value, material(data.get(this.materialKey, PersistentDataType.STRING))));
            case OPEN_BLOCK_REWARDS -> mine.ifPresent(value -> openBlockRewards(player, value, material(data.get(this.materialKey, PersistentDataType.STRING))));
            case OPEN_BLOCK_COMMANDS -> mine.ifPresent(value -> openBlockCommands(player, value, material(data.get(this.materialKey, PersistentDataType.STRING))));
            case OPEN_TIME -> mine.ifPresent(value -> openTime(player, value));
            case OPEN_ADVANCED -> mine.ifPresent(value -> openAdvanced(player, value));
            case SAVE_MINE -> mine.ifPresent(value -> saveMine(player, value));
            case RESET_MINE -> mine.ifPresent(value -> openConfirmation(player, value, false));
            case CONFIRM_RESET -> mine.ifPresent(value -> {
                player.closeInventory();
                // The reset is scheduled on the global scheduler and looks the mine up again by
                // name when it runs. A mine deleted in the meantime is then skipped instead of
                // being reset from a stale object.
                this.plugin.schedulerService().global(() -> this.plugin.mineManager().getMine(value.getName()).ifPresent(found -> this.plugin.mineResetService().reset(found, ResetCause.MANUAL)));
            });
            case TOGGLE_MINE -> mine.ifPresent(value -> {
                // The flag is saved at once, and the editor is reopened so that the toggle button
                // shows the new state.
                value.setActive(!value.isActive());
                this.mineManager.save(value);
                openEditor(player, value, 0);
            });
            case TOGGLE_MINE_PERMISSION -> mine.ifPresent(value -> {
                final boolean enabled = !value.getPermissionSettings().minePermissionRequired();
                value.getPermissionSettings().minePermissionRequired(enabled);
                // When the requirement is turned on while no permission node is set, a default
                // node derived from the mine name is stored, so the requirement always names some
                // permission.
                if (enabled && value.getPermissionSettings().minePermission().isBlank()) {
                    value.getPermissionSettings().minePermission(MinePermissionSettings.defaultMinePermission(value.getName()));
                }
                this.mineManager.save(value);
                openAdvanced(player, value);
            });
            case DELETE_MINE -> mine.ifPresent(value -> openConfirmation(player, value, true));
            case CONFIRM_DELETE -> mine.ifPresent(value -> {
                // The mine is deleted first, then the list reopens at page 0, where openMineList
                // clamps against the new count.
                this.mineManager.deleteMine(value.getName());
                openMineList(player, 0);
            });
            case RELOAD -> {
                // The plugin reload runs first and the main menu is opened afterwards, so it is
                // built from the freshly loaded files.
                this.plugin.reloadEverything();
                this.languageService.send(player, "reloaded");
                openMain(player);
            }
            // Paging relies on openMineList's clamping, so a stale or repeated click cannot leave
            // the valid page range.
            case PREVIOUS_PAGE -> openMineList(player, holder.page() - 1);
            case NEXT_PAGE -> openMineList(player, holder.page() + 1);
            // adjustBlock and adjustBlockReward receive the event because left, right and
            // shift-right clicks do different things there.
            case BLOCK_INCREASE -> mine.ifPresent(value -> adjustBlock(player, event, value, data));
            case BLOCK_CHANCE_ADJUST -> mine.ifPresent(value -> adjustBlockChance(player, value, data));
            case BLOCK_REMOVE -> mine.ifPresent(value -> removeBlock(player, value, data));
            case BLOCK_CAPTURE_ITEM_REWARD -> mine.ifPresent(value -> captureBlockReward(player, value, data));
            case BLOCK_PROMPT_COMMAND_REWARD -> mine.ifPresent(value -> promptCommandReward(player, value, data));
            case BLOCK_REWARD_CHANCE_ADJUST -> mine.ifPresent(value -> adjustBlockReward(player, event, value, data));
            case TIME_ADJUST -> mine.ifPresent(value -> adjustTime(player, value, data));
            case CAPTURE_ITEM_REWARD -> mine.ifPresent(value -> captureReward(player, value));
            default -> {
            }
        }
    }

    @EventHandler
    public void onDrag(final InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player player) || !(event.getInventory().getHolder() instanceof AxoMenuHolder holder)) {
            return;
        }

        // Raw slots below the top inventory's size belong to the menu. A drag that stays wholly in
        // the player's own inventory is left alone and not cancelled.
        final boolean touchesTop = event.getRawSlots().stream().anyMatch(slot -> slot < event.getView().getTopInventory().getSize());
        if (!touchesTop) {
            return;
        }

        event.setCancelled(true);
        if (holder.type().equals("blocks") && holder.mineName() != null) {
            // The old cursor is the stack the player was dragging before the drag began, so
            // dragging a block across the block screen adds it like a click does.
            this.mineManager.getMine(holder.mineName()).ifPresent(mine -> addBlockFromItem(player, mine, event.getOldCursor()));
            return;
        }

        // On the reward screen, a drag captures the dragged stack as an item reward for the
        // context block.
        if (holder.type().equals("block_rewards") && holder.mineName() != null && holder.context() != null) {
            this.mineManager.getMine(holder.mineName()).ifPresent(mine -> captureBlockReward(player, mine, material(holder.context()), event.getOldCursor()));
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onChat(final AsyncChatEvent event) {
        final Player player = event.getPlayer();
        if (!this.pendingCommandRewards.containsKey(player.getUniqueId())) {
            return;
        }

        // The message is flattened to plain text while still on the chat thread. The event is then
        // cancelled so the typed command is never broadcast as chat.
        final String message = PlainTextComponentSerializer.plainText().serialize(event.message());
        event.setCancelled(true);
        // Handling moves onto the player's entity scheduler, because it changes mines and opens
        // inventories, which must not happen on the asynchronous chat thread.
        this.plugin.schedulerService().entity(player, () -> handleCommandRewardInput(player, message));
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onCommand(final PlayerCommandPreprocessEvent event) {
        // While a prompt is pending, any command the player types is captured as the reward text
        // instead of being run.
        if (!this.pendingCommandRewards.containsKey(event.getPlayer().getUniqueId())) {
            return;
        }

        event.setCancelled(true);
        // The message keeps its leading slash. "/cancel" is caught by the cancel check, and any
        // other command is stored with its slash.
        handleCommandRewardInput(event.getPlayer(), event.getMessage());
    }

    private Inventory createConfiguredInventory(final Player player, final AxoMenuHolder holder, final YamlConfiguration yaml, final Mine mine) {
        // The size is read raw from the file. Menus built here rely on the YAML to give a valid
        // chest size.
        final int size = yaml.getInt("size", 54);
        // Placeholders are applied to the title first, then the result is rendered to a component
        // with no extra values.
        final String title = this.placeholderService.apply(player, mine, yaml.getString("title", "AxoMines"));
        final Inventory inventory = Bukkit.createInventory(holder, size, this.languageService.render(player, mine, title, Map.of()));

        final ConfigurationSection fill = yaml.getConfigurationSection("fill");
        if (fill != null) {
            fill(inventory, material(fill.getString("material", "BLACK_STAINED_GLASS_PANE")), player);
        }

        final ConfigurationSection buttons = yaml.getConfigurationSection("buttons");
        if (buttons != null) {
            // Every subsection under buttons becomes one item. Keys that are not sections are
            // skipped.
            for (final String key : buttons.getKeys(false)) {
                final ConfigurationSection section = buttons.getConfigurationSection(key);
                if (section == null) {
                    continue;
                }
                // A button with a permission string is hidden from players lacking it, and the
                // slot keeps its filler. Buttons without that key are shown to everyone.
                if (section.isString("permission") && !player.hasPermission(section.getString("permission", ""))) {
                    continue;
                }
                final ItemStack item = configuredButton(player, mine, section);
                // Slot defaults to 0. Two buttons with the same slot overwrite each other, and the
                // later key in iteration order wins.
                inventory.setItem(section.getInt("slot", 0), item);
            }
        }
        return inventory;
    }

    private ItemStack configuredButton(final Player player, final Mine mine, final ConfigurationSection section) {
        // A missing YAML section still yields a visible, inert barrier item instead of failing.
        // Every configuredButton caller therefore gets a non-null item.
        if (section == null) {
            return button(player, Material.BARRIER, "<red>Invalid menu item", MenuAction.NONE);
        }
        final ItemStack item = new ItemStack(material(section.getString("material", "STONE")));
        final ItemMeta meta = item.getItemMeta();
        meta.displayName(this.languageService.render(player, mine, section.getString("name", "<white>Button"), Map.of()));
        final List<Component> lore = section.getStringList("lore").stream()
                .map(line -> this.languageService.render(player, mine, line, Map.of()))
                .toList();
        meta.lore(lore);
        // Passing every ItemFlag hides all extra tooltip sections such as enchantments and
        // attributes, leaving only name and lore.
        meta.addItemFlags(ItemFlag.values());
        // The action is stored as the raw YAML text. action() later uppercases it and maps unknown
        // names to NONE, so a typo yields a dead button rather than an error.
        meta.getPersistentDataContainer().set(this.actionKey, PersistentDataType.STRING, section.getString("action", "NONE"));
        if (mine != null) {
            meta.getPersistentDataContainer().set(this.mineKey, PersistentDataType.STRING, mine.getName());
        }
        item.setItemMeta(meta);
        return item;
    }

    private void fill(final Inventory inventory, final Material material, final Player player) {
        final ItemStack item = new ItemStack(material);
        final ItemMeta meta = item.getItemMeta();
        // A single-space name gives filler panes a blank tooltip instead of the material's default
        // name.
        meta.displayName(this.languageService.render(player, null, " ", Map.of()));
        item.setItemMeta(meta);
        // The same stack is set into every slot, so later setItem calls must run after this to
        // place buttons over it.
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            inventory.setItem(slot, item);
        }
    }

    private ItemStack button(final Player player, final Material material, final String name, final MenuAction action) {
        // Buttons made here carry no mine key, so onClick takes the mine from the holder.
        return menuButton(player, null, material, name, action, Map.of());
    }

    private ItemStack menuButton(
            final Player player,
            final Mine mine,
            final Material material,
            final String name,
            final MenuAction action,
            final Map<String, String> values
    ) {
        final ItemStack item = new ItemStack(material);
        final ItemMeta meta = item.getItemMeta();
        meta.displayName(this.languageService.render(player, mine, name, values));
        // Every menu button carries an action; buttons meant to do nothing get NONE explicitly.
        meta.getPersistentDataContainer().set(this.actionKey, PersistentDataType.STRING, action.name());
        if (mine != null) {
            meta.getPersistentDataContainer().set(this.mineKey, PersistentDataType.STRING, mine.getName());
        }
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack numberButton(final Player player, final Material material, final String name, final MenuAction action, final long value) {
        final ItemStack item = button(player, material, name, action);
        final ItemMeta meta = item.getItemMeta();
        // The value is stored as LONG, and the readers use getOrDefault with 0, so a button
        // without a number adjusts by nothing.
        meta.getPersistentDataContainer().set(this.numberKey, PersistentDataType.LONG, value);
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack blockButton(final Player player, final Mine mine, final Material icon, final String name, final MenuAction action, final Material block) {
        // The block name is passed as the %block% value for rendering the button's name, and then
        // stored under materialKey for the click handlers.
        final ItemStack item = menuButton(player, mine, icon, name, action, Map.of("block", block.name()));
        final ItemMeta meta = item.getItemMeta();
        meta.getPersistentDataContainer().set(this.materialKey, PersistentDataType.STRING, block.name());
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack blockNumberButton(final Player player, final Mine mine, final Material icon, final String name, final MenuAction action, final Material block, final long value) {
        final ItemStack item = blockButton(player, mine, icon, name, action, block);
        final ItemMeta meta = item.getItemMeta();
        // This adds the signed step that adjustBlockChance reads, on top of blockButton's action,
        // mine and material tags.
        meta.getPersistentDataContainer().set(this.numberKey, PersistentDataType.LONG, value);
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack blockInfo(final Player player, final Mine mine, final Material block, final Map<String, String> values) {
        final ItemStack item = new ItemStack(block);
        final ItemMeta meta = item.getItemMeta();
        meta.displayName(this.languageService.render(player, mine, this.blockEditorMenu.getString("block-detail.info.name", "<aqua>%block%</aqua>"), values));
        List<String> rawLore = this.blockEditorMenu.getStringList("block-detail.info.lore");
        // An empty or absent lore list in the YAML falls back to two built-in lines showing the
        // chance and the reward count.
        if (rawLore.isEmpty()) {
            rawLore = List.of(
                    "<gray>Porcentaje del bloque: <white>%chance%%</white>",
                    "<gray>Recompensas: <white>%rewards%</white>"
            );
        }
        meta.lore(rawLore.stream().map(line -> this.languageService.render(player, mine, line, values)).toList());
        meta.addItemFlags(ItemFlag.values());
        meta.getPersistentDataContainer().set(this.actionKey, PersistentDataType.STRING, MenuAction.NONE.name());
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack rewardButton(final Player player, final Mine mine, final Material block, final Reward reward) {
        final ItemStack item = new ItemStack(rewardIcon(reward));
        final ItemMeta meta = item.getItemMeta();
        // Map.of needs non-null values, so the reward's id and the detail text must both be
        // present.
        final Map<String, String> values = Map.of(
                "reward", reward.id(),
                "type", reward.type().name(),
                "chance", formatChance(reward.chance()),
                "block", block.name(),
                "details", rewardDetails(reward)
        );
        meta.displayName(this.languageService.render(player, mine, this.blockEditorMenu.getString("block-detail.reward-item.name", "<gold>%reward%</gold>"), values));
        List<String> rawLore = this.blockEditorMenu.getStringList("block-detail.reward-item.lore");
        // The default lore spells out the click controls that adjustBlockReward applies: left +5,
        // right -5, shift-right removes.
        if (rawLore.isEmpty()) {
            rawLore = List.of(
                    "<gray>Tipo: <white>%type%</white>",
                    "<gray>Probabilidad: <white>%chance%%</white>",
                    "<gray>%details%</gray>",
                    "<dark_gray>Izquierdo +5 | Derecho -5 | Shift derecho elimina</dark_gray>"
            );
        }
        meta.lore(rawLore.stream().map(line -> this.languageService.render(player, mine, line, values)).toList());
        meta.addItemFlags(ItemFlag.values());
        // The reward id is stored next to the material, because adjustBlockReward needs both to
        // find the exact reward, and ids alone may repeat across blocks.
        meta.getPersistentDataContainer().set(this.actionKey, PersistentDataType.STRING, MenuAction.BLOCK_REWARD_CHANCE_ADJUST.name());
        meta.getPersistentDataContainer().set(this.mineKey, PersistentDataType.STRING, mine.getName());
        meta.getPersistentDataContainer().set(this.materialKey, PersistentDataType.STRING, block.name());
        meta.getPersistentDataContainer().set(this.rewardKey, PersistentDataType.STRING, reward.id());
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack info(final Player player, final Material material, final String name, final String line) {
        final ItemStack item = button(player, material, name, MenuAction.NONE);
        final ItemMeta meta = item.getItemMeta();
        // The single lore line is rendered with no mine and no values, so it may only use
        // player-level placeholders.
        meta.lore(List.of(this.languageService.render(player, null, line, Map.of())));
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack statusInfo(final Player player, final boolean enabled, final String name) {
        return info(
                player,
                material(this.settingsMenu.getString(enabled ? "status.enabled-material" : "status.disabled-material", enabled ? "LIME_DYE" : "GRAY_DYE")),
                name,
                enabled ? "<green>Activado</green>" : "<gray>Desactivado</gray>"
        );
    }

    private ItemStack permissionRequirementButton(final Player player, final Mine mine) {
        final boolean enabled = mine.getPermissionSettings().minePermissionRequired();
        // The node shown is whatever requiredMinePermission returns for this mine, so a default
        // node is displayed even before one is stored.
        final String permission = mine.getPermissionSettings().requiredMinePermission(mine.getName());
        final Map<String, String> values = Map.of(
                "permission", permission,
                "status", enabled ? "<green>Activado</green>" : "<gray>Desactivado</gray>"
        );
        final String materialPath = enabled ? "permissions.enabled-material" : "permissions.disabled-material";
        final ItemStack item = new ItemStack(material(this.settingsMenu.getString(materialPath, enabled ? "LIME_DYE" : "GRAY_DYE")));
        final ItemMeta meta = item.getItemMeta();
        meta.displayName(this.languageService.render(player, mine, this.settingsMenu.getString("permissions.name", "<aqua>Requerir rango"), values));
        List<String> lore = this.settingsMenu.getStringList("permissions.lore");
        if (lore.isEmpty()) {
            lore = List.of(
                    "<gray>Estado: %status%",
                    "<gray>Permiso: <white>%permission%</white>",
                    "<dark_gray>Click para activar/desactivar</dark_gray>"
            );
        }
        meta.lore(lore.stream().map(line -> this.languageService.render(player, mine, line, values)).toList());
        meta.addItemFlags(ItemFlag.values());
        meta.getPersistentDataContainer().set(this.actionKey, PersistentDataType.STRING, MenuAction.TOGGLE_MINE_PERMISSION.name());
        meta.getPersistentDataContainer().set(this.mineKey, PersistentDataType.STRING, mine.getName());
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack toggleButton(final Player player, final Mine mine, final boolean enabled, final MenuAction action, final String name) {
        // Unlike statusInfo, these materials are fixed and not read from settings.yml.
        final ItemStack item = new ItemStack(enabled ? Material.LIME_DYE : Material.GRAY_DYE);
        final ItemMeta meta = item.getItemMeta();
        meta.displayName(this.languageService.render(player, mine, name, Map.of()));
        meta.lore(List.of(this.languageService.render(player, mine, enabled ? "<green>Activado</green>" : "<gray>Desactivado</gray>", Map.of())));
        meta.getPersistentDataContainer().set(this.actionKey, PersistentDataType.STRING, action.name());
        meta.getPersistentDataContainer().set(this.mineKey, PersistentDataType.STRING, mine.getName());
        item.setItemMeta(meta);
        return item;
    }

    private void saveMine(final Player player, final Mine mine) {
        // Saving always activates the mine, whatever its previous state.
        mine.setActive(true);
        // A next-reset time already in the past is moved one interval ahead of now, so the reset
        // does not fire at once. A future time is kept.
        if (mine.getNextReset().isBefore(Instant.now())) {
            mine.setNextReset(Instant.now().plus(mine.getResetInterval()));
        }
        // The palette is normalized before the save, so the stored chances are the normalized
        // ones.
        mine.getPalette().normalize();
        this.mineManager.save(mine);
        this.languageService.send(player, "mine.saved", mine, Map.of("mine", mine.getName()));
        openEditor(player, mine, 0);
    }

    private void adjustBlock(final Player player, final InventoryClickEvent event, final Mine mine, final PersistentDataContainer data) {
        final Material material = material(data.get(this.materialKey, PersistentDataType.STRING));
        // The first palette entry for the material is taken. A missing material key resolves to
        // STONE through material().
        final MineBlockEntry target = mine.getPalette().entries().stream()
                .filter(entry -> entry.material() == material)
                .findFirst()
                .orElse(null);
        if (target == null) {
            return;
        }

        final ClickType click = event.getClick();
        // Shift-right removes the block. Right subtracts 5 percentage points, and any other click
        // type, left included, adds 5.
        if (click.isShiftClick() && click.isRightClick()) {
            mine.getPalette().remove(target.material());
            afterBlockListChanged(player, mine);
        } else if (click.isRightClick()) {
            target.chance(target.chance() - 5.0);
            // The over-100 warning is only sent when automatic recalculation is off, because
            // otherwise normalize and distribution handle the totals.
            if (!this.configurationService.autoRecalculateBlockChances() && mine.getPalette().totalChance() > 100.0) {
                this.languageService.send(player, "blocks.chance-warning");
            }
        } else {
            target.chance(target.chance() + 5.0);
            if (!this.configurationService.autoRecalculateBlockChances() && mine.getPalette().totalChance() > 100.0) {
                this.languageService.send(player, "blocks.chance-warning");
            }
        }

        // normalize runs on every path, including after a removal that afterBlockListChanged may
        // already have redistributed.
        mine.getPalette().normalize();
        this.mineManager.save(mine);
        openBlocks(player, mine);
    }

    private void adjustBlockChance(final Player player, final Mine mine, final PersistentDataContainer data) {
        final Material material = material(data.get(this.materialKey, PersistentDataType.STRING));
        final MineBlockEntry target = blockEntry(mine, material).orElse(null);
        if (target == null) {
            openBlocks(player, mine);
            return;
        }

        // The step comes from the button, for example -5 from the red dye. An entry at 12 becomes
        // 7 before normalize runs.
        final long amount = data.getOrDefault(this.numberKey, PersistentDataType.LONG, 0L);
        target.chance(target.chance() + amount);
        if (!this.configurationService.autoRecalculateBlockChances() && mine.getPalette().totalChance() > 100.0) {
            this.languageService.send(player, "blocks.chance-warning");
        }
        mine.getPalette().normalize();
        this.mineManager.save(mine);
        // If the entry is no longer in the palette after normalize, the block list opens instead
        // of a chance screen for a missing block.
        if (mine.getPalette().contains(material)) {
            openBlockChance(player, mine, material);
        } else {
            openBlocks(player, mine);
        }
    }

    private void removeBlock(final Player player, final Mine mine, final PersistentDataContainer data) {
        final Material material = material(data.get(this.materialKey, PersistentDataType.STRING));
        if (!mine.getPalette().contains(material)) {
            openBlocks(player, mine);
            return;
        }

        mine.getPalette().remove(material);
        // Rewards filtered to the removed block go with it, so none are left pointing at a block
        // the mine no longer places.
        mine.getRewards().removeIf(reward -> reward.blockFilter() == material);
        // Redistribution or the warning runs before the save, so the saved palette reflects it.
        afterBlockListChanged(player, mine);
        this.mineManager.save(mine);
        this.languageService.send(player, "blocks.removed", mine, Map.of("block", material.name()));
        openBlocks(player, mine);
    }

    private void captureBlockReward(final Player player, final Mine mine, final PersistentDataContainer data) {
        final Material material = material(data.get(this.materialKey, PersistentDataType.STRING));
        // The button form captures whatever the player holds on the cursor at click time.
        captureBlockReward(player, mine, material, player.getItemOnCursor());
    }

    private void captureBlockReward(final Player player, final Mine mine, final Material material, final ItemStack itemStack) {
        if (!mine.getPalette().contains(material)) {
            openBlocks(player, mine);
            return;
        }

        // The palette check comes first, so a stale screen for a removed block goes back to the
        // list before the cursor is checked.
        if (ItemStacks.isAir(itemStack)) {
            this.languageService.send(player, "reward.empty-cursor", mine, Map.of("block", material.name()));
            openBlockRewards(player, mine, material);
            return;
        }

        // The stack is cloned so the stored reward is a separate object from the cursor. Since the
        // click was cancelled, the player keeps the item. New rewards start at a 5% chance,
        // filtered to this block.
        mine.getRewards().add(this.plugin.rewardService().itemReward(itemStack.clone(), 5.0, material));
        this.mineManager.save(mine);
        this.languageService.send(player, "reward.item-added", mine, Map.of("block", material.name()));
        openBlockRewards(player, mine, material);
    }

    private void promptCommandReward(final Player player, final Mine mine, final PersistentDataContainer data) {
        final Material material = material(data.get(this.materialKey, PersistentDataType.STRING));
        if (!mine.getPalette().contains(material)) {
            openBlocks(player, mine);
            return;
        }

        // One pending entry per player: a second prompt replaces the first.
        this.pendingCommandRewards.put(player.getUniqueId(), new PendingCommandReward(mine.getName(), material));
        // The menu is closed so the player can type; the next message is taken by onChat or
        // onCommand.
        player.closeInventory();
        this.languageService.send(player, "reward.command-prompt", mine, Map.of(
                "block", material.name(),
                "mine", mine.getName()
        ));
    }

    private void handleCommandRewardInput(final Player player, final String input) {
        // The entry is removed before anything else, so exactly one message is consumed per
        // prompt, even when the input is then rejected.
        final PendingCommandReward pending = this.pendingCommandRewards.remove(player.getUniqueId());
        if (pending == null) {
            return;
        }

        // The mine is looked up by name at answer time, so one deleted while the player was typing
        // is reported as not found.
        final Mine mine = this.mineManager.getMine(pending.mineName()).orElse(null);
        if (mine == null) {
            this.languageService.send(player, "mine.not-found", null, Map.of("mine", pending.mineName()));
            return;
        }

        final String command = input == null ? "" : input.trim();
        // "cancel" is matched with or without a slash and in any case, after trimming, and returns
        // the player to the command screen.
        if (command.equalsIgnoreCase("cancel") || command.equalsIgnoreCase("/cancel")) {
            this.languageService.send(player, "reward.command-cancelled", mine, Map.of("block", pending.material().name()));
            openBlockCommands(player, mine, pending.material());
            return;
        }

        if (command.isBlank()) {
            this.languageService.send(player, "reward.command-empty", mine, Map.of("block", pending.material().name()));
            openBlockCommands(player, mine, pending.material());
            return;
        }

        // The block is checked last, so a cancel or empty answer still returns to the command
        // screen even if the block has been removed meanwhile.
        if (!mine.getPalette().contains(pending.material())) {
            openBlocks(player, mine);
            return;
        }

        // The id combines the lowercased block name and the current millisecond, for example
        // "command-stone-" followed by the clock value for STONE.
        final String id = "command-" + pending.material().name().toLowerCase(Locale.ROOT) + "-" + System.currentTimeMillis();
        // The command gets its sender prefix from guiCommandReward and is stored as a one-command
        // reward at a 5% chance, filtered to the block.
        mine.getRewards().add(this.plugin.rewardService().commandReward(id, 5.0, pending.material(), List.of(guiCommandReward(command))));
        this.mineManager.save(mine);
        this.languageService.send(player, "reward.command-added", mine, Map.of("block", pending.material().name()));
        openBlockCommands(player, mine, pending.material());
    }

    private void adjustBlockReward(final Player player, final InventoryClickEvent event, final Mine mine, final PersistentDataContainer data) {
        final Material material = material(data.get(this.materialKey, PersistentDataType.STRING));
        final String id = data.get(this.rewardKey, PersistentDataType.STRING);
        // The match needs both the block filter and the id, so a same-named reward on another
        // block is not touched.
        final Reward reward = mine.getRewards().stream()
                .filter(candidate -> candidate.blockFilter() == material && candidate.id().equals(id))
                .findFirst()
                .orElse(null);
        if (reward == null) {
            openBlockRewards(player, mine, material);
            return;
        }

        final RewardType type = reward.type();
        final ClickType click = event.getClick();
        if (click.isShiftClick() && click.isRightClick()) {
            mine.getRewards().remove(reward);
            this.languageService.send(player, "reward.removed", mine, Map.of("block", material.name()));
        } else {
            // Left adds 5 and right subtracts 5, and the result is clamped to 0 to 100. 97 + 5
            // gives 100, and 3 - 5 gives 0.
            final double amount = click.isRightClick() ? -5.0 : 5.0;
            final int index = mine.getRewards().indexOf(reward);
            // withChance produces the updated reward, which replaces the old one at the same
            // index, so the list order stays the same.
            mine.getRewards().set(index, reward.withChance(Math.max(0.0, Math.min(100.0, reward.chance() + amount))));
        }

        this.mineManager.save(mine);
        // The type was captured before any change, so the right screen reopens even after the
        // reward has been removed.
        if (type == RewardType.COMMAND) {
            openBlockCommands(player, mine, material);
        } else {
            openBlockRewards(player, mine, material);
        }
    }

    private void addBlockFromItem(final Player player, final Mine mine, final ItemStack itemStack) {
        // Items whose material cannot be placed as a block are ignored silently, so the menu
        // simply stays as it is.
        if (ItemStacks.isAir(itemStack) || !itemStack.getType().isBlock()) {
            return;
        }

        final Material material = itemStack.getType();
        // A block already in the palette is reported and not added again, so each material appears
        // at most once.
        if (mine.getPalette().contains(material)) {
            this.languageService.send(player, "blocks.exists", mine, Map.of("block", material.name()));
            openBlocks(player, mine);
            return;
        }

        // A new block enters at 1%, then afterBlockListChanged may spread chances evenly across
        // all entries.
        mine.getPalette().upsert(material, 1.0);
        afterBlockListChanged(player, mine);
        this.mineManager.save(mine);
        this.languageService.send(player, "blocks.added", mine, Map.of("block", material.name()));
        openBlocks(player, mine);
    }

    private void afterBlockListChanged(final Player player, final Mine mine) {
        // With automatic recalculation on, all entries are evened out and no warning is needed.
        // Otherwise the player is warned when the chances add up to more than 100.
        if (this.configurationService.autoRecalculateBlockChances()) {
            mine.getPalette().distributeEvenly();
            return;
        }

        if (mine.getPalette().totalChance() > 100.0) {
            this.languageService.send(player, "blocks.chance-warning");
        }
    }

    private void adjustTime(final Player player, final Mine mine, final PersistentDataContainer data) {
        final long seconds = data.getOrDefault(this.numberKey, PersistentDataType.LONG, 0L);
        // The interval never drops below 60 seconds. At 300 s, the -5 min button gives 0, which is
        // raised to 60.
        final long newSeconds = Math.max(60, mine.getResetInterval().toSeconds() + seconds);
        mine.setResetInterval(Duration.ofSeconds(newSeconds));
        // Any change restarts the countdown from now using the new interval.
        mine.setNextReset(Instant.now().plus(mine.getResetInterval()));
        this.mineManager.save(mine);
        openTime(player, mine);
    }

    private void captureReward(final Player player, final Mine mine) {
        // An empty cursor does nothing, with no message and no reopen.
        final ItemStack cursor = player.getItemOnCursor();
        if (ItemStacks.isAir(cursor)) {
            return;
        }
        // This reward has no block filter. It is the mine-wide variant shown in openRewards.
        mine.getRewards().add(this.plugin.rewardService().itemReward(cursor.clone(), 5.0));
        this.mineManager.save(mine);
        openRewards(player, mine);
    }

    private Optional<MineBlockEntry> blockEntry(final Mine mine, final Material material) {
        // The first entry with the material wins; addBlockFromItem keeps materials unique.
        return mine.getPalette().entries().stream()
                .filter(entry -> entry.material() == material)
                .findFirst();
    }

    /**
     * Counts rewards of every type for the block; used for the %rewards% value.
     */
    private List<Reward> rewardsForBlock(final Mine mine, final Material material) {
        return mine.getRewards().stream()
                .filter(reward -> reward.blockFilter() == material)
                .toList();
    }

    /**
     * The typed variant feeds the separate item and command screens.
     */
    private List<Reward> rewardsForBlock(final Mine mine, final Material material, final RewardType type) {
        return mine.getRewards().stream()
                .filter(reward -> reward.blockFilter() == material && reward.type() == type)
                .toList();
    }

    private Map<String, String> blockValues(final Mine mine, final Material material, final MineBlockEntry entry) {
        // These values feed the titles and block info on the four per-block screens.
        return Map.of(
                "block", material.name(),
                "chance", formatChance(entry.chance()),
                "rewards", Integer.toString(rewardsForBlock(mine, material).size())
        );
    }

    private Material rewardIcon(final Reward reward) {
        // Item rewards show their own item; commands show a command block; anything else,
        // including an item reward with no stack, shows a chest.
        if (reward.type() == RewardType.ITEM && !ItemStacks.isAir(reward.itemStack())) {
            return reward.itemStack().getType();
        }
        if (reward.type() == RewardType.COMMAND) {
            return Material.COMMAND_BLOCK;
        }
        return Material.CHEST;
    }

    private String rewardDetails(final Reward reward) {
        if (reward.type() == RewardType.ITEM && !ItemStacks.isAir(reward.itemStack())) {
            // For an item reward the detail reads like "3x DIAMOND".
            return reward.itemStack().getAmount() + "x " + reward.itemStack().getType().name();
        }
        if (reward.type() == RewardType.COMMAND) {
            // Commands are shown with their sender label and joined by " | ". An empty command
            // list reads "Sin comandos".
            return reward.commands().stream().map(this::displayCommandReward).reduce((first, second) -> first + " | " + second).orElse("Sin comandos");
        }
        return reward.type().name();
    }

    // Commands entered without an explicit sender prefix run as the player.
    private String guiCommandReward(final String command) {
        // The prefix check ignores case, so "Console: say hi" is kept as is. A bare "say hi"
        // becomes "[player] say hi".
        final String trimmed = command == null ? "" : command.trim();
        final String lower = trimmed.toLowerCase(Locale.ROOT);
        if (lower.startsWith("[player]") || lower.startsWith("player:") || lower.startsWith("[console]") || lower.startsWith("console:")) {
            return trimmed;
        }
        return "[player] " + trimmed;
    }

    private String displayCommandReward(final String command) {
        final String trimmed = command == null ? "" : command.trim();
        final String lower = trimmed.toLowerCase(Locale.ROOT);
        // The prefix is cut by its length and the rest trimmed, so "[console] say hi" is shown as
        // "Consola: say hi". Text without a known prefix is labeled as run by the player.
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

    private MenuAction action(final PersistentDataContainer data) {
        // Items without an action tag, such as filler panes, read as NONE.
        final String raw = data.getOrDefault(this.actionKey, PersistentDataType.STRING, "NONE");
        try {
            // Names are uppercased first, so "open_mines" in YAML resolves to OPEN_MINES. Any
            // unknown name falls back to NONE instead of throwing.
            return MenuAction.valueOf(raw.toUpperCase(Locale.ROOT));
        } catch (final IllegalArgumentException exception) {
            return MenuAction.NONE;
        }
    }

    private Material material(final String name) {
        // A null or unknown name yields STONE. A missing material tag or a YAML typo therefore
        // shows or targets stone instead of failing.
        final Material material = name == null ? null : Material.matchMaterial(name);
        return material == null ? Material.STONE : material;
    }

    private boolean isTopSlot(final InventoryClickEvent event) {
        // Negative raw slots, used for clicks outside the window, are excluded along with every
        // slot of the player's own inventory.
        return event.getRawSlot() >= 0 && event.getRawSlot() < event.getView().getTopInventory().getSize();
    }

    private int menuSize(final YamlConfiguration yaml, final int fallback) {
        final int configured = yaml.getInt("size", fallback);
        // Chest sizes must be whole rows of nine between 9 and 54. For example, 50 fails the row
        // check, and the fallback is used.
        if (configured < 9 || configured > 54 || configured % 9 != 0) {
            this.plugin.getLogger().warning("Invalid menu size " + configured + ". Using " + fallback + ".");
            return fallback;
        }
        // Screens that pass 54 place content through slot 43, so a smaller but valid size such as
        // 27 is overridden to 54. With a fallback of 45, a configured 36 is kept.
        if (fallback == 54 && configured < 54) {
            this.plugin.getLogger().warning("Dynamic menu size " + configured + " is too small for content slots. Using 54.");
            return 54;
        }
        return configured;
    }

    private String formatChance(final double value) {
        // Whole numbers print without decimals, so 25.0 gives "25". Any other value prints with
        // two decimals using a dot, so 12.5 gives "12.50".
        if (value == Math.rint(value)) {
            return Integer.toString((int) value);
        }
        return String.format(Locale.US, "%.2f", value);
    }

    private YamlConfiguration loadMenu(final String fileName) {
        // Menus are read from the menus folder inside the plugin's data folder, so edits there
        // take effect on the next reload.
        final File file = new File(this.plugin.getDataFolder(), "menus/" + fileName);
        final YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.load(file);
            return yaml;
        } catch (final IOException | InvalidConfigurationException exception) {
            this.plugin.getLogger().warning("Could not load menus/" + fileName + ": " + exception.getMessage());
            this.plugin.getLogger().warning("Using bundled fallback for menus/" + fileName + " until the YAML is fixed.");
            // A missing bundled resource makes getResource return null, and the reader constructor
            // then throws NullPointerException, which lands in the catch below.
            try (InputStreamReader reader = new InputStreamReader(this.plugin.getResource("menus/" + fileName), StandardCharsets.UTF_8)) {
                return YamlConfiguration.loadConfiguration(reader);
            } catch (final IOException | NullPointerException fallbackException) {
                this.plugin.getLogger().warning("Bundled fallback missing for menus/" + fileName + ". Using an empty menu.");
                // An empty configuration makes every lookup fall back to its inline default, so
                // the menus still open.
                return new YamlConfiguration();
            }
        }
    }

    /**
     * Holds only the mine name, not the Mine object, so the answer handler looks up the current
     * mine when the input arrives.
     */
    private record PendingCommandReward(String mineName, Material material) {
    }
}
