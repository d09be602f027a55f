/*
 * Drives the plugin's inventory menus through the scripted server of ServerTest. Each test feeds
 * text commands such as "as", "click", "view" and "sleep" to run() and checks the printed
 * transcript for slot contents and "[player opens]" or "closes" lines. Most tests first call
 * createQuarry(), and createMines adds more mines through the API on the server thread, so the
 * list, paging and stats menus have entries to show. Click order matters, because each click acts
 * on whatever menu the previous click opened.
 */
package org.bralevan.axomines.gui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;

import org.bralevan.axomines.ServerTest;
import org.bralevan.axomines.api.AxoMinesProvider;
import org.bralevan.axomines.mines.CuboidRegion;
import org.junit.jupiter.api.Test;

/**
 * The main menu, mine lists, editor, stats menu and the click extras
 * a menu YAML configures, plus the paging limits of the mine list.
 */
class MenuJobsTest extends ServerTest {

    @Test
    void mainMenuOpensMineListAndStatsReloadsMenusAndCloses() throws IOException {
        createQuarry();
        // From the main menu that /am opens for Alex, slot 10 leads to the first page of the mine
        // list, titled "Minas 1".
        assertTrue(run("as Alex /am", "click Alex 10").contains("[Alex opens] Minas 1"));
        // Slot 45 of the list leads back to the main menu, and slot 12 there opens the stats menu.
        assertTrue(run("click Alex 45", "click Alex 12").contains("[Alex opens] Estadisticas"));
        // The menu file is edited on disk before the reload button is pressed, so the new label at
        // slot 16 appears only if reload rereads menus/main.yml.
        replace("menus/main.yml", "<red>Cerrar", "<red>Salir");
        // Slot 36 of the stats menu returns to the main menu, and slot 14 there triggers the
        // reload.
        String reload = run("click Alex 36", "click Alex 14", "view Alex");
        assertTrue(reload.contains("Configuration reloaded.") && reload.contains("slot 16: BARRIER x1 \"Salir\""), reload);
        // Clicking the relabelled close button at slot 16 leaves Alex with no inventory open.
        assertTrue(run("click Alex 16", "view Alex").contains("[server] Alex has no inventory open"));
    }

    @Test
    void adminListOpensTheEditorAndPublicListIsReadOnly() {
        createQuarry();
        assertTrue(run("as Alex /am list", "click Alex 10").contains("[Alex opens] Editor quarry"));
        // Bob joins with no permission grant, so for him /am shows the mine list directly, and
        // clicking the quarry entry must not open the editor.
        String bob = run("join Bob", "as Bob /am", "view Bob", "click Bob 10");
        assertTrue(bob.contains("slot 10: STONE x1 \"quarry\"") && bob.contains("Solo lectura"), bob);
        assertFalse(bob.contains("Editor"), bob);
        // In Bob's list, slot 45 closes the menu instead of going back.
        assertTrue(run("click Bob 45").contains("[Bob closes] Minas 1"));
    }

    @Test
    void openMineListRefreshesInPlace() {
        createQuarry();
        run("as Alex /am list");
        createMines(1);
        // The wait of more than a second lets the open list pick up the new mine. m00 sorts before
        // quarry, so it takes slot 10, and the absence of any "opens" line shows the inventory was
        // updated rather than reopened.
        String refreshed = run("sleep 1.2", "view Alex");
        assertTrue(refreshed.contains("slot 10: STONE x1 \"m00\"") && refreshed.contains("slot 11: STONE x1 \"quarry\""), refreshed);
        assertFalse(refreshed.contains("opens"), refreshed);
    }

    @Test
    void editorTogglesSavesAndCyclesTheMultiplierAndBoost() throws IOException {
        createQuarry();
        // Slot 40 switches the mine off, and the short sleep gives the change time to reach the
        // mine file.
        String toggled = run("as Alex /am edit quarry", "click Alex 40", "view Alex", "sleep 0.2");
        assertTrue(toggled.contains("slot 40: GRAY_DYE x1 \"Activar/desactivar\" | Desactivado"), toggled);
        assertTrue(mineFile().contains("active: false"));
        // Slot 42 saves the mine and switches it back on.
        assertTrue(run("click Alex 42", "sleep 0.2").contains("Mine quarry saved and activated."));
        assertTrue(mineFile().contains("active: true"));
        // A left click on slot 38 sets the drop multiplier, and right clicks on the same slot
        // start and then extend a x2 boost.
        assertTrue(run("click Alex 38").contains("Multiplier of quarry: x2."));
        String boost = run("click Alex 38 right", "click Alex 38 right", "view Alex");
        assertTrue(boost.contains("Boost x2 active for 1 days") && boost.contains("Boost x2 active for 3 days"), boost);
        assertTrue(boost.contains("Multiplicador de drops: x2\" | Multiplicador actual: x2 | Duracion: 2d"), boost);
    }

    @Test
    void editorButtonsOpenTheirMenusAndTheWand() {
        createQuarry();
        // Editor slots 11, 13 and 15 open the blocks, time and advanced menus. Slot 45 leaves the
        // blocks menu, and slot 36 leaves the other two.
        assertTrue(run("as Alex /am edit quarry", "click Alex 11").contains("[Alex opens] Bloques quarry"));
        assertTrue(run("click Alex 45", "click Alex 13").contains("[Alex opens] Tiempo quarry"));
        assertTrue(run("click Alex 36", "click Alex 15").contains("[Alex opens] Avanzado quarry"));
        assertTrue(run("click Alex 36", "click Alex 45").contains("[Alex opens] Minas 1"));
        // After list slot 10 reopens the editor, slot 22 closes it and starts redefining the
        // region.
        String redefine = run("click Alex 10", "click Alex 22");
        assertTrue(redefine.contains("[Alex closes] Editor quarry") && redefine.contains("Redefining quarry"), redefine);
    }

