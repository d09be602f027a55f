// Stand-in for the Paper server API (org.bukkit.inventory.PlayerInventory): only what AxoMines calls.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;
import org.bukkit.Material;

/**
 * A player's 36 slots; slots 0-8 are the hotbar, one of which is held in the main hand.
 */
public class PlayerInventory extends Inventory {
    private int heldItemSlot;

    public PlayerInventory(InventoryHolder owner) {
        super(owner, 36, Component.text("Inventory"));
    }

    /**
     * The held stack, or an AIR stack (never null) when the slot is empty.
     */
    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(heldItemSlot);
        return item == null ? new ItemStack(Material.AIR) : item;
    }

    public int getHeldItemSlot() {
        return heldItemSlot;
    }

    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) {
            throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        }
        this.heldItemSlot = slot;
    }
}
