/*
 * Checks which sender may run what: console, operator, node holders and players without nodes. It
 * counts each refusal, so every refused command must print its own.
 */
package org.bralevan.axomines.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bralevan.axomines.ServerTest;
import org.junit.jupiter.api.Test;

/** Help and delete, and the permission, unknown-mine and player-only refusals. */
class CommandRulesTest extends ServerTest {

    @Test
    void consoleGetsTheHelpListAndUnknownSubcommandsAreRefused() {
        // /am alone and /am help both print the help header, hence a count of two.
        String out = run("/am", "/am help", "/am dig");
        assertEquals(2, count(out, "[console] AxoMines - comandos"), out);
        has(out, "/am migrate [RealMines|CataMines] [scan|start] [ruta]", "Comando desconocido. Usa /am help.");
    }

    @Test
    void playerWithoutArgumentsGetsMainMenuWithAdminOrEditElseThePublicList() {
        // Cleo holds only axomines.edit, enough for the main menu; Bob, with no nodes, falls back
        // to the public mine list.
        String out = run("join Alex", "op Alex", "join Bob", "join Cleo", "perm Cleo axomines.edit",
                "as Alex /am", "as Bob /am", "as Cleo /am");
        has(out, "[Alex opens] AxoMines", "[Bob opens] Minas 1", "[Cleo opens] AxoMines");
    }

    @Test
    void deleteCommandRemovesTheMineAndItsFile() {
        createQuarry();
        Path file = dataFile("mines/quarry.yml");
        assertTrue(Files.exists(file));
        has(run("/am delete quarry", "/am list"), "Mina quarry eliminada.", "AxoMines mines: \n");
        assertFalse(Files.exists(file));
    }

    @Test
    void editorDeleteAsksForConfirmationThenDeletes() {
        createQuarry();
        // Editor slot 24 opens the delete confirmation and slot 11 there confirms, after which
        // Alex lands in the mine list.
        String out = run("as Alex /am edit quarry", "click Alex 24", "click Alex 11", "/am list");
        has(out, "[Alex opens] ¿Eliminar quarry?", "[Alex opens] Minas 1", "AxoMines mines: \n");
        assertFalse(Files.exists(dataFile("mines/quarry.yml")));
    }

    @Test
    void playerWithoutNodesIsRefusedAndANodeGrantsOnlyItsCommand() {
        createQuarry();
        String out = run("join Bob", "as Bob /am create pit", "as Bob /am delete quarry", "as Bob /am edit quarry",
                "as Bob /am reset quarry", "as Bob /am redefine quarry", "as Bob /am wand", "as Bob /am reload",
                "as Bob /am border build quarry", "perm Bob axomines.wand", "as Bob /am wand quarry", "/am list");
        // The eight commands before the perm line are refused, plus wand quarry, which the wand
        // node alone does not grant; plain /am wand then works.
        assertEquals(9, count(out, "[Bob] AxoMines » You do not have permission to do that."), out);
        has(out, "AxoMines mines: quarry\n");
        has(run("as Bob /am wand"), "Select two corners with the wand");
    }

    @Test
    void unknownMineIsReported() {
        createQuarry();
        String out = run("/am delete nope", "/am edit nope", "/am reset nope", "as Alex /am redefine nope",
                "as Alex /am wand nope", "as Alex /am tp nope", "as Alex /am redefine info nope");
        // Console reaches the mine check for delete, edit and reset; Alex, answered in English,
        // reaches it for the other four.
        assertEquals(3, count(out, "[console] AxoMines » La mina nope no existe."), out);
        assertEquals(4, count(out, "[Alex] AxoMines » The mine nope does not exist."), out);
    }

    @Test
    void consoleIsRefusedPlayerOnlyCommands() {
        // No quarry exists here, yet each of the five gets the player-only refusal.
        String out = run("/am create pit", "/am wand", "/am cancel", "/am redefine info quarry", "/am tp quarry");
        assertEquals(5, count(out, "[console] AxoMines » Solo un jugador puede usar esto."), out);
    }
}
