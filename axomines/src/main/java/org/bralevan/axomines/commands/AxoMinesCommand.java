/*
 * Runs the /axomines command and its tab completion. execute lower-cases the first argument, maps
 * aliases, and hands off to one private handler per subcommand. Most handlers check a permission
 * through has, which also accepts axomines.admin, then look up a mine by name in MineManager. They
 * pass the actual work to the selection, menu, reset, border, language or migration services.
 * suggest uses the same alias mapping and permission table as execute, so players are offered only
 * subcommands they could run, filtered case-insensitively by what they have typed.
 */
package org.bralevan.axomines.commands;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bralevan.axomines.AxoMinesPlugin;
import org.bralevan.axomines.config.ConfigurationService;
import org.bralevan.axomines.gui.MenuService;
import org.bralevan.axomines.lang.LanguageService;
import org.bralevan.axomines.migration.CataMinesMigrationService;
import org.bralevan.axomines.migration.RealMinesMigrationService;
import org.bralevan.axomines.mines.CuboidRegion;
import org.bralevan.axomines.mines.Mine;
import org.bralevan.axomines.mines.MineManager;
import org.bralevan.axomines.mines.MineRegion;
import org.bralevan.axomines.mines.MineResetService;
import org.bralevan.axomines.mines.MineSpawnPoint;
import org.bralevan.axomines.mines.ResetCause;
import org.bralevan.axomines.selection.SelectionService;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class AxoMinesCommand implements BasicCommand {
    /**
     * First-argument completions, aliases included; suggest normalizes each entry before its
     * permission check, so "minas" and "mines" are judged as "list". The "teleport" alias works in
     * execute but is not offered here.
     */
    private static final List<String> SUBCOMMANDS = List.of(
            "help",
            "create",
            "delete",
            "edit",
            "reset",
            "tp",
            "spawn",
            "setspawn",
            "wand",
            "border",
            "list",
            "minas",
            "mines",
            "reload",
            "language",
            "lang",
            "migrate",
            "cancel",
            "redefine"
    );

    /**
     * Subcommands whose second argument is completed with mine names. The redefine branch in
     * suggest runs before this list is checked, so redefine also gets its keywords.
     */
    private static final List<String> MINE_ARGUMENT_COMMANDS = List.of("delete", "edit", "reset", "tp", "spawn", "setspawn", "redefine");
    private static final List<String> BORDER_ARGUMENTS = List.of("wand", "build", "remove");
    /**
     * Keywords that redefine checks before treating its argument as a mine name; they are offered
     * alongside the mine names.
     */
    private static final List<String> REDEFINE_ARGUMENTS = List.of("cancel", "confirm", "info");
    /**
     * Completion values only; isCataMinesProvider accepts both CataMines spellings
     * case-insensitively and treats them as the same provider.
     */
    private static final List<String> MIGRATION_PROVIDERS = List.of("CataMines", "CataMiness", "RealMines");
    private static final List<String> MIGRATION_ACTIONS = List.of("scan", "start");

    /**
     * Used for the scheduler service, the border service and the full reload.
     */
    private final AxoMinesPlugin plugin;
    private final ConfigurationService configurationService;
    private final LanguageService languageService;
    private final MineManager mineManager;
    private final SelectionService selectionService;
    private final MenuService menuService;
    private final MineResetService resetService;
    private final CataMinesMigrationService cataMinesMigrationService;
    private final RealMinesMigrationService realMinesMigrationService;

    public AxoMinesCommand(
            AxoMinesPlugin plugin,
            ConfigurationService configurationService,
            LanguageService languageService,
            MineManager mineManager,
            SelectionService selectionService,
            MenuService menuService,
            MineResetService resetService,
            CataMinesMigrationService cataMinesMigrationService,
            RealMinesMigrationService realMinesMigrationService
    ) {
        this.plugin = plugin;
        this.configurationService = configurationService;
        this.languageService = languageService;
        this.mineManager = mineManager;
        this.selectionService = selectionService;
        this.menuService = menuService;
        this.resetService = resetService;
        this.cataMinesMigrationService = cataMinesMigrationService;
        this.realMinesMigrationService = realMinesMigrationService;
    }

    /**
     * With no arguments, a player with axomines.admin or axomines.edit gets the main menu and any
     * other player gets page 0 of the public mine list; the console gets the help text. This check
     * asks for the permission directly, so failing it sends no no-permission message.
     */
    @Override
    public void execute(CommandSourceStack source, String[] args) {
        CommandSender sender = source.getSender();
        if (args.length == 0) {
            if (sender instanceof Player player) {
                if (player.hasPermission("axomines.admin") || player.hasPermission("axomines.edit")) {
                    menuService.openMain(player);
                } else {
                    menuService.openPublicMineList(player, 0);
                }
            } else {
                languageService.sendList(sender, "help");
            }
            return;
        }

        // For example "MINAS" lower-cases to "minas" and then maps to "list"; a name with no case
        // below gets unknown-command.
        String subcommand = normalizeSubcommand(args[0]);
        switch (subcommand) {
            case "help" -> languageService.sendList(sender, "help");
            case "create" -> create(sender, args);
            case "delete" -> delete(sender, args);
            case "edit" -> edit(sender, args);
            case "reset" -> reset(sender, args);
            case "redefine" -> redefine(sender, args);
            case "tp" -> teleport(sender, args);
            case "spawn" -> spawn(sender, args);
            case "setspawn" -> setSpawn(sender, args);
            case "wand" -> wand(sender, args);
            case "border" -> border(sender, args);
            // list and cancel do no permission check of their own; list even works from the
            // console.
            case "list" -> list(sender);
            case "reload" -> reload(sender);
            case "language" -> language(sender, args);
            case "migrate" -> migrate(sender, args);
            case "cancel" -> cancel(sender);
            default -> languageService.send(sender, "unknown-command");
        }
    }

    /**
     * Needs axomines.redefine and a player sender, in that order, so the console gets only-players
     * only after passing the permission check.
     */
    private void redefine(CommandSender sender, String[] args) {
        if (!has(sender, "axomines.redefine")) return;
        Player player = player(sender);
        if (player == null) return;

        if (args.length < 2) {
            sender.sendMessage("/axomines redefine <nombre|confirm|cancel|info>");
            return;
        }

        String name = args[1].trim();
        // These keywords are matched before any mine lookup, so they win over a mine with the same
        // name in any letter case.
        if (name.equalsIgnoreCase("cancel")) {
            selectionService.cancelRedefine(player);
            return;
        }
        if (name.equalsIgnoreCase("confirm")) {
            // Confirmation is handed to the plugin's scheduler service tied to this player rather
            // than run inline.
            plugin.schedulerService().entity(player, () -> selectionService.confirmRedefine(player));
            return;
        }
        // info needs the mine name as a third argument and prints raw, untranslated lines; cuboid
        // bounds are shown only when the region is a CuboidRegion.
        if (name.equalsIgnoreCase("info")) {
            if (args.length < 3) {
                sender.sendMessage("/axomines redefine info <nombre>");
                return;
            }
            String target = args[2];
            Mine mine = mineManager.getMine(target).orElse(null);
            if (mine == null) {
                languageService.send(sender, "mine.not-found", null, Map.of("mine", target));
                return;
            }

            MineRegion region = mine.getRegion();
            sender.sendMessage("Mine: " + mine.getName());
            sender.sendMessage("World: " + region.worldName());
            sender.sendMessage("Type: " + region.type());
            sender.sendMessage("Size: " + region.volume());
            if (region instanceof CuboidRegion cuboid) {
                // Pos1 and Pos2 show the cuboid's minimum and maximum corners, not the points the
                // player originally clicked.
                sender.sendMessage("Pos1: " + cuboid.minX() + ", " + cuboid.minY() + ", " + cuboid.minZ());
                sender.sendMessage("Pos2: " + cuboid.maxX() + ", " + cuboid.maxY() + ", " + cuboid.maxZ());
            }
            return;
        }

        Mine mine = mineManager.getMine(name).orElse(null);
        if (mine == null) {
            languageService.send(sender, "mine.not-found", null, Map.of("mine", name));
            return;
        }

        // Passes the name as typed; wand instead passes the mine's stored name.
        selectionService.startRedefine(player, name);
    }

    /**
     * Completion never sends messages, because it uses canUse rather than has. Branch order
     * matters: the redefine keywords branch comes before the generic mine-name branch, which would
     * otherwise offer only names.
     */
    @Override
    public Collection<String> suggest(CommandSourceStack source, String[] args) {
        CommandSender sender = source.getSender();
        if (args.length <= 1) {
            // With no arguments typed yet the prefix is empty, which matches every allowed
            // subcommand.
            String prefix = args.length == 0 ? "" : args[0];
            return filter(SUBCOMMANDS.stream().filter(command -> canUse(sender, normalizeSubcommand(command))).toList(), prefix);
        }

        String subcommand = normalizeSubcommand(args[0]);
        // Subcommands with no permission mapping (help, border, list, cancel) pass canUse for any
        // sender.
        if (!canUse(sender, subcommand)) return List.of();
        if (args.length == 2 && subcommand.equals("border")) {
            return filter(BORDER_ARGUMENTS, args[1]);
        }
        // The third argument gets mine names only after wand, build or remove; the create and
        // clear aliases that border accepts get no completions.
        if (args.length == 3
                && subcommand.equals("border")
                && (args[1].equalsIgnoreCase("wand") || args[1].equalsIgnoreCase("build") || args[1].equalsIgnoreCase("remove"))) {
            return filter(mineManager.getMines().stream().map(Mine::getName).toList(), args[2]);
        }
        if (args.length == 2 && subcommand.equals("redefine")) {
            List<String> options = new ArrayList<>(REDEFINE_ARGUMENTS);
            options.addAll(mineManager.getMines().stream().map(Mine::getName).toList());
            return filter(options, args[1]);
        }
        // wand is not in MINE_ARGUMENT_COMMANDS, so its optional mine name is completed here.
        if (args.length == 2 && subcommand.equals("wand")) {
            return filter(mineManager.getMines().stream().map(Mine::getName).toList(), args[1]);
        }
        if (args.length == 3 && subcommand.equals("redefine") && args[1].equalsIgnoreCase("info")) {
            return filter(mineManager.getMines().stream().map(Mine::getName).toList(), args[2]);
        }
        if (args.length == 2 && MINE_ARGUMENT_COMMANDS.contains(subcommand)) {
            return filter(mineManager.getMines().stream().map(Mine::getName).toList(), args[1]);
        }
        if (args.length == 2 && subcommand.equals("language")) {
            return filter(languageOptions(), args[1]);
        }
        if (args.length == 2 && subcommand.equals("migrate")) {
            return filter(MIGRATION_PROVIDERS, args[1]);
        }
        // The provider must already be valid before actions are offered, e.g. "realmines st"
        // completes to "start".
        if (args.length == 3 && subcommand.equals("migrate") && isMigrationProvider(args[1])) {
            return filter(MIGRATION_ACTIONS, args[2]);
        }
        return List.of();
    }

    /**
     * Requires a player. It trims the name and validates it before checking for an existing mine.
     * Only then does it start the interactive selection that finishes the creation.
     */
    private void create(CommandSender sender, String[] args) {
        if (!has(sender, "axomines.create")) return;
        Player player = player(sender);
        if (player == null) return;
        if (args.length < 2) {
            sender.sendMessage("/axomines create <nombre>");
            return;
        }

        String name = args[1].trim();
        // validateMineName returns a language path describing the problem, or null when the name
        // is acceptable; the same service supplies that message's placeholders.
        String validationPath = selectionService.validateMineName(name);
        if (validationPath != null) {
            languageService.send(sender, validationPath, null, selectionService.nameValidationPlaceholders());
            return;
        }
        if (mineManager.getMine(name).isPresent()) {
            languageService.send(
                    sender,
                    "mine.exists",
                    null,
                    Map.of("mine", name)
            );
            return;
        }

        selectionService.startCreation(player, name);
    }

    /**
     * Works from the console, since no player is needed; deleteMine's boolean picks between the
     * deleted and not-found replies.
     */
    private void delete(CommandSender sender, String[] args) {
        if (!has(sender, "axomines.delete")) return;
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

    /**
     * Edits a mine in one of three ways. "multiplier" (or "drop-multiplier") with a value sets a
     * permanent drop multiplier. "boost" with a value and optional days sets a timed boost.
     * Anything else opens the editor menu, but only for a player; the console gets no reply. A
     * keyword with no value, such as "edit a boost", also falls through to the editor.
     */
    private void edit(CommandSender sender, String[] args) {
        if (!has(sender, "axomines.edit")) return;
        if (args.length < 2) {
            sender.sendMessage("/axomines edit <nombre> [multiplier|boost] [valor] [días]");
            return;
        }

        Mine mine = mineManager.getMine(args[1]).orElse(null);
        if (mine == null) {
            languageService.send(sender, "mine.not-found", null, Map.of("mine", args[1]));
            return;
        }

        if (args.length >= 4 && (args[2].equalsIgnoreCase("multiplier") || args[2].equalsIgnoreCase("drop-multiplier"))) {
            try {
                // Both branches save the mine only after the value has parsed; a bad value leaves
                // the mine untouched and sends the invalid-value reply.
                double multiplier = Double.parseDouble(args[3]);
                mine.getDropSettings().dropMultiplier(multiplier);
                mineManager.save(mine);
                sender.sendMessage("§aMultiplicador permanente de la mina " + mine.getName() + " configurado a x" + multiplier + ".");
            } catch (NumberFormatException ex) {
                sender.sendMessage("§cValor de multiplicador inválido: " + args[3]);
            }
            return;
        }

        if (args.length >= 4 && args[2].equalsIgnoreCase("boost")) {
            try {
                double multiplier = Double.parseDouble(args[3]);
                // Days default to 1, so "edit a boost 2" gives x2.0 for one day. A days value of 0
                // or less is reported as a permanent multiplier, for example "edit a boost 2 0".
                long days = 1L;
                if (args.length >= 5) {
                    // A non-numeric days value throws into the same catch, so setTimedBoost is
                    // never reached and nothing is saved.
                    days = Long.parseLong(args[4]);
                }
                mine.getDropSettings().setTimedBoost(multiplier, days);
                mineManager.save(mine);
                if (days <= 0) {
                    sender.sendMessage("§aMultiplicador permanente de la mina " + mine.getName() + " configurado a x" + multiplier + ".");
                } else {
                    sender.sendMessage("§aBoost de x" + multiplier + " activado para la mina " + mine.getName() + " por " + days + " días.");
                }
            } catch (NumberFormatException ex) {
                sender.sendMessage("§cValor de multiplicador o días inválido.");
            }
            return;
        }

        Player player = player(sender);
        if (player != null) menuService.openEditor(player, mine, 0);
    }

    /**
     * Works from the console; the reset is tagged MANUAL and this handler sends no reply of its
     * own.
     */
    private void reset(CommandSender sender, String[] args) {
        if (!has(sender, "axomines.reset")) return;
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

    /**
     * Teleports to the mine's spawn point when spawnLocation yields one, otherwise to its center.
     * Only if both are null does it report the spawn world as missing.
     */
    private void teleport(CommandSender sender, String[] args) {
        if (!has(sender, "axomines.tp")) return;
        Player player = player(sender);
        if (player == null) return;
        if (args.length < 2) {
            sender.sendMessage("/axomines tp <nombre>");
            return;
        }
        Mine mine = mineManager.getMine(args[1]).orElse(null);
        if (mine == null) {
            languageService.send(sender, "mine.not-found", null, Map.of("mine", args[1]));
            return;
        }
        Location center = mine.center();
        Location target = mine.spawnLocation().orElse(center);
        if (target == null) {
            languageService.send(sender, "mine.spawn-world-missing", mine, Map.of("mine", mine.getName()));
            return;
        }
        // The teleport is asynchronous and scheduled on the player, so the teleported message is
        // sent before the move finishes.
        plugin.schedulerService().entity(player, () -> player.teleportAsync(target));
        languageService.send(sender, "mine.teleported", mine, Map.of("mine", mine.getName()));
    }

    /**
     * Unlike tp there is no fallback to the center. When no location results, it says
     * spawn-world-missing if a spawn point is stored and spawn-not-set otherwise.
     */
    private void spawn(CommandSender sender, String[] args) {
        if (!has(sender, "axomines.spawn")) return;
        Player player = player(sender);
        if (player == null) return;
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
            languageService.send(sender, mine.getSpawnPoint().isPresent() ? "mine.spawn-world-missing" : "mine.spawn-not-set", mine, Map.of("mine", mine.getName()));
            return;
        }
        plugin.schedulerService().entity(player, () -> player.teleportAsync(spawn));
        languageService.send(sender, "mine.teleported", mine, Map.of("mine", mine.getName()));
    }

    /**
     * Stores the player's current location as the mine's spawn and saves at once. The reply shows
     * block coordinates, which Bukkit floors, e.g. x 10.7 gives 10 and x -0.3 gives -1.
     */
    private void setSpawn(CommandSender sender, String[] args) {
        if (!has(sender, "axomines.setspawn")) return;
        Player player = player(sender);
        if (player == null) return;
        if (args.length < 2) {
            sender.sendMessage("/axomines setspawn <nombre>");
            return;
        }
        Mine mine = mineManager.getMine(args[1]).orElse(null);
        if (mine == null) {
            languageService.send(sender, "mine.not-found", null, Map.of("mine", args[1]));
            return;
        }
        mine.setSpawnPoint(MineSpawnPoint.from(player.getLocation()));
        mineManager.save(mine);
        languageService.send(
                sender,
                "mine.spawn-set",
                mine,
                Map.of(
                        "mine", mine.getName(),
                        "world", player.getWorld().getName(),
                        "x", Integer.toString(player.getLocation().getBlockX()),
                        "y", Integer.toString(player.getLocation().getBlockY()),
                        "z", Integer.toString(player.getLocation().getBlockZ())
                )
        );
    }

    /**
     * Reached both from "wand" and from "border wand", so the optional mine name sits at args[1]
     * or args[2] depending on the first argument.
     */
    private void wand(CommandSender sender, String[] args) {
        if (!has(sender, "axomines.wand")) return;
        Player player = player(sender);
        if (player == null) return;
        String mineName = null;
        if (args.length >= 2 && args[0].equalsIgnoreCase("wand")) {
            mineName = args[1];
        } else if (args.length >= 3 && args[0].equalsIgnoreCase("border") && args[1].equalsIgnoreCase("wand")) {
            mineName = args[2];
        }
        // With a mine name the wand becomes a redefine of that mine, which also needs
        // axomines.redefine. Without one a plain wand selection starts.
        if (mineName != null && !mineName.isBlank()) {
            if (!has(sender, "axomines.redefine")) return;
            Mine mine = mineManager.getMine(mineName).orElse(null);
            if (mine == null) {
                languageService.send(sender, "mine.not-found", null, Map.of("mine", mineName));
                return;
            }
            selectionService.startRedefine(player, mine.getName());
            return;
        }
        selectionService.startWandSelection(player);
    }

    /**
     * Admin only. "create" and "clear" are accepted as aliases for build and remove. An unknown
     * action is rejected only after the mine lookup, so a bad mine name shows not-found rather
     * than the usage line.
     */
    private void border(CommandSender sender, String[] args) {
        if (!has(sender, "axomines.admin")) return;
        if (args.length < 2) {
            sender.sendMessage("/axomines border <wand|build|remove> [mina]");
            return;
        }
        String action = args[1].toLowerCase(Locale.ROOT);
        if (action.equals("wand")) {
            wand(sender, args);
            return;
        }
        if (args.length < 3) {
            sender.sendMessage("/axomines border " + action + " <mina>");
            return;
        }
        String mineName = args[2];
        Mine mine = mineManager.getMine(mineName).orElse(null);
        if (mine == null) {
            languageService.send(sender, "mine.not-found", null, Map.of("mine", mineName));
            return;
        }
        if (action.equals("build") || action.equals("create")) {
            plugin.mineBorderService().rebuildBorder(mine);
            sender.sendMessage("§aBorde actualizado para la mina " + mine.getName() + ".");
        } else if (action.equals("remove") || action.equals("clear")) {
            plugin.mineBorderService().removeBorder(mine);
            sender.sendMessage("§cBorde eliminado para la mina " + mine.getName() + ".");
        } else {
            sender.sendMessage("/axomines border <wand|build|remove> [mina]");
        }
    }

    /**
     * No permission needed. Players get page 0 of the public list menu; the console gets a
     * comma-joined list of names, which is empty text after the colon when there are no mines.
     */
    private void list(CommandSender sender) {
        if (sender instanceof Player player) {
            menuService.openPublicMineList(player, 0);
            return;
        }
        sender.sendMessage("AxoMines mines: " + String.join(", ", mineManager.getMines().stream().map(Mine::getName).toList()));
    }

    /**
     * Reloads the whole plugin through AxoMinesPlugin before confirming, so the reply comes from
     * the language state after reload.
     */
    private void reload(CommandSender sender) {
        if (!has(sender, "axomines.reload")) return;
        plugin.reloadEverything();
        languageService.send(sender, "reloaded");
    }

    /**
     * Reloads the language service first, so the languages listed and matched come from the fresh
     * state. "auto" turns on client-language detection and leaves the default language unchanged.
     */
    private void language(CommandSender sender, String[] args) {
        if (!has(sender, "axomines.language")) return;
        languageService.reload();
        if (args.length < 2) {
            languageService.send(sender, "language.usage", null, Map.of("languages", formatLanguages()));
            return;
        }

        String requested = args[1].trim();
        if (requested.equalsIgnoreCase("auto")) {
            configurationService.setAutoDetectClientLanguage(true);
            languageService.send(sender, "language.auto", null, Map.of("languages", formatLanguages()));
            return;
        }

        // A named language sets the default and turns auto-detection off, so the two settings
        // never both point elsewhere.
        String language = resolveLanguage(requested);
        if (language == null) {
            languageService.send(sender, "language.not-found", null, Map.of("languages", formatLanguages()));
            return;
        }

        configurationService.setDefaultLanguage(language);
        configurationService.setAutoDetectClientLanguage(false);
        languageService.send(sender, "language.changed", null, Map.of("language", language));
    }

    /**
     * Needs a known provider and a scan or start action; anything else gets the usage message.
     * Scan only reports. Start saves all mines, runs the provider's migration, then loadAll reads
     * the mines back once migration has finished.
     */
    private void migrate(CommandSender sender, String[] args) {
        if (!has(sender, "axomines.migrate")) return;
        if (
                args.length < 3
                        || !isMigrationProvider(args[1])
                        || !MIGRATION_ACTIONS.contains(args[2].toLowerCase(Locale.ROOT))
        ) {
            languageService.send(sender, "migration.usage");
            return;
        }

        // Canonical name used for messages and service choice, e.g. "cataminess" becomes
        // "CataMines".
        String source = migrationProviderName(args[1]);
        String action = args[2].toLowerCase(Locale.ROOT);
        File sourceDirectory = migrationSource(args, source);
        if (action.equals("scan")) {
            languageService.send(sender, "migration.scan-start", null, Map.of("source", source));
            MigrationSummary report = scanMigration(source, sourceDirectory);
            sendMigrationReport(sender, report, false, source);
            return;
        }

        languageService.send(sender, "migration.start", null, Map.of("source", source));
        mineManager.saveAll();
        MigrationSummary report = migrateProvider(source, sourceDirectory);
        mineManager.loadAll();
        sendMigrationReport(sender, report, true, source);
    }

    private void cancel(CommandSender sender) {
        Player player = player(sender);
        if (player != null) selectionService.cancel(player);
    }

    /**
     * axomines.admin overrides every specific permission. On failure it sends the no-permission
     * message itself, so callers only need to return.
     */
    private boolean has(CommandSender sender, String permission) {
        if (sender.hasPermission(permission) || sender.hasPermission("axomines.admin")) {
            return true;
        }
        languageService.send(sender, "no-permission");
        return false;
    }

    /**
     * Silent form of has for completions; a null permission means the subcommand is open to
     * everyone.
     */
    private boolean canUse(CommandSender sender, String subcommand) {
        String permission = permissionFor(subcommand);
        return permission == null || sender.hasPermission(permission) || sender.hasPermission("axomines.admin");
    }

    /**
     * Returns null for help, border, list, cancel and any unknown name; those count as
     * unrestricted in canUse.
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
            case "migrate" -> "axomines.migrate";
            case "redefine" -> "axomines.redefine";
            default -> null;
        };
    }

    /**
     * Returns null after sending only-players, so callers just return.
     */
    private Player player(CommandSender sender) {
        if (sender instanceof Player player) return player;
        languageService.send(sender, "only-players");
        return null;
    }

    /**
     * Lower-cases with the ROOT locale so matching does not depend on the server's default locale,
     * then maps the aliases onto their handler names.
     */
    private String normalizeSubcommand(String subcommand) {
        String normalized = subcommand.toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "minas", "mines" -> "list";
            case "lang" -> "language";
            case "teleport" -> "tp";
            default -> normalized;
        };
    }

    private boolean isCataMinesProvider(String provider) {
        String normalized = provider.toLowerCase(Locale.ROOT);
        return normalized.equals("catamines") || normalized.equals("cataminess");
    }

    private boolean isRealMinesProvider(String provider) {
        return provider.equalsIgnoreCase("realmines");
    }

    private boolean isMigrationProvider(String provider) {
        return isCataMinesProvider(provider) || isRealMinesProvider(provider);
    }

    /**
     * Any provider that is not RealMines maps to CataMines, so callers must check
     * isMigrationProvider first.
     */
    private String migrationProviderName(String provider) {
        return isRealMinesProvider(provider) ? "RealMines" : "CataMines";
    }

    /**
     * Without a fourth argument each service's default directory is used. Otherwise all remaining
     * arguments are joined with spaces, so a path containing spaces works unquoted:
     * ["migrate","CataMines","scan","old","data"] gives "old data".
     */
    private File migrationSource(String[] args, String source) {
        if (args.length <= 3) {
            return source.equals("RealMines")
                    ? realMinesMigrationService.defaultSourceDirectory()
                    : cataMinesMigrationService.defaultSourceDirectory();
        }
        return new File(String.join(" ", List.of(args).subList(3, args.length)));
    }

    private MigrationSummary scanMigration(String source, File sourceDirectory) {
        if (source.equals("RealMines")) {
            return summary(realMinesMigrationService.scan(sourceDirectory));
        }
        return summary(cataMinesMigrationService.scan(sourceDirectory));
    }

    /**
     * Dispatches on the canonical name from migrationProviderName, so the exact "RealMines"
     * spelling matters here.
     */
    private MigrationSummary migrateProvider(String source, File sourceDirectory) {
        if (source.equals("RealMines")) {
            return summary(realMinesMigrationService.migrate(sourceDirectory));
        }
        return summary(cataMinesMigrationService.migrate(sourceDirectory));
    }

    /**
     * Each service has its own report type with the same fields; both overloads copy them into
     * MigrationSummary so sendMigrationReport serves either provider.
     */
    private MigrationSummary summary(CataMinesMigrationService.MigrationReport report) {
        return new MigrationSummary(
                report.files(),
                report.mines(),
                report.convertible(),
                report.migrated(),
                report.skipped(),
                report.failures(),
                report.details()
        );
    }

    private MigrationSummary summary(RealMinesMigrationService.MigrationReport report) {
        return new MigrationSummary(
                report.files(),
                report.mines(),
                report.convertible(),
                report.migrated(),
                report.skipped(),
                report.failures(),
                report.details()
        );
    }

    /**
     * Sends a result header, then one summary with every count (the migrated count is sent for
     * scans too), then one message per detail line; the migrated flag picks between scan and start
     * message keys.
     */
    private void sendMigrationReport(CommandSender sender, MigrationSummary report, boolean migrated, String source) {
        languageService.send(
                sender,
                migrated ? "migration.start-result" : "migration.scan-result",
                null,
                Map.of("source", source)
        );
        languageService.send(
                sender,
                migrated ? "migration.start-summary" : "migration.scan-summary",
                null,
                Map.of(
                        "files", Integer.toString(report.files()),
                        "mines", Integer.toString(report.mines()),
                        "convertible", Integer.toString(report.convertible()),
                        "migrated", Integer.toString(report.migrated()),
                        "skipped", Integer.toString(report.skipped()),
                        "failures", Integer.toString(report.failures())
                )
        );
        for (String detail : report.details()) {
            languageService.send(sender, "migration.detail", null, Map.of("detail", detail));
        }
    }

    /**
     * Report fields shared by both migration providers, as copied by the summary overloads and
     * read by sendMigrationReport.
     */
    private record MigrationSummary(
            int files,
            int mines,
            int convertible,
            int migrated,
            int skipped,
            int failures,
            List<String> details
    ) {
    }

    /**
     * Puts "auto" first, then the language service's languages in their given order.
     */
    private List<String> languageOptions() {
        List<String> options = new ArrayList<>();
        options.add("auto");
        options.addAll(languageService.availableLanguages());
        return options;
    }

    /**
     * Case-insensitive match that returns the stored spelling, so "EN" becomes whatever the
     * service calls it; the first match wins and null means none.
     */
    private String resolveLanguage(String input) {
        for (String language : languageService.availableLanguages()) {
            if (language.equalsIgnoreCase(input)) return language;
        }
        return null;
    }

    private String formatLanguages() {
        return String.join(", ", languageService.availableLanguages());
    }

    /**
     * Case-insensitive prefix match that keeps the original casing and order; an empty prefix
     * returns everything. For example "Re" against SUBCOMMANDS gives reset, reload, redefine.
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
