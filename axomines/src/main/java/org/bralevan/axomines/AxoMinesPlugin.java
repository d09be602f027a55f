/*
 * Bukkit entry point that builds every service in dependency order and passes each one the
 * services it needs through its constructor. It then publishes the API through AxoMinesProvider,
 * loads data, registers commands and listeners, and starts the reset and autosave tasks. onDisable
 * stops and saves in a fixed order and guards each field against null. reloadEverything re-reads
 * configuration and reloads the dependent services in order. The public accessors hand the shared
 * instances to code that holds the plugin.
 */
package org.bralevan.axomines;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bralevan.axomines.api.AxoMinesApi;
import org.bralevan.axomines.api.AxoMinesProvider;
import org.bralevan.axomines.commands.AxoMinesCommand;
import org.bralevan.axomines.commands.MineListCommand;
import org.bralevan.axomines.config.ConfigurationService;
import org.bralevan.axomines.database.MigrationService;
import org.bralevan.axomines.gui.MenuService;
import org.bralevan.axomines.hooks.HookService;
import org.bralevan.axomines.lang.LanguageService;
import org.bralevan.axomines.listeners.MineBlockListener;
import org.bralevan.axomines.listeners.MineTrackingListener;
import org.bralevan.axomines.listeners.PlayerLifecycleListener;
import org.bralevan.axomines.listeners.SelectionChatListener;
import org.bralevan.axomines.listeners.SelectionListener;
import org.bralevan.axomines.migration.CataMinesMigrationService;
import org.bralevan.axomines.migration.RealMinesMigrationService;
import org.bralevan.axomines.mines.MineBorderService;
import org.bralevan.axomines.mines.MineManager;
import org.bralevan.axomines.mines.MineResetService;
import org.bralevan.axomines.placeholders.PlaceholderService;
import org.bralevan.axomines.rewards.RewardService;
import org.bralevan.axomines.scheduler.PaperFoliaScheduler;
import org.bralevan.axomines.scheduler.SchedulerService;
import org.bralevan.axomines.selection.SelectionService;
import org.bralevan.axomines.storage.MineYamlStorage;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class AxoMinesPlugin extends JavaPlugin {
    private ConfigurationService configurationService;
    private SchedulerService schedulerService;
    private MineYamlStorage mineStorage;
    private MineManager mineManager;
    private PlaceholderService placeholderService;
    private LanguageService languageService;
    private HookService hookService;
    private RewardService rewardService;
    private SelectionService selectionService;
    private MenuService menuService;
    private MineResetService mineResetService;
    private MineBorderService mineBorderService;
    private MigrationService migrationService;
    private CataMinesMigrationService cataMinesMigrationService;
    private RealMinesMigrationService realMinesMigrationService;
    private AxoMinesApi api;

    @Override
    public void onEnable() {
        // Configuration is loaded before anything else is built, so later steps that query it,
        // such as the autosave interval, see current values.
        configurationService = new ConfigurationService(this);
        configurationService.reload();
        schedulerService = new PaperFoliaScheduler(this);
        mineStorage = new MineYamlStorage(this);
        mineManager = new MineManager(this, mineStorage, schedulerService);
        placeholderService = new PlaceholderService(configurationService, mineManager);
        languageService = new LanguageService(this, configurationService, placeholderService);
        hookService = new HookService(this, configurationService, placeholderService);
        rewardService = new RewardService(configurationService, languageService, placeholderService, hookService);
        selectionService = new SelectionService(this, configurationService, languageService, mineManager);
        menuService = new MenuService(this, configurationService, languageService, placeholderService, mineManager);
        mineBorderService = new MineBorderService(schedulerService);
        mineResetService = new MineResetService(this, configurationService, schedulerService, languageService, mineManager, mineBorderService);
        migrationService = new MigrationService(this);
        cataMinesMigrationService = new CataMinesMigrationService(this, mineManager);
        realMinesMigrationService = new RealMinesMigrationService(this, mineManager);
        // The API is published before mines are loaded, so code that reaches it through
        // AxoMinesProvider during startup may see no mines until loadAll has run.
        api = new AxoMinesApi(this, mineManager, placeholderService, rewardService, mineResetService);
        AxoMinesProvider.set(api);

        // Placeholder defaults are registered before the language service reloads, and startup
        // migrations run before mineManager.loadAll.
        placeholderService.registerDefaults();
        languageService.reload();
        migrationService.runStartupMigrations();
        mineManager.loadAll();
        hookService.initialize();
        menuService.reload();
        registerCommands();
        registerListeners();
        // Players already online when the plugin enables get no join event, so their current mine
        // is computed here.
        refreshOnlinePlayerMines();
        mineResetService.start();
        // Autosave starts last, with the interval in seconds taken from configuration.
        mineManager.startAutoSave(schedulerService, configurationService.storageAutoSaveSeconds());
        getLogger().info("AxoMines enabled with " + mineManager.getMines().size() + " mines loaded.");
    }

    @Override
    public void onDisable() {
        // Each field is null-checked because an exception in onEnable leaves the later fields
        // unassigned. Resets are stopped and mines saved before the scheduler shuts down.
        if (mineResetService != null) {
            mineResetService.shutdown();
        }
        if (menuService != null) {
            menuService.shutdown();
        }
        if (mineManager != null) {
            mineManager.saveAll(true);
        }
        if (schedulerService != null) {
            schedulerService.shutdown();
        }
        if (hookService != null) {
            hookService.shutdown();
        }
        // Clearing the provider stops other code from being handed an API whose services are shut
        // down.
        AxoMinesProvider.set(null);
    }

    /**
     * Unlike onEnable, this does not re-register commands or listeners, rerun migrations or
     * re-register placeholder defaults. Changed mine-list aliases therefore take effect only on
     * the next enable.
     */
    public void reloadEverything() {
        // JavaPlugin.reloadConfig re-reads config.yml into the plugin's cached configuration
        // before the configuration service reloads.
        reloadConfig();
        configurationService.reload();
        languageService.reload();
        menuService.reload();
        mineManager.loadAll();
        refreshOnlinePlayerMines();
        // Hooks are reloaded after mines here, whereas onEnable initializes them before menus and
        // commands; the reset service is restarted last.
        hookService.reload();
        mineResetService.restart();
    }

    private void registerCommands() {
        AxoMinesCommand command = new AxoMinesCommand(this, configurationService, languageService, mineManager,
                selectionService, menuService, mineResetService, cataMinesMigrationService, realMinesMigrationService);
        registerCommand("axomines", "Main AxoMines command.", List.of("am", "axomine"), command);

        // The first surviving alias becomes the command name and the rest become its aliases. For
        // example, configured ["Mines", "am", "mines", "mine list"] yields ["mines"]: "am" is
        // reserved, the second "mines" is a duplicate and "mine list" fails the pattern. The
        // result is a "mines" command with no aliases, and an empty result registers no mine-list
        // command at all.
        List<String> mineListAliases = directCommandAliases(configurationService.mineListCommandAliases());
        if (!mineListAliases.isEmpty()) {
            registerCommand(mineListAliases.getFirst(), "Open the AxoMines mine list.", mineListAliases.subList(1, mineListAliases.size()), new MineListCommand(mineManager, menuService));
        }
    }

    /**
     * Entries are trimmed and lower-cased, and kept in their configured order with only the first
     * occurrence of each. A null entry becomes an empty string, which the pattern rejects because
     * it needs at least one character. Names owned by the main command are dropped so the two
     * commands do not collide.
     */
    private List<String> directCommandAliases(List<String> configured) {
        List<String> aliases = new ArrayList<>();
        for (String alias : configured) {
            String normalized = alias == null ? "" : alias.trim().toLowerCase(Locale.ROOT);
            if (!normalized.matches("[a-z0-9_-]+")
                    || normalized.equals("axomines")
                    || normalized.equals("am")
                    || normalized.equals("axomine")
                    || aliases.contains(normalized)) {
                continue;
            }
            aliases.add(normalized);
        }
        return aliases;
    }

    private void registerListeners() {
        PluginManager pluginManager = getServer().getPluginManager();
        pluginManager.registerEvents(new SelectionListener(selectionService), this);
        pluginManager.registerEvents(new SelectionChatListener(this, selectionService), this);
        pluginManager.registerEvents(new PlayerLifecycleListener(selectionService, mineManager), this);
        pluginManager.registerEvents(new MineBlockListener(mineManager, rewardService, mineResetService, languageService, mineBorderService), this);
        pluginManager.registerEvents(new MineTrackingListener(mineManager), this);
        // The menu service is registered directly as a listener, so it must implement Listener
        // itself.
        pluginManager.registerEvents(menuService, this);
    }

    /**
     * Runs at enable and after each full reload, so mine tracking reflects the freshly loaded
     * mines.
     */
    private void refreshOnlinePlayerMines() {
        for (Player player : getServer().getOnlinePlayers()) {
            mineManager.refreshCurrentMine(player);
        }
    }

    /**
     * The accessors return the instances built in onEnable. They are null before it runs, or if it
     * failed before assigning them.
     */
    public SchedulerService schedulerService() {
        return schedulerService;
    }

    public MineManager mineManager() {
        return mineManager;
    }

    public LanguageService languageService() {
        return languageService;
    }

    public ConfigurationService configurationService() {
        return configurationService;
    }

    public PlaceholderService placeholderService() {
        return placeholderService;
    }

    public HookService hookService() {
        return hookService;
    }

    public RewardService rewardService() {
        return rewardService;
    }

    public MenuService menuService() {
        return menuService;
    }

    public SelectionService selectionService() {
        return selectionService;
    }

    public MineResetService mineResetService() {
        return mineResetService;
    }

    public MineBorderService mineBorderService() {
        return mineBorderService;
    }

    public CataMinesMigrationService cataMinesMigrationService() {
        return cataMinesMigrationService;
    }

    public RealMinesMigrationService realMinesMigrationService() {
        return realMinesMigrationService;
    }
}
