// Stand-in for the Paper server API (org.bukkit.entity.HumanEntity): only what AxoMines calls.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends Entity, InventoryHolder {
    @Override
    PlayerInventory getInventory();
    /** An AIR stack when the cursor is empty, never null. */
    ItemStack getItemOnCursor();
    /** Closes the current view first. */
    InventoryView openInventory(Inventory inventory);
    void closeInventory();
    /** With nothing open, a view whose top is the player's small crafting inventory. */
    InventoryView getOpenInventory();
    GameMode getGameMode();
}
