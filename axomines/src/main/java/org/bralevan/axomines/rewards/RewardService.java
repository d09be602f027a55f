/*
 * Grants mine rewards on block breaks: handleBlockBreak filters each reward by block type and a
 * percentage roll, and execute carries it out by type and then notifies the player. Items go to
 * the inventory with overflow dropped, money goes through the hook service, and command types
 * expand placeholders through PlaceholderService before dispatch as player or console.
 * Configuration flags are read on every call rather than stored.
 */
package org.bralevan.axomines.rewards;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.bralevan.axomines.config.ConfigurationService;
import org.bralevan.axomines.hooks.HookService;
import org.bralevan.axomines.lang.LanguageService;
import org.bralevan.axomines.mines.Mine;
import org.bralevan.axomines.placeholders.PlaceholderService;
import org.bralevan.axomines.utils.ItemStacks;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class RewardService {
    private final ConfigurationService configurationService;
    private final LanguageService languageService;
    private final PlaceholderService placeholderService;
    private final HookService hookService;

    public RewardService(ConfigurationService configurationService,
                         LanguageService languageService,
                         PlaceholderService placeholderService,
                         HookService hookService) {
        this.configurationService = configurationService;
        this.languageService = languageService;
        this.placeholderService = placeholderService;
        this.hookService = hookService;
    }

    /**
     * No duplicate check is made here; the reward is judged from the next break on.
     */
    public void registerReward(Mine mine, Reward reward) {
        mine.getRewards().add(reward);
    }

    /**
     * Each reward is judged independently, so one break can trigger several rewards, each with its
     * own notification.
     */
    public void handleBlockBreak(Player player, Mine mine, Material material) {
        if (!configurationService.rewardsEnabled() || mine.getRewards().isEmpty()) {
            return;
        }

        // Iterates a snapshot so changes to the mine's list during dispatch don't disturb the
        // loop.
        for (Reward reward : List.copyOf(mine.getRewards())) {
            // A null filter matches every block; otherwise only that exact material counts.
            if (reward.blockFilter() != null && reward.blockFilter() != material) {
                continue;
            }
            if (!roll(reward.chance())) {
                continue;
            }
            execute(player, mine, reward);
        }
    }

    /**
     * Also callable directly, skipping filter and roll, which is why the enabled flag is checked
     * again. Notification follows every type, even when nothing was given because the item was air
     * or the experience was zero.
     */
    public void execute(Player player, Mine mine, Reward reward) {
        if (!configurationService.rewardsEnabled()) {
            return;
        }

        switch (reward.type()) {
            case ITEM -> giveItem(player, reward.itemStack());
            case COMMAND -> runCommands(player, mine, reward.commands());
            case MONEY -> hookService.deposit(player, reward.amount());
            case EXPERIENCE -> {
                if (reward.experience() > 0) {
                    player.giveExp(reward.experience());
                }
            }
            // These types read only the commands list; the effect field is not used here.
            case EFFECT, ACTION -> runCommands(player, mine, reward.commands());
        }

        notify(player, mine);
    }

    /**
     * Overflow that addItem returns is dropped at the player's location rather than lost.
     */
    private void giveItem(Player player, ItemStack itemStack) {
        if (ItemStacks.isAir(itemStack)) {
            return;
        }

        Map<Integer, ItemStack> leftovers = player.getInventory().addItem(itemStack.clone());
        for (ItemStack leftover : leftovers.values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), leftover);
        }
    }

    /**
     * The prefix is parsed before placeholders expand, so a placeholder value cannot change the
     * sender; "console: /give %player_name% diamond" becomes "give Steve diamond" sent by the
     * console.
     */
    private void runCommands(Player player, Mine mine, List<String> commands) {
        for (String command : commands) {
            CommandReward reward = parseCommandReward(command);
            String parsed = placeholderService.apply(player, mine, reward.command());

            if (reward.dispatcher() == CommandDispatcher.PLAYER) {
                Bukkit.dispatchCommand(player, normalizeCommand(parsed));
                continue;
            }

            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), normalizeCommand(parsed));
        }
    }

    /**
     * Prefixes match case-insensitively while the command keeps its case: "[PLAYER] spawn" yields
     * PLAYER with "spawn"; a null entry yields an empty player command.
     */
    private CommandReward parseCommandReward(String command) {
        String raw = command == null ? "" : command.trim();
        String lower = raw.toLowerCase(Locale.ROOT);

        if (lower.startsWith("[player]")) {
            return new CommandReward(CommandDispatcher.PLAYER, raw.substring("[player]".length()).trim());
        }
        if (lower.startsWith("player:")) {
            return new CommandReward(CommandDispatcher.PLAYER, raw.substring("player:".length()).trim());
        }
        if (lower.startsWith("[console]")) {
            return new CommandReward(CommandDispatcher.CONSOLE, raw.substring("[console]".length()).trim());
        }
        if (lower.startsWith("console:")) {
            return new CommandReward(CommandDispatcher.CONSOLE, raw.substring("console:".length()).trim());
        }

        // Commands without a dispatcher prefix run as the player.
        return new CommandReward(CommandDispatcher.PLAYER, raw);
    }

    /**
     * Only one leading slash is stripped: "/spawn" becomes "spawn", while "//wand" becomes
     * "/wand".
     */
    private String normalizeCommand(String command) {
        String result = command == null ? "" : command.trim();
        return result.startsWith("/") ? result.substring(1) : result;
    }

    /**
     * Each channel has its own flag, and the chat message and action bar share the
     * "reward.received" message with the mine name as its "mine" value.
     */
    private void notify(Player player, Mine mine) {
        if (configurationService.rewardMessageEnabled()) {
            languageService.send(player, "reward.received", mine, Map.of("mine", mine.getName()));
        }
        if (configurationService.rewardActionbarEnabled()) {
            player.sendActionBar(languageService.component(player, mine, "reward.received", Map.of("mine", mine.getName())));
        }
        if (configurationService.rewardSoundEnabled()) {
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.6F, 1.4F);
        }
        if (configurationService.rewardParticlesEnabled()) {
            player.spawnParticle(Particle.HAPPY_VILLAGER, player.getLocation().add(0, 1, 0), 6, 0.3, 0.4, 0.3, 0.0);
        }
    }

    /**
     * Chance is a percentage: 100 or more always passes, 0 or less never does. Otherwise a draw in
     * [0, 100) passes when it is at most the chance, so 25.0 passes about one time in four.
     */
    private boolean roll(double chance) {
        if (chance >= 100.0) {
            return true;
        }
        if (chance <= 0.0) {
            return false;
        }
        return ThreadLocalRandom.current().nextDouble(100.0) <= chance;
    }

    public Reward itemReward(ItemStack itemStack, double chance) {
        return itemReward(itemStack, chance, null);
    }

    /**
     * The id comes from the current time in milliseconds; the stack is cloned so later changes to
     * the caller's item don't reach the reward.
     */
    public Reward itemReward(ItemStack itemStack, double chance, Material blockFilter) {
        return new Reward(
            "item-" + System.currentTimeMillis(),
            RewardType.ITEM,
            chance,
            blockFilter,
            List.of(),
            itemStack.clone(),
            0,
            0,
            ""
        );
    }

    public Reward commandReward(String id, double chance, List<String> commands) {
        return commandReward(id, chance, null, commands);
    }

    /**
     * The id is lowercased with Locale.ROOT, so "Bonus" becomes "bonus".
     */
    public Reward commandReward(String id, double chance, Material blockFilter, List<String> commands) {
        return new Reward(
            id.toLowerCase(Locale.ROOT),
            RewardType.COMMAND,
            chance,
            blockFilter,
            commands,
            null,
            0,
            0,
            ""
        );
    }

    private enum CommandDispatcher {
        CONSOLE,
        PLAYER
    }

    /**
     * One command line with its prefix removed and its placeholders not yet expanded.
     */
    private record CommandReward(CommandDispatcher dispatcher, String command) {
    }
}
