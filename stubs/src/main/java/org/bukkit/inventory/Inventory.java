// Stand-in for the Paper server API (org.bukkit.inventory.Inventory): only what AxoMines calls.
package org.bukkit.inventory;

import java.util.HashMap;

import net.kyori.adventure.text.Component;

/**
 * A fixed number of slots with a holder and a title. setItem stores a copy; getItem hands out the
 * stored stack itself, so changing it changes the slot. Empty slots read as null.
 */
public class Inventory {
    private static final int MAX_STACK = 64;

    private final InventoryHolder holder;
    private final ItemStack[] slots;
    private final Component title;

    public Inventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.slots = new ItemStack[size];
        this.title = title;
    }

    /**
     * Stand-in accessor: the title the inventory was created with.
     */
    public Component title() {
        return title;
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public int getSize() {
        return slots.length;
    }

    public ItemStack getItem(int index) {
        ItemStack item = slots[index];
        return item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item;
    }

    public void setItem(int index, ItemStack item) {
        slots[index] = item == null ? null : item.clone();
    }

    public ItemStack[] getContents() {
        ItemStack[] contents = new ItemStack[slots.length];
        for (int index = 0; index < slots.length; index++) {
            contents[index] = getItem(index);
        }
        return contents;
    }

    /**
     * Puts each stack first onto similar stacks (up to 64), then into empty slots. What did not fit
     * is returned under the index of its argument; the arguments are not changed.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int argument = 0; argument < items.length; argument++) {
            ItemStack item = items[argument];
            int remaining = item.getAmount();
            for (int index = 0; index < slots.length && remaining > 0; index++) {
                ItemStack current = getItem(index);
                if (current != null && current.isSimilar(item) && current.getAmount() < MAX_STACK) {
                    int moved = Math.min(remaining, MAX_STACK - current.getAmount());
                    current.setAmount(current.getAmount() + moved);
                    remaining -= moved;
                }
            }
            for (int index = 0; index < slots.length && remaining > 0; index++) {
                if (getItem(index) == null) {
                    int moved = Math.min(remaining, MAX_STACK);
                    ItemStack placed = item.clone();
                    placed.setAmount(moved);
                    slots[index] = placed;
                    remaining -= moved;
                }
            }
            if (remaining > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(remaining);
                leftovers.put(argument, rest);
            }
        }
        return leftovers;
    }
}
