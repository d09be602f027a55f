package org.bralevan.axomines.listeners;

import org.bralevan.axomines.selection.SelectionService;
import org.bukkit.block.Block;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;

public final class SelectionListener implements Listener {
    private final SelectionService selectionService;

    public SelectionListener(final SelectionService selectionService) {
        this.selectionService = selectionService;
    }

    /**
     * Only the main hand counts, so the off-hand copy of the same click does not set a corner
     * twice. Left click sets corner 1 and right click corner 2; the click itself is cancelled.
     */
    @EventHandler
    public void onInteract(final PlayerInteractEvent event) {
        final Action action = event.getAction();
        if (event.getHand() != EquipmentSlot.HAND
            || (action != Action.LEFT_CLICK_BLOCK && action != Action.RIGHT_CLICK_BLOCK)
            || !selectionService.isWand(event.getItem())) {
            return;
        }
        event.setCancelled(true);
        final Block block = event.getClickedBlock();
        selectionService.setPosition(event.getPlayer(), block.getLocation(), action == Action.LEFT_CLICK_BLOCK ? 1 : 2);
    }
}
