/*
 * Tags a menu inventory with the menu type, the mine it belongs to, an optional context string and
 * a page number, which can be read back from the inventory's holder. The inventory is attached
 * after construction through inventory(Inventory). getInventory() returns whatever was set last,
 * and null before that.
 */
package org.bralevan.axomines.gui;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;

public final class AxoMenuHolder implements InventoryHolder {
    private final String type;
    private final String mineName;
    private final String context;
    private final int page;
    private Inventory inventory;

    /**
     * Leaves context null.
     */
    public AxoMenuHolder(String type, String mineName, int page) {
        this(type, mineName, null, page);
    }

    public AxoMenuHolder(String type, String mineName, String context, int page) {
        this.type = type;
        this.mineName = mineName;
        this.context = context;
        this.page = page;
    }

    public String type() { return type; }
    public String mineName() { return mineName; }
    public String context() { return context; }
    public int page() { return page; }

    public void inventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public @NotNull Inventory getInventory() {
        return inventory;
    }
}
