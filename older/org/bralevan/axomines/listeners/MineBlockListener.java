/*
 * Handles block breaks inside mines. It finds the highest-priority active mine at the block and
 * cancels the break while that mine is resetting or when the player lacks access. Otherwise it
 * counts the break, hands out rewards and lets the reset service check the mined percentage.
 * Breaks outside active mines pass through unchanged.
 */
package org.bralevan.axomines.listeners;

import java.util.Map;

import org.bralevan.axomines.lang.LanguageService;
import org.bralevan.axomines.mines.Mine;
import org.bralevan.axomines.mines.MineManager;
import org.bralevan.axomines.mines.MinePermissionSettings;
import org.bralevan.axomines.mines.MineResetService;
import org.bralevan.axomines.rewards.RewardService;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;

public final class MineBlockListener implements Listener {
    private final MineManager mineManager;
    private final RewardService rewardService;
    private final MineResetService resetService;
    private final LanguageService languageService;

    public MineBlockListener(MineManager mineManager, RewardService rewardService, MineResetService resetService, LanguageService languageService) {
        this.mineManager = mineManager;
        this.rewardService = rewardService;
        this.resetService = resetService;
        this.languageService = languageService;
    }

    /**
     * ignoreCancelled skips breaks that other handlers already cancelled, so those are neither
     * counted nor rewarded.
     */
    @EventHandler(ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        Mine mine = mineManager.mineAt(event.getBlock().getLocation()).orElse(null);
        if (mine == null || !mine.isActive()) return;

        if (mine.isResetting()) {
            event.setCancelled(true);
            return;
        }

        if (!canMine(event.getPlayer(), mine)) {
            event.setCancelled(true);
            languageService.send(event.getPlayer(), "mine.permission-required", mine, Map.of(
                    "mine", mine.getName(),
                    "permission", mine.getPermissionSettings().requiredMinePermission(mine.getName())
            ));
            return;
        }

        // The count is raised before the percentage check, so the break that crosses the threshold
        // can trigger the reset.
        mineManager.markBlockMined(event.getPlayer(), mine);
        rewardService.handleBlockBreak(event.getPlayer(), mine, event.getBlock().getType());
        resetService.checkPercentageReset(mine);
    }

    /**
     * Checked in order: no requirement set, operator, a non-blank bypass permission, then the
     * mine's own permission node.
     */
    private boolean canMine(Player player, Mine mine) {
        MinePermissionSettings permissions = mine.getPermissionSettings();
        if (!permissions.minePermissionRequired()) return true;
        if (player.isOp()) return true;
        String bypassPermission = permissions.bypassPermission();
        if (!bypassPermission.isBlank() && player.hasPermission(bypassPermission)) return true;
        return player.hasPermission(permissions.requiredMinePermission(mine.getName()));
    }
}
