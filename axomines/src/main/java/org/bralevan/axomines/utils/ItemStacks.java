package org.bralevan.axomines.utils;

import org.bukkit.inventory.ItemStack;

/**
 * Item stack checks shared by menus and rewards.
 */
public final class ItemStacks {

    private ItemStacks() {
    }

    /**
     * True for null, any air material or an amount of zero or less.
     */
    public static boolean isAir(ItemStack itemStack) {
        return itemStack == null || itemStack.getType().isAir() || itemStack.getAmount() <= 0;
    }
}
