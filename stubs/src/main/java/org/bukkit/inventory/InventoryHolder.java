// Stand-in for the Paper server API (org.bukkit.inventory.InventoryHolder): only what AxoMines calls.
package org.bukkit.inventory;

/**
 * Something that owns an inventory.
 */
public interface InventoryHolder {

    Inventory getInventory();
}
