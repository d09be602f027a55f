/*
 * Handles block breaks inside mine regions, skipping breaks another handler has already cancelled.
 * A break in an active mine is cancelled while the mine is resetting or when the player lacks the
 * mine's permission. Otherwise the listener adjusts the drops from the mine's drop settings,
 * records the block as mined and hands out rewards. The border refresh and the percentage-reset
 * check come last, after the break has been recorded.
 */
package org.bralevan.axomines.listeners;

import java.util.Collection;
import java.util.Map;

import org.bralevan.axomines.lang.LanguageService;
import org.bralevan.axomines.mines.Mine;
import org.bralevan.axomines.mines.MineBlockDropMode;
import org.bralevan.axomines.mines.MineBlockDropRule;
import org.bralevan.axomines.mines.MineBorderService;
import org.bralevan.axomines.mines.MineDropSettings;
import org.bralevan.axomines.mines.MineManager;
import org.bralevan.axomines.mines.MinePermissionSettings;
import org.bralevan.axomines.mines.MineResetService;
import org.bralevan.axomines.rewards.RewardService;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.inventory.ItemStack;

public final class MineBlockListener implements Listener {
    private final MineManager mineManager;
    private final RewardService rewardService;
    private final MineResetService resetService;
    private final LanguageService languageService;
    private final MineBorderService borderService;

    public MineBlockListener(
        final MineManager mineManager,
        final RewardService rewardService,
        final MineResetService resetService,
        final LanguageService languageService,
        final MineBorderService borderService
    ) {
        this.mineManager = mineManager;
        this.rewardService = rewardService;
        this.resetService = resetService;
        this.languageService = languageService;
        this.borderService = borderService;
    }

    /**
     * HIGHEST priority lets lower-priority handlers decide first, and ignoreCancelled skips breaks
     * they have already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockBreak(final BlockBreakEvent event) {
        final Block block = event.getBlock();
        final Player player = event.getPlayer();
        // Captured up front because both the drop rule lookup and the reward call are keyed by the
        // material that was broken.
        final Material brokenType = block.getType();
        final Mine mine = mineManager.mineAt(block.getLocation()).orElse(null);
        // Breaks outside every mine, or in an inactive mine, are left entirely to the server.
        if (mine == null || !mine.isActive()) {
            return;
        }
        // While a reset runs the break is cancelled without a message, so it is neither counted
        // nor rewarded.
        if (mine.isResetting()) {
            event.setCancelled(true);
            return;
        }

        if (!canMine(player, mine)) {
            event.setCancelled(true);
            // The message receives the mine name and the permission node that canMine checks last.
            languageService.send(player, "mine.permission-required", mine, Map.of(
                "mine", mine.getName(),
                "permission", mine.getPermissionSettings().requiredMinePermission(mine.getName())
            ));
            return;
        }

        applyDropRule(event, mine, block, player, brokenType);
        mineManager.markBlockMined(player, mine);
        rewardService.handleBlockBreak(player, mine, brokenType);
        // The constructor accepts a null border service, and border updates are simply skipped in
        // that case.
        if (borderService != null) {
            borderService.updateBorder(mine);
        }

        resetService.checkPercentageReset(mine);
    }

    /**
     * Picks the drop mode from a per-material rule, falling back to the mine's default mode, and
     * scales amounts by the effective multiplier. For example, a multiplier of 1.5 turns a vanilla
     * drop of 3 into round(4.5) = 5. A multiplier of 0.2 on a single drop rounds to 0 and is
     * clamped back to 1.
     */
    private void applyDropRule(
        final BlockBreakEvent event,
        final Mine mine,
        final Block block,
        final Player player,
        final Material brokenType
    ) {
        final MineDropSettings dropSettings = mine.getDropSettings();
        final MineBlockDropRule rule = dropSettings.blockRules().get(brokenType);
        final MineBlockDropMode mode = rule == null
            ? dropSettings.defaultMode()
            : rule.mode();
        final double multiplier = dropSettings.effectiveMultiplier();

        if (mode == MineBlockDropMode.VANILLA) {
            // At a multiplier of 1.0 or below the natural drops stay untouched, so VANILLA mode
            // never reduces them. Creative players are also left alone.
            if (multiplier > 1.0 && player.getGameMode() != GameMode.CREATIVE) {
                event.setDropItems(false);
                // Drops are computed against the main-hand item, so the result follows what that
                // tool would normally yield.
                final Collection<ItemStack> drops = block.getDrops(player.getInventory().getItemInMainHand());
                for (final ItemStack drop : drops) {
                    if (drop == null || drop.getType() == Material.AIR) {
                        continue;
                    }
                    final int finalAmount = Math.max(1, (int) Math.round(drop.getAmount() * multiplier));
                    final ItemStack multiplied = drop.clone();
                    multiplied.setAmount(finalAmount);
                    // The 0.5 offsets spawn the item at the block's centre rather than its corner.
                    block.getWorld().dropItemNaturally(block.getLocation().add(0.5, 0.5, 0.5), multiplied);
                }
            }
            return;
        }

        // Every non-VANILLA path suppresses natural drops first, so NONE and creative breaks end
        // with nothing dropped.
        event.setDropItems(false);
        if (mode == MineBlockDropMode.NONE || player.getGameMode() == GameMode.CREATIVE) {
            return;
        }
        // A rule without a material, or no rule at all, drops the broken block's own type.
        final Material dropMaterial = rule == null || rule.material() == null ? brokenType : rule.material();
        // Materials that have no item form cannot become an ItemStack, so nothing is dropped for
        // them.
        if (dropMaterial == Material.AIR || !dropMaterial.isItem()) {
            return;
        }
        // With no rule the base amount is 1. A rule amount of 2 with multiplier 2.5 gives
        // round(5.0) = 5.
        final int baseAmount = rule == null ? 1 : rule.amount();
        final int amount = Math.max(1, (int) Math.round(baseAmount * multiplier));
        final ItemStack drop = new ItemStack(dropMaterial, amount);
        block.getWorld().dropItemNaturally(block.getLocation().add(0.5, 0.5, 0.5), drop);
    }

    /**
     * Checks in order: no permission required or operator, then a non-blank bypass permission,
     * then the mine-specific node built from the mine name.
     */
    private boolean canMine(final Player player, final Mine mine) {
        final MinePermissionSettings permissions = mine.getPermissionSettings();
        if (!permissions.minePermissionRequired() || player.isOp()) {
            return true;
        }
        final String bypassPermission = permissions.bypassPermission();
        if (!bypassPermission.isBlank() && player.hasPermission(bypassPermission)) {
            return true;
        }
        return player.hasPermission(permissions.requiredMinePermission(mine.getName()));
    }
}
