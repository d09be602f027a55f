/*
 * Looks at the plugin as another plugin would. listen() registers a listener that records enter
 * and leave events as strings. "papi" lines in run() resolve placeholders for a player, and the
 * API is called directly through AxoMinesProvider inside server.call. Tracking tests move or
 * teleport Alex in and out of the quarry and compare the event list. Other tests edit lang or
 * config files, or restart with extra plugins, to check placeholder resolution and hook logging.
 */
package org.bralevan.axomines.placeholders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bralevan.axomines.ServerTest;
import org.bralevan.axomines.api.AxoMinesApi;
import org.bralevan.axomines.api.AxoMinesProvider;
import org.bralevan.axomines.api.event.MineEnterEvent;
import org.bralevan.axomines.api.event.MineLeaveEvent;
import org.bralevan.axomines.mines.CuboidRegion;
import org.bralevan.axomines.mines.Mine;
import org.bralevan.axomines.rewards.Reward;
import org.bralevan.axomines.rewards.RewardType;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;

/**
 * Mine tracking, placeholders, hooks and the public API, seen from another plugin.
 */
class PlaceholderJobsTest extends ServerTest {

    /** Records every MineEnterEvent and MineLeaveEvent as "enter|leave mine player". */
    private List<String> listen() {
        // A CopyOnWriteArrayList is used because handlers add on the server side while the test
        // reads the returned list.
        List<String> events = new CopyOnWriteArrayList<>();
        server.call(() -> {
            // The anonymous listener is registered under the AxoMines plugin inside server.call.
            Bukkit.getPluginManager().registerEvents(new Listener() {
                @EventHandler
                void enter(MineEnterEvent event) {
                    events.add("enter " + event.mine().getName() + " " + event.player().getName());
                }

                @EventHandler
                void leave(MineLeaveEvent event) {
                    events.add("leave " + event.mine().getName() + " " + event.player().getName());
                }
            }, Bukkit.getPluginManager().getPlugin("AxoMines"));
            return null;
        });
        return events;
    }

    @Test
    void movingInAndOutKeepsTheCurrentMineAndFiresEnterAndLeave() {
        createQuarry();
        List<String> events = listen();

        // x 10 is outside the quarry and x 2 is inside. The step from 2 61 2 to 2 61 3 stays
        // inside and must fire no second enter.
        String out = run("move Alex 10 61 2", "move Alex 2 61 2", "move Alex 2 61 3", "papi Alex [%axomines_player_current_mine%]",
                "move Alex 10 61 2", "papi Alex [%axomines_player_current_mine%]");

        has(out, "[papi] [quarry]\n");
        // After Alex walks out, current_mine resolves to an empty string between the brackets.
        assertTrue(out.endsWith("[papi] []\n"));
        assertEquals(List.of("enter quarry Alex", "leave quarry Alex"), events);
    }

    @Test
    void teleportsAndJoiningInsideAreTrackedToo() {
        createQuarry();
        List<String> events = listen();

        // Each teleport counts like a move. Quitting inside fires no leave, and joining inside
        // fires a fresh enter, which gives the fourth entry.
        String out = run("tp Alex 1 61 1", "tp Alex 30 61 30", "tp Alex 1 61 1", "quit Alex", "join Alex",
                "papi Alex [%axomines_player_current_mine%]");

        assertTrue(out.endsWith("[papi] [quarry]\n"));
        assertEquals(List.of("enter quarry Alex", "leave quarry Alex", "enter quarry Alex", "enter quarry Alex"), events);
    }

    @Test
    void namedMineFormsAnswerThroughTheExpansionAndInMenus() {
        createQuarry();

        // After the reset refills the quarry, Alex breaks one of its 125 blocks.
        String out = run("move Alex 10 61 2", "/am reset quarry", "sleep 1", "break Alex 2 62 2",
                "papi Alex %axomines_quarry_blocks_mined%|%axomines_total_blocks_quarry%|%axomines_state_quarry%"
                        + "|%axomines_distance_arrow_quarry%|%axomines_quarry_world%|%axomines_nope_state%|%axomines_quarry_is_active%"
                        + "|%axomines_quarry_mine_state%|",
                "as Alex /am list", "view Alex");

        // The expected parts, in order: 1 block mined, 125 in total, state MINING, the distance
        // arrow, the world, an empty value for the unknown mine, is_active true, then the state
        // again. The list lore shows 1 / 125 = 0.8 % mined.
        has(out, "[papi] 1|125|MINING|5m ➡|world||true|MINING|\n", "\"quarry\" | Estado: Activa | Reseteando: No | Minado: 0.8%");
    }

