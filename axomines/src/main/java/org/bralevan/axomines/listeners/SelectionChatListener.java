package org.bralevan.axomines.listeners;

import io.papermc.paper.event.player.AsyncChatEvent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bralevan.axomines.AxoMinesPlugin;
import org.bralevan.axomines.selection.SelectionService;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public final class SelectionChatListener implements Listener {
    private final AxoMinesPlugin plugin;
    private final SelectionService selectionService;

    public SelectionChatListener(final AxoMinesPlugin plugin, final SelectionService selectionService) {
        this.plugin = plugin;
        this.selectionService = selectionService;
    }

    /**
     * While a mine name is awaited, the chat line is the answer: it is kept out of public chat
     * and handed to the player's scheduler as plain text.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onChat(final AsyncChatEvent event) {
        final Player player = event.getPlayer();
        if (!selectionService.isWaitingForName(player)) {
            return;
        }
        final String message = PlainTextComponentSerializer.plainText().serialize(event.message());
        event.setCancelled(true);
        plugin.schedulerService().entity(player, () -> selectionService.handleNameInput(player, message));
    }
}
