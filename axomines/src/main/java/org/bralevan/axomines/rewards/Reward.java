/*
 * Immutable reward definition that RewardService filters by block and chance; withChance copies
 * every other field into a new record carrying the new chance.
 */
package org.bralevan.axomines.rewards;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public record Reward(
    String id,
    RewardType type,
    double chance,
    Material blockFilter,
    List<String> commands,
    ItemStack itemStack,
    double amount,
    int experience,
    String effect
) {
    public Reward withChance(double newChance) {
        return new Reward(id, type, newChance, blockFilter, commands, itemStack, amount, experience, effect);
    }
}