    @Test
    void messagesResolveOwnAndOtherPluginsPlaceholders() throws IOException {
        // The reload message now holds one of the plugin's own placeholders and one served by
        // another expansion.
        replace("lang/en_US.yml", "<green>Configuration reloaded.", "%axomines_player_current_mine% %other_word%");
        replace("lang/en_US.yml", "<white>%mine%</white> does not exist", "%axomines_mine_name% does not exist");
        createQuarry();
        // The extra expansion answers any "other" placeholder with its parameter plus "!", so
        // %other_word% becomes "word!".
        server.call(() -> new PlaceholderExpansion() {
            public String getIdentifier() { return "other"; }
            public String getAuthor() { return "test"; }
            public String getVersion() { return "1"; }
            public String onPlaceholderRequest(Player player, String params) { return params + "!"; }
        }.register());

        String out = run("move Alex 2 61 2", "as Alex /am reload");
        // %axomines_mine_name% must resolve to the name used in the latest command, bar, not foo.
        String names = run("as Alex /am reset foo", "as Alex /am reset bar");

        assertTrue(out.endsWith("[Alex] AxoMines » quarry word!\n"));
        assertTrue(names.endsWith("The mine bar does not exist.\n"), names);
    }

    @Test
    void hooksAreDetectedAndLoggedAtEnable() {
        // With the default config, the PlaceholderAPI and Vault hooks are logged before the
        // enabled line.
        assertTrue(printed().contains("[AxoMines] INFO PlaceholderAPI hook enabled.\n[AxoMines] INFO Vault hook enabled.\n"
                + "[AxoMines] INFO AxoMines enabled"));
        server.stop();
        // Restarting with LuckPerms and zMenu present adds their hook lines after Vault's.
        start("LuckPerms", "zMenu");

        assertTrue(printed().contains("[AxoMines] INFO Vault hook enabled.\n"
                + "[AxoMines] INFO LuckPerms hook detected and ready for future permission contexts.\n"
                + "[AxoMines] INFO zMenu hook detected and placeholders enabled for conditional menus.\n"));
    }

    @Test
    void hooksSwitchedOffInTheConfigStayOff() throws IOException {
        // All three hook switches are turned off before the restart, which runs with LuckPerms
        // present.
        replace("config.yml", "placeholderapi-enabled: true", "placeholderapi-enabled: false");
        replace("config.yml", "vault-enabled: true", "vault-enabled: false");
        replace("config.yml", "luckperms-enabled: true", "luckperms-enabled: false");
        server.stop();
        start("LuckPerms");

        String out = run("join Alex", "papi Alex %axomines_player_blocks_mined%");

        assertFalse(printed().contains("hook"));
        // With the PlaceholderAPI hook off, the placeholder comes back unexpanded.
        assertTrue(out.endsWith("[papi] %axomines_player_blocks_mined%\n"));
    }

    @Test
    void publicApiListsCreatesResetsAndExtendsMines() {
        createQuarry();
        run("move Alex 10 61 2");

        String mines = server.call(() -> {
            AxoMinesApi api = AxoMinesProvider.get();
            // Creates a second mine, pit, a 2 × 2 × 2 region spanning x and z 10 to 11.
            api.createMine("pit", null, new CuboidRegion("world", 10, 60, 10, 11, 61, 11));
            api.registerPlaceholder("greeting", context -> "hi " + context.mineName());
            // Looking up "QUARRY" finds quarry despite the case. The reward then pays Alex 5 when
            // he breaks a block there, as the balance line shows.
            api.registerReward(api.mine("QUARRY").orElseThrow(), new Reward("cash", RewardType.MONEY, 100, null, List.of(), null, 5, 0, ""));
            api.resetMine("quarry");
            // The names are sorted, so the asserted list does not depend on registration order.
            return api.mines().stream().map(Mine::getName).sorted().toList().toString();
        });
        String out = run("sleep 1", "move Alex 2 61 2", "break Alex 2 62 2", "papi Alex %axomines_greeting%", "balance Alex");
        // currentMine, looked up by Alex's UUID, reports quarry after he moves back in.
        String current = server.call(() -> AxoMinesProvider.get().currentMine(server.getPlayer("Alex").getUniqueId()).orElseThrow().getName());

        assertEquals("[pit, quarry]", mines);
        has(out, "[Alex] AxoMines » The mine quarry has been reset.", "[papi] hi quarry\n[balance] Alex: 5\n");
        assertEquals("quarry", current);
        assertTrue(Files.exists(dataFile("mines/pit.yml")));
    }
}
