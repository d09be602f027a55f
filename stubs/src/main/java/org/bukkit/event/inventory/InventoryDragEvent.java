// Stand-in for the Paper server API (org.bukkit.event.inventory.InventoryDragEvent).
package org.bukkit.event.inventory;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * The cursor item spread over several raw slots; unless cancelled the new items land and the
 * cursor becomes getCursor().
 */
public class InventoryDragEvent extends InventoryInteractEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final ItemStack oldCursor;
    private final Map<Integer, ItemStack> addedItems;
    private final ItemStack newCursor;

    public InventoryDragEvent(InventoryView view, ItemStack newCursor, ItemStack oldCursor, Map<Integer, ItemStack> slots) {
        super(view);
        this.newCursor = newCursor;
        this.oldCursor = oldCursor;
        this.addedItems = slots;
    }

    public Set<Integer> getRawSlots() { return Collections.unmodifiableSet(addedItems.keySet()); }

    /** The cursor after the drag. */
    public ItemStack getCursor() { return newCursor; }
    /** The cursor before the drag (a copy). */
    public ItemStack getOldCursor() { return oldCursor.clone(); }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
