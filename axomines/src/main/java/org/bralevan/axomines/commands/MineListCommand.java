package org.bralevan.axomines.commands;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;

import org.bralevan.axomines.gui.MenuService;
import org.bralevan.axomines.mines.Mine;
import org.bralevan.axomines.mines.MineManager;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * The direct mine-list command registered under the configured aliases. Like "/axomines list" it
 * has no permission check: players get the public menu, console a comma-separated line of names.
 */
public final class MineListCommand implements BasicCommand {
    private final MineManager mineManager;
    private final MenuService menuService;

    public MineListCommand(MineManager mineManager, MenuService menuService) {
        this.mineManager = mineManager;
        this.menuService = menuService;
    }

    @Override
    public void execute(CommandSourceStack source, String[] args) {
        CommandSender sender = source.getSender();
        if (sender instanceof Player player) {
            menuService.openPublicMineList(player, 0);
            return;
        }
        sender.sendMessage("AxoMines mines: " + String.join(", ", mineManager.getMines().stream().map(Mine::getName).toList()));
    }
}
