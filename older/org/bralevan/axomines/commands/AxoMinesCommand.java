/*
 * Handles the /axomines command for both players and the console. execute lower-cases the first
 * argument, maps its aliases, and sends it to a handler. Each handler checks a permission (or the
 * admin permission), often requires a player sender, looks up the named mine, and passes the work
 * to the selection, menu, reset or language services. suggest uses the same permission mapping, so
 * tab completion only offers subcommands the sender could run, followed by mine names or language
 * codes for the second argument. Handlers report every problem through a language key and return
 * early instead of throwing.
 */
package org.bralevan.axomines.commands;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bralevan.axomines.AxoMinesPlugin;
import org.bralevan.axomines.config.ConfigurationService;
import org.bralevan.axomines.gui.MenuService;
import org.bralevan.axomines.lang.LanguageService;
import org.bralevan.axomines.mines.Mine;
import org.bralevan.axomines.mines.MineManager;
import org.bralevan.axomines.mines.MineResetService;
import org.bralevan.axomines.mines.MineSpawnPoint;
import org.bralevan.axomines.mines.ResetCause;
import org.bralevan.axomines.selection.SelectionService;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class AxoMinesCommand implements BasicCommand {
    /**
     * Order here is the order of first-argument suggestions. The alias "lang" is listed, so both
     * spellings are suggested. "teleport" is accepted by normalizeSubcommand but is absent here,
     * so it is never suggested.
     */
    private static final List<String> SUBCOMMANDS = List.of(
            "help", "create", "delete", "edit", "reset", "tp", "spawn", "setspawn", "wand",
            "list", "reload", "language", "lang", "cancel"
    );
    /**
     * Checked against the normalized subcommand, so "teleport" and "Reset" also get mine-name
     * suggestions for their second argument.
     */
    private static final List<String> MINE_ARGUMENT_COMMANDS = List.of("delete", "edit", "reset", "tp", "spawn", "setspawn");

    /**
     * All collaborators are set once in the constructor. The command keeps no state between calls,
     * so every call reads the current mines and languages.
     */
    private final AxoMinesPlugin plugin;
    private final ConfigurationService configurationService;
    private final LanguageService languageService;
    private final MineManager mineManager;
    private final SelectionService selectionService;
    private final MenuService menuService;
    private final MineResetService resetService;

    public AxoMinesCommand(
            AxoMinesPlugin plugin,
            ConfigurationService configurationService,
            LanguageService languageService,
            MineManager mineManager,
            SelectionService selectionService,
            MenuService menuService,
            MineResetService resetService
    ) {
        this.plugin = plugin;
        this.configurationService = configurationService;
        this.languageService = languageService;
        this.mineManager = mineManager;
        this.selectionService = selectionService;
        this.menuService = menuService;
        this.resetService = resetService;
    }

    @Override
    public void execute(CommandSourceStack source, String[] args) {
        CommandSender sender = source.getSender();
        // A bare /axomines opens the main menu for players. Senders without an inventory, such as
        // the console, get the help text instead.
        if (args.length == 0) {
            if (sender instanceof Player player) {
                menuService.openMain(player);
            } else {
                languageService.sendList(sender, "help");
            }
            return;
        }

        // Normalizing before the switch lets "LANG" reach the language case: "LANG" becomes
        // "lang", which becomes "language". This is also why the switch needs no separate "lang"
        // case.
        String subcommand = normalizeSubcommand(args[0]);
        switch (subcommand) {
            case "help" -> languageService.sendList(sender, "help");
            case "create" -> create(sender, args);
            case "delete" -> delete(sender, args);
            case "edit" -> edit(sender, args);
            case "reset" -> reset(sender, args);
            case "tp" -> teleport(sender, args);
            case "spawn" -> spawn(sender, args);
            case "setspawn" -> setSpawn(sender, args);
            case "wand" -> wand(sender);
            case "list" -> list(sender);
            case "reload" -> reload(sender);
            case "language" -> language(sender, args);
            case "cancel" -> cancel(sender);
            default -> languageService.send(sender, "unknown-command");
        }
    }

    @Override
    public Collection<String> suggest(CommandSourceStack source, String[] args) {
        CommandSender sender = source.getSender();
        // For the first argument, subcommands the sender lacks permission for are hidden. Each
        // entry is normalized first, so "lang" is checked against the language permission.
        if (args.length == 1) {
            return filter(SUBCOMMANDS.stream()
                    .filter(command -> canUse(sender, normalizeSubcommand(command)))
                    .toList(), args[0]);
        }

        String subcommand = normalizeSubcommand(args[0]);
        // If the sender cannot run the subcommand, nothing is suggested for any later argument.
        // Mine names are not revealed to unauthorized senders.
        if (!canUse(sender, subcommand)) {
            return List.of();
        }

        if (args.length == 2 && MINE_ARGUMENT_COMMANDS.contains(subcommand)) {
            return filter(mineManager.getMines().stream().map(Mine::getName).toList(), args[1]);
        }

        if (args.length == 2 && subcommand.equals("language")) {
            return filter(languageOptions(), args[1]);
        }

        // Arguments past the second, and second arguments of subcommands that take no mine or
        // language, get no suggestions.
        return List.of();
    }

    /**
     * Only starts the selection flow; the mine itself is created later by the selection service.
     * The checks run in this order: permission, player sender, argument present, name rules,
     * duplicate name.
     */
    private void create(CommandSender sender, String[] args) {
        if (!has(sender, "axomines.create")) {
            return;
        }
        Player player = player(sender);
        if (player == null) {
            return;
        }
        if (args.length < 2) {
            sender.sendMessage("/axomines create <nombre>");
            return;
        }

        // The name is trimmed before validation and the duplicate check. validateMineName returns
        // a message key on failure and null when the name is acceptable.
        String name = args[1].trim();
        String validationPath = selectionService.validateMineName(name);
        if (validationPath != null) {
            languageService.send(sender, validationPath, null, selectionService.nameValidationPlaceholders());
            return;
        }
        if (mineManager.getMine(name).isPresent()) {
            languageService.send(sender, "mine.exists", null, Map.of("mine", name));
            return;
        }
        selectionService.startCreation(player, name);
    }

    /**
     * Works from the console because no player is needed. deleteMine's boolean result alone
     * decides between the deleted and not-found messages. The name is used exactly as typed.
     */
    private void delete(CommandSender sender, String[] args) {
        if (!has(sender, "axomines.delete")) {
            return;
        }
        if (args.length < 2) {
            sender.sendMessage("/axomines delete <nombre>");
            return;
        }
        String name = args[1];
        if (mineManager.deleteMine(name)) {
            languageService.send(sender, "mine.deleted", null, Map.of("mine", name));
        } else {
            languageService.send(sender, "mine.not-found", null, Map.of("mine", name));
        }
    }

    private void edit(CommandSender sender, String[] args) {
        if (!has(sender, "axomines.edit")) {
            return;
        }
        Player player = player(sender);
        if (player == null) {
            return;
        }
        if (args.length < 2) {
            sender.sendMessage("/axomines edit <nombre>");
            return;
        }
        Mine mine = mineManager.getMine(args[1]).orElse(null);
        if (mine == null) {
            languageService.send(sender, "mine.not-found", null, Map.of("mine", args[1]));
            return;
        }
        // The editor always opens on page 0.
        menuService.openEditor(player, mine, 0);
    }

    /**
     * Console senders may reset. No confirmation is sent from here; any feedback depends on the
     * reset service. The reset is tagged MANUAL.
     */
    private void reset(CommandSender sender, String[] args) {
        if (!has(sender, "axomines.reset")) {
            return;
        }
        if (args.length < 2) {
            sender.sendMessage("/axomines reset <nombre>");
            return;
        }
        Mine mine = mineManager.getMine(args[1]).orElse(null);
        if (mine == null) {
            languageService.send(sender, "mine.not-found", null, Map.of("mine", args[1]));
            return;
        }
        resetService.reset(mine, ResetCause.MANUAL);
    }

    private void teleport(CommandSender sender, String[] args) {
        if (!has(sender, "axomines.tp")) {
            return;
        }
        Player player = player(sender);
        if (player == null) {
            return;
        }
        if (args.length < 2) {
            sender.sendMessage("/axomines tp <nombre>");
            return;
        }
        Mine mine = mineManager.getMine(args[1]).orElse(null);
        if (mine == null) {
            languageService.send(sender, "mine.not-found", null, Map.of("mine", args[1]));
            return;
        }
        // The mine's spawn location is preferred, with the center as fallback. target is null only
        // when no spawn location resolves and center() also returns null. That case is reported
        // with the spawn-world-missing key.
        Location center = mine.center();
        Location target = mine.spawnLocation().orElse(center);
        if (target == null) {
            languageService.send(sender, "mine.spawn-world-missing", mine, Map.of("mine", mine.getName()));
            return;
        }
        // The teleport runs on the player's entity scheduler. The success message is sent right
        // away, before the asynchronous teleport finishes.
        plugin.schedulerService().entity(player, () -> player.teleportAsync(target));
        languageService.send(sender, "mine.teleported", mine, Map.of("mine", mine.getName()));
    }

    /**
     * Unlike tp, there is no fallback to the mine center; a missing spawn is an error here.
     */
    private void spawn(CommandSender sender, String[] args) {
        if (!has(sender, "axomines.spawn")) {
            return;
        }
        Player player = player(sender);
        if (player == null) {
            return;
        }
        if (args.length < 2) {
            sender.sendMessage("/axomines spawn <nombre>");
            return;
        }

        Mine mine = mineManager.getMine(args[1]).orElse(null);
        if (mine == null) {
            languageService.send(sender, "mine.not-found", null, Map.of("mine", args[1]));
            return;
        }

        Location spawn = mine.spawnLocation().orElse(null);
        if (spawn == null) {
            // Two failures are told apart. A stored spawn point that does not resolve to a
            // location gives spawn-world-missing. No stored spawn point at all gives
            // spawn-not-set.
            languageService.send(sender, mine.getSpawnPoint().isPresent() ? "mine.spawn-world-missing" : "mine.spawn-not-set", mine, Map.of("mine", mine.getName()));
            return;
        }

        plugin.schedulerService().entity(player, () -> player.teleportAsync(spawn));
        languageService.send(sender, "mine.teleported", mine, Map.of("mine", mine.getName()));
    }

    private void setSpawn(CommandSender sender, String[] args) {
        if (!has(sender, "axomines.setspawn")) {
            return;
        }
        Player player = player(sender);
        if (player == null) {
            return;
        }
        if (args.length < 2) {
            sender.sendMessage("/axomines setspawn <nombre>");
            return;
        }

        Mine mine = mineManager.getMine(args[1]).orElse(null);
        if (mine == null) {
            languageService.send(sender, "mine.not-found", null, Map.of("mine", args[1]));
            return;
        }

        // Stores the player's current location and saves the mine at once, so the spawn persists
        // without any further step.
        mine.setSpawnPoint(MineSpawnPoint.from(player.getLocation()));
        mineManager.save(mine);
        // The message uses block coordinates. getBlockX floors, so x = 12.7 shows as 12 and x =
        // -0.3 shows as -1.
        languageService.send(sender, "mine.spawn-set", mine, Map.of(
                "mine", mine.getName(),
                "world", player.getWorld().getName(),
                "x", Integer.toString(player.getLocation().getBlockX()),
                "y", Integer.toString(player.getLocation().getBlockY()),
                "z", Integer.toString(player.getLocation().getBlockZ())
        ));
    }

    private void wand(CommandSender sender) {
        if (!has(sender, "axomines.wand")) {
            return;
        }
        Player player = player(sender);
        if (player == null) {
            return;
        }
        selectionService.startWandSelection(player);
    }

    /**
     * No permission check. Players get the mine-list menu at page 0. Other senders get a
     * comma-joined list of names, which is just "AxoMines mines: " when no mines exist.
     */
    private void list(CommandSender sender) {
        if (sender instanceof Player player) {
            menuService.openMineList(player, 0);
            return;
        }
        sender.sendMessage("AxoMines mines: " + String.join(", ", mineManager.getMines().stream().map(Mine::getName).toList()));
    }

    private void reload(CommandSender sender) {
        if (!has(sender, "axomines.reload")) {
            return;
        }
        // The reloaded message is sent after reloadEverything returns, so it reflects the reloaded
        // language files.
        plugin.reloadEverything();
        languageService.send(sender, "reloaded");
    }

    private void language(CommandSender sender, String[] args) {
        if (!has(sender, "axomines.language")) {
            return;
        }
        // Languages are reloaded first, so the usage text, the suggestions and resolveLanguage all
        // see language files added since startup.
        languageService.reload();

        if (args.length < 2) {
            languageService.send(sender, "language.usage", null, Map.of("languages", formatLanguages()));
            return;
        }

        String requested = args[1].trim();
        // "auto" in any case turns on client-language detection and leaves the stored default
        // language untouched.
        if (requested.equalsIgnoreCase("auto")) {
            configurationService.setAutoDetectClientLanguage(true);
            languageService.send(sender, "language.auto", null, Map.of("languages", formatLanguages()));
            return;
        }

        String language = resolveLanguage(requested);
        if (language == null) {
            languageService.send(sender, "language.not-found", null, Map.of("languages", formatLanguages()));
            return;
        }

        // An explicit choice sets the default language and also turns off auto-detection, so the
        // chosen language applies to everyone.
        configurationService.setDefaultLanguage(language);
        configurationService.setAutoDetectClientLanguage(false);
        languageService.send(sender, "language.changed", null, Map.of("language", language));
    }

    /**
     * No permission check; any player may cancel their own selection.
     */
    private void cancel(CommandSender sender) {
        Player player = player(sender);
        if (player == null) {
            return;
        }
        selectionService.cancel(player);
    }

    /**
     * The admin permission grants every subcommand. A refusal sends no-permission as a side
     * effect, which is why suggest uses canUse instead and stays silent.
     */
    private boolean has(CommandSender sender, String permission) {
        if (!sender.hasPermission(permission) && !sender.hasPermission("axomines.admin")) {
            languageService.send(sender, "no-permission");
            return false;
        }
        return true;
    }

    private boolean canUse(CommandSender sender, String subcommand) {
        String permission = permissionFor(subcommand);
        return permission == null || sender.hasPermission(permission) || sender.hasPermission("axomines.admin");
    }

    /**
     * Must stay in step with the has() calls in the handlers. A null result, returned for help,
     * list, cancel and unknown words, means anyone may see the subcommand in suggestions.
     */
    private String permissionFor(String subcommand) {
        return switch (subcommand) {
            case "create" -> "axomines.create";
            case "delete" -> "axomines.delete";
            case "edit" -> "axomines.edit";
            case "reset" -> "axomines.reset";
            case "tp" -> "axomines.tp";
            case "spawn" -> "axomines.spawn";
            case "setspawn" -> "axomines.setspawn";
            case "wand" -> "axomines.wand";
            case "reload" -> "axomines.reload";
            case "language" -> "axomines.language";
            default -> null;
        };
    }

    /**
     * Returns null after telling a non-player sender that only players can use the subcommand.
     * Callers just return on null.
     */
    private Player player(CommandSender sender) {
        if (sender instanceof Player player) {
            return player;
        }
        languageService.send(sender, "only-players");
        return null;
    }

    private String normalizeSubcommand(String subcommand) {
        // Locale.ROOT keeps lower-casing independent of the server's default locale.
        String normalized = subcommand.toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "lang" -> "language";
            case "teleport" -> "tp";
            default -> normalized;
        };
    }

    /**
     * "auto" is always offered first, ahead of the loaded language codes.
     */
    private List<String> languageOptions() {
        List<String> options = new ArrayList<>();
        options.add("auto");
        options.addAll(languageService.availableLanguages());
        return options;
    }

    /**
     * Case-insensitive lookup that returns the stored spelling, so the configuration never holds
     * the user's casing. If en_US is available, input "EN_us" resolves to en_US. Unknown input
     * gives null.
     */
    private String resolveLanguage(String input) {
        for (String language : languageService.availableLanguages()) {
            if (language.equalsIgnoreCase(input)) {
                return language;
            }
        }
        return null;
    }

    private String formatLanguages() {
        return String.join(", ", languageService.availableLanguages());
    }

    /**
     * Case-insensitive prefix match that keeps each value's original case and order. An empty
     * prefix returns every value, and "re" matches both reset and reload.
     */
    private List<String> filter(List<String> values, String prefix) {
        String normalized = prefix.toLowerCase(Locale.ROOT);
        List<String> output = new ArrayList<>();
        for (String value : values) {
            if (value.toLowerCase(Locale.ROOT).startsWith(normalized)) {
                output.add(value);
            }
        }
        return output;
    }
}
