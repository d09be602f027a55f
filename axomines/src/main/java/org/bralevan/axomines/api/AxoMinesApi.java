/*
 * Public facade for other plugins. Each method forwards to one of the mine, placeholder, reward or
 * reset services that the plugin builds in onEnable. The class holds no state beyond those
 * references. Lookups by name or player id return Optional rather than throwing.
 */
package org.bralevan.axomines.api;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

import org.bralevan.axomines.AxoMinesPlugin;
import org.bralevan.axomines.mines.Mine;
import org.bralevan.axomines.mines.MineManager;
import org.bralevan.axomines.mines.MineRegion;
import org.bralevan.axomines.mines.MineResetService;
import org.bralevan.axomines.mines.ResetCause;
import org.bralevan.axomines.placeholders.PlaceholderResolver;
import org.bralevan.axomines.placeholders.PlaceholderService;
import org.bralevan.axomines.rewards.Reward;
import org.bralevan.axomines.rewards.RewardService;
import org.bukkit.entity.Player;

public final class AxoMinesApi {
    private final AxoMinesPlugin plugin;
    private final MineManager mineManager;
    private final PlaceholderService placeholderService;
    private final RewardService rewardService;
    private final MineResetService resetService;

    /**
     * The services are stored without null checks. The plugin creates this facade only after all
     * four services exist.
     */
    public AxoMinesApi(AxoMinesPlugin plugin, MineManager mineManager, PlaceholderService placeholderService, RewardService rewardService, MineResetService resetService) {
        this.plugin = plugin;
        this.mineManager = mineManager;
        this.placeholderService = placeholderService;
        this.rewardService = rewardService;
        this.resetService = resetService;
    }

    public AxoMinesPlugin plugin() { return plugin; }
    public Collection<Mine> mines() { return mineManager.getMines(); }
    public Optional<Mine> mine(String name) { return mineManager.getMine(name); }
    public Mine createMine(String name, Player owner, MineRegion region) { return mineManager.createMine(name, owner, region); }
    /**
     * An unknown name is ignored silently, because the reset runs only when the lookup finds a
     * mine. ResetCause.API marks the call as coming through this facade.
     */
    public void resetMine(String name) { mineManager.getMine(name).ifPresent(mine -> resetService.reset(mine, ResetCause.API)); }
    public void registerPlaceholder(String key, PlaceholderResolver resolver) { placeholderService.register(key, resolver); }
    public void registerReward(Mine mine, Reward reward) { rewardService.registerReward(mine, reward); }
    public Optional<Mine> currentMine(UUID playerId) { return mineManager.currentMine(playerId); }
}