    @Test
    void editorResetAndDeleteAskForConfirmation() {
        createQuarry();
        // One block inside the quarry is cleared first, so a refill becomes visible.
        run("setblock 1 61 1 AIR", "as Alex /am edit quarry");
        // Slot 20 asks to reset and slot 15 cancels, so after the wait the block is still air.
        assertTrue(run("click Alex 20", "click Alex 15", "sleep 0.6", "block 1 61 1").contains("[block] 1 61 1 AIR"));
        // Slot 11 confirms the reset, which puts the stone back.
        assertTrue(run("click Alex 20", "click Alex 11", "sleep 0.8", "block 1 61 1").contains("[block] 1 61 1 STONE"));
        // Slot 24 asks to delete and slot 15 cancels, so the mine must still be registered.
        run("as Alex /am edit quarry", "click Alex 24", "click Alex 15");
        assertTrue(server.call(() -> AxoMinesProvider.get().mine("quarry").isPresent()));
        // Confirming the deletion returns Alex to the list and removes the mine's file.
        assertTrue(run("click Alex 24", "click Alex 11", "sleep 0.2").contains("[Alex opens] Minas 1"));
        assertFalse(Files.exists(dataFile("mines/quarry.yml")));
    }

    @Test
    void statsMenuCountsActiveMinesAndBlocksMined() {
        createQuarry();
        // With quarry and m00 there are two mines, and the expected "1 / 2" counts quarry as the
        // only active one.
        createMines(1);
        run("setblock 1 61 1 STONE", "break Alex 1 61 1");
        String stats = run("as Alex /am", "click Alex 12", "view Alex");
        assertTrue(stats.contains("\"Minas activas\" | 1 / 2") && stats.contains("\"Bloques minados\" | 1"), stats);
    }

    @Test
    void configuredClickExtrasRunAndViewPermissionHidesButtons() throws IOException {
        // The whole main menu is replaced by a 27-slot layout. One button carries every click
        // extra, and another is guarded by a view permission.
        Files.writeString(dataFile("menus/main.yml"), """
                size: 27
                name: "Custom"
                buttons:
                  hello:
                    slot: 4
                    material: PAPER
                    name: "Hola"
                    messages: ["<green>Hola desde el menú"]
                    player-commands: ["/am language"]
                    console-commands: ["am list"]
                    sound: "entity.experience_orb.pickup"
                  secret:
                    slot: 6
                    material: DIAMOND
                    name: "Secreto"
                    view-permission: axomines.secret
                """);
        // Alex is op and so holds axomines.secret, while Bob gets axomines.edit but not
        // axomines.secret.
        run("/am reload", "join Alex", "op Alex", "join Bob", "perm Bob axomines.edit");
        String click = run("as Alex /am", "view Alex", "click Alex 4");
        assertTrue(click.contains("slot 6: DIAMOND x1 \"Secreto\""), click);
        assertTrue(click.contains("[Alex] Hola desde el menú") && click.contains("[Alex sound] minecraft:entity.experience_orb.pickup"), click);
        // The player command runs /am language without an argument, so Alex gets its usage line,
        // and the console command prints the mine list to the console.
        assertTrue(click.contains("[Alex] AxoMines » Usage: /am language") && click.contains("[console] AxoMines mines:"), click);
        assertFalse(run("as Bob /am", "view Bob").contains("Secreto"));
    }

    @Test
    void pagingStopsAtBothEndsAndRefreshClampsThePage() {
        run("join Alex", "op Alex");
        createMines(30);
        // With 30 mines, page 1 shows a next arrow at slot 50 and no previous arrow at slot 48, so
        // clicking 48 must not open a page 0.
        String first = run("as Alex /am list", "view Alex", "click Alex 48");
        assertTrue(first.contains("slot 50: ARROW x1 \"Página siguiente\"") && !first.contains("slot 48:"), first);
        assertFalse(first.contains("Minas 0"), first);
        String last = run("click Alex 50", "view Alex", "click Alex 50");
        // m29 sits in slot 11, so page 2 holds only m28 and m29 and page 1 lists 28 mines. A
        // second click on slot 50 opens no page 3.
        assertTrue(last.contains("[Alex opens] Minas 2") && last.contains("slot 11: STONE x1 \"m29\""), last);
        assertTrue(last.contains("slot 48: ARROW x1 \"Página anterior\"") && !last.contains("slot 50:"), last);
        assertFalse(last.contains("Minas 3"), last);
        run("/am delete m00", "/am delete m01", "/am delete m02");
        // Deleting three mines leaves 27, which fits on one page, so the refresh after the wait
        // moves Alex back to "Minas 1".
        assertTrue(run("sleep 1.2").contains("[Alex opens] Minas 1"));
    }

    /**
     * Adds count mines named m00, m01 and so on, each a single block at x = i * 10, y 0, z 0, so
     * no two regions overlap. The work runs inside server.call and returns null because call
     * expects a value.
     */
    private void createMines(int count) {
        server.call(() -> {
            for (int i = 0; i < count; i++) {
                AxoMinesProvider.get().createMine(String.format("m%02d", i), null, new CuboidRegion("world", i * 10, 0, 0, i * 10, 0, 0));
            }
            return null;
        });
    }
}
