/*
 * Plugin entry point. onEnable builds every service in dependency order, publishes the API, then
 * loads data, registers commands and listeners, and starts the reset and autosave timers.
 * onDisable stops resets, saves mines, shuts down the scheduler and hooks, and clears the API.
 * reloadEverything re-reads configuration and reruns the reload steps without re-registering
 * commands or listeners.
 */
package org.bralevan.axomines;

import java.util.List;

import org.bralevan.axomines.api.AxoMinesApi;
import org.bralevan.axomines.api.AxoMinesProvider;
import org.bralevan.axomines.commands.AxoMinesCommand;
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
import org.bralevan.axomines.mines.MineManager;
import org.bralevan.axomines.mines.MineResetService;
import org.bralevan.axomines.placeholders.PlaceholderService;
import org.bralevan.axomines.rewards.RewardService;
import org.bralevan.axomines.scheduler.PaperFoliaScheduler;
import org.bralevan.axomines.scheduler.SchedulerService;
import org.bralevan.axomines.selection.SelectionService;
import org.bralevan.axomines.storage.MineYamlStorage;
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
    private MigrationService migrationService;
    private AxoMinesApi api;

    @Override
    public void onEnable() {
        this.configurationService = new ConfigurationService(this);
        // Configuration is reloaded before any other service is constructed, because every later
        // service receives it and the autosave interval is read from it.
        configurationService.reload();
        this.schedulerService = new PaperFoliaScheduler(this);
        this.mineStorage = new MineYamlStorage(this);
        this.mineManager = new MineManager(this, mineStorage);
        this.placeholderService = new PlaceholderService(configurationService, mineManager);
        this.languageService = new LanguageService(this, configurationService, placeholderService);
        this.hookService = new HookService(this, configurationService, placeholderService);
        this.rewardService = new RewardService(configurationService, languageService, placeholderService, hookService);
        this.selectionService = new SelectionService(this, configurationService, languageService, mineManager);
        this.menuService = new MenuService(this, configurationService, languageService, placeholderService, mineManager);
        this.mineResetService = new MineResetService(this, configurationService, schedulerService, languageService, mineManager);
        this.migrationService = new MigrationService(this);
        // Built last because it needs four of the services above.
        this.api = new AxoMinesApi(this, mineManager, placeholderService, rewardService, mineResetService);

        // Published before migrations and mine loading, so other plugins can obtain the API while
        // no mines have been loaded yet.
        AxoMinesProvider.set(api);
        placeholderService.registerDefaults();
        languageService.reload();
        hookService.initialize();
        // Migrations run before loadAll, so mines are loaded only after any startup migration has
        // finished.
        migrationService.runStartupMigrations();
        mineManager.loadAll();
        menuService.reload();
        registerCommands();
        registerListeners();
        // Reset scheduling and autosave start only after mines are loaded and listeners are
        // registered.
        mineResetService.start();
        mineManager.startAutoSave(schedulerService, configurationService.storageAutoSaveSeconds());
        getLogger().info("AxoMines enabled with " + mineManager.getMines().size() + " mines loaded.");
    }

    @Override
    public void onDisable() {
        // Each field is null-checked because onDisable can run after onEnable failed partway.
        // Resets stop before mines are saved, the scheduler shuts down after the save, and the API
        // is cleared last, so AxoMinesProvider.get throws afterwards.
        if (mineResetService != null) mineResetService.shutdown();
        if (mineManager != null) mineManager.saveAll();
        if (schedulerService != null) schedulerService.shutdown();
        if (hookService != null) hookService.shutdown();
        AxoMinesProvider.set(null);
    }

    /**
     * JavaPlugin.reloadConfig re-reads the config file from disk before the configuration service
     * reloads from it. Mines load again before hooks reload and reset timers restart. Migrations,
     * commands and listeners are not redone.
     */
    public void reloadEverything() {
        reloadConfig();
        configurationService.reload();
        languageService.reload();
        menuService.reload();
        mineManager.loadAll();
        hookService.reload();
        mineResetService.restart();
    }

    private void registerCommands() {
        AxoMinesCommand command = new AxoMinesCommand(this, configurationService, languageService, mineManager, selectionService, menuService, mineResetService);
        // Registered under the name axomines with the aliases am and axomine.
        registerCommand("axomines", "Main AxoMines command.", List.of("am", "axomine"), command);
    }

    private void registerListeners() {
        PluginManager manager = getServer().getPluginManager();
        manager.registerEvents(new SelectionListener(selectionService), this);
        manager.registerEvents(new SelectionChatListener(this, selectionService), this);
        manager.registerEvents(new PlayerLifecycleListener(selectionService, mineManager), this);
        manager.registerEvents(new MineBlockListener(mineManager, rewardService, mineResetService, languageService), this);
        manager.registerEvents(new MineTrackingListener(mineManager), this);
        // The menu service is itself a listener, so it is registered directly.
        manager.registerEvents(menuService, this);
    }

    /**
     * These accessors return null until onEnable has assigned the fields.
     */
    public SchedulerService schedulerService() { return schedulerService; }
    public MineManager mineManager() { return mineManager; }
    public LanguageService languageService() { return languageService; }
    public ConfigurationService configurationService() { return configurationService; }
    public PlaceholderService placeholderService() { return placeholderService; }
    public HookService hookService() { return hookService; }
    public RewardService rewardService() { return rewardService; }
    public MenuService menuService() { return menuService; }
    public MineResetService mineResetService() { return mineResetService; }
}
