/*
 * Exercises wand selection: left and right clicks set the two corners, and what follows depends on
 * the pending job. That job is a name given by /am create, a chat name prompt, or a redefinition
 * awaiting confirm. Tests sleep before reading menus or files, since the mine shows up a moment
 * after the second corner. The quarry from createQuarry spans 0 60 0 to 4 64 4, 5*5*5 = 125
 * blocks, the size the redefine tests compare with.
 */
package org.bralevan.axomines.commands;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;

import org.bralevan.axomines.AxoMinesPlugin;
import org.bralevan.axomines.ServerTest;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.junit.jupiter.api.Test;

/** Create, wand, cancel, redefine, selection feedback, and the mine name rules. */
class SelectionJobsTest extends ServerTest {

    @Test
    void createGivesWandAndTwoCornersMakeAnInactiveMineInTheEditor() throws IOException {
        // The name came with create, so the second corner makes the mine at once, inactive: gray
        // dye in editor slot 40 and active: false on file.
        String out = run("join Alex", "op Alex", "as Alex /am create pit", "inv Alex",
                "interact Alex left 10 60 10", "interact Alex right 12 61 12", "sleep 0.2", "view Alex");
        has(out, "slot 0: NETHERITE_AXE x1 \"AxoMines Selection Tool\"", "Mine pit created (inactive)",
                "[Alex opens] Editor pit", "slot 40: GRAY_DYE x1 \"Activar/desactivar\" | Desactivado");
        String saved = readData("mines/pit.yml");
        has(saved, "active: false", "x: 12\n    y: 61\n    z: 12");
    }

    @Test
    void regionOverTheConfiguredLimitIsRefusedUntilACornerMakesItSmaller() throws IOException {
        // 30 60 30..32 61 32 is 3*2*3 = 18 blocks, over 8; moving corner 2 to 31 60 31 gives 2*1*2
        // = 4, and the mine is created without a new command.
        replace("config.yml", "max-region-volume: 5000000", "max-region-volume: 8");
        String out = run("/am reload", "join Alex", "op Alex", "as Alex /am create big",
                "interact Alex left 30 60 30", "interact Alex right 32 61 32");
        has(out, "Region too large. Limit: 8");
        assertFalse(out.contains("created"), out);
        has(run("interact Alex right 31 60 31", "/am list"), "Mine big created", "AxoMines mines: big");
    }

    @Test
    void wandSelectionAsksForTheNameInChatAndCreatesTheMine() {
        // The chat answer is taken by the prompt, so no [chat] broadcast line appears.
        String out = run("join Alex", "op Alex", "as Alex /am wand", "interact Alex left 20 60 20",
                "interact Alex right 21 61 21", "chat Alex hole", "sleep 0.2", "/am list");
        has(out, "Type the mine's name in chat", "Mine hole created (inactive)", "[Alex opens] Editor hole",
                "AxoMines mines: hole");
        assertFalse(out.contains("[chat]"), out);
    }

    @Test
    void aCornerMovedIntoAnotherWorldWhileTheNameIsAskedTakesNoName() {
        run("join Alex", "op Alex", "as Alex /am wand", "interact Alex left 20 60 20", "interact Alex right 21 61 21");
        // Moves corner 2 into another world through the plugin's selection service while the name
        // prompt is open.
        server.call(() -> {
            AxoMinesPlugin plugin = (AxoMinesPlugin) Bukkit.getPluginManager().getPlugin("AxoMines");
            plugin.selectionService().setPosition(server.getPlayer("Alex"), new Location(new World("nether", line -> { }), 9, 60, 9), 2);
            return null;
        });
        // With corners in two worlds the answer is plain chat and no mine is made.
        has(run("chat Alex hole", "sleep 0.2", "/am list"), "[chat] Alex: hole", "AxoMines mines: \n");
    }

    @Test
    void chatNameIsValidatedAndCancelAbortsTheCreation() {
        createQuarry();
        // Each refused name keeps the prompt open for another try; cancel closes it, so the later
        // hole is plain chat.
        String out = run("as Alex /am wand", "interact Alex left 20 60 20", "interact Alex right 21 61 21",
                "chat Alex ab", "chat Alex quarry", "chat Alex cancel", "sleep 0.2", "chat Alex hole", "/am list");
        has(out, "The name is too short (at least 3", "A mine named quarry already exists", "Mine creation cancelled",
                "[chat] Alex: hole", "AxoMines mines: quarry\n");
    }

    @Test
    void cancelDropsTheNamedSelection() {
        // Cancel before any corner drops the name from create, so the corners lead to the chat
        // prompt instead.
        String out = run("join Alex", "op Alex", "as Alex /am create pit", "as Alex /am cancel",
                "interact Alex left 10 60 10", "interact Alex right 12 61 12", "sleep 0.2", "/am list");
        has(out, "Selection cancelled.", "Type the mine's name in chat", "AxoMines mines: \n");
    }

    @Test
    void createRefusesBadOrTakenNames() {
        createQuarry();
        // 33 letters exceed the 32 limit; a$b has a valid length but a character outside letters,
        // digits, _ and -.
        String out = run("as Alex /am create ab", "as Alex /am create " + "a".repeat(33), "as Alex /am create a$b",
                "as Alex /am create quarry");
        has(out, "The name is too short (at least 3 characters)", "The name is too long (at most 32 characters)",
                "Invalid name: use letters, digits, _ or - (3 to 32 characters)", "A mine named quarry already exists");
        assertFalse(out.contains("Creating"), out);
    }

    @Test
    void redefineShowsOldAndNewBoundsAndConfirmAppliesThem() {
        createQuarry();
        // New corners 0 60 0..6 62 6 give 7*3*7 = 147 blocks. The counted layer -1..5 by -1..5 at
        // y 59 is 7*7 = 49 blocks, so AIR 49 means no ring block is left.
        String out = run("/am reset quarry", "sleep 1", "as Alex /am redefine quarry", "interact Alex left 0 60 0",
                "interact Alex right 6 62 6", "sleep 0.2", "view Alex", "as Alex /am redefine confirm", "sleep 0.2",
                "as Alex /am redefine info quarry", "count -1 59 -1 5 59 5");
        // The reset drew the old region's border ring at y 59; confirming takes it down.
        has(out, "[count] AIR 49", "[Alex opens] ¿Redefinir quarry?", "Posicion anterior 2: 4, 64, 4 | Posicion nueva 1: 0, 60, 0 | "
                + "Posicion nueva 2: 6, 62, 6 | Tamano anterior: 125 | Tamano nuevo: 147",
                "New region applied to quarry", "Size: 147", "Pos2: 6, 62, 6");
    }

    @Test
    void redefineCancelByCommandOrMenuKeepsTheOldRegion() {
        createQuarry();
        // The confirm after a command cancel finds nothing pending; the second try is cancelled
        // with menu slot 15, and the mine keeps 125 blocks and corner 4 64 4.
        String out = run("as Alex /am redefine quarry", "interact Alex left 0 60 0", "interact Alex right 2 61 2",
                "sleep 0.2", "as Alex /am redefine cancel", "as Alex /am redefine confirm", "sleep 0.2",
                "as Alex /am redefine quarry", "interact Alex left 0 60 0", "interact Alex right 2 61 2",
                "sleep 0.2", "click Alex 15", "as Alex /am redefine info quarry");
        has(out, "Redefinition of quarry cancelled", "There is no pending redefinition", "[Alex closes] ¿Redefinir quarry?",
                "Size: 125", "Pos2: 4, 64, 4");
        assertFalse(out.contains("New region applied"), out);
    }

    @Test
    void wandOnAMineRedefinesItThroughTheMenuConfirmButton() {
        createQuarry();
        // wand with a mine name starts its redefinition; 0 60 0..2 61 2 is 3*2*3 = 18 blocks,
        // applied by menu slot 11.
        String out = run("as Alex /am wand quarry", "interact Alex left 0 60 0", "interact Alex right 2 61 2",
                "sleep 0.2", "click Alex 11", "sleep 0.2", "as Alex /am redefine info quarry");
        has(out, "Redefining quarry", "New region applied to quarry", "Size: 18", "Pos2: 2, 61, 2");
    }

    @Test
    void eachCornerIsReportedInChatActionBarAndSound() {
        // Each corner is announced in chat, on the action bar and with a click sound; the second
        // corner also reports the area as selected.
        String out = run("join Alex", "op Alex", "as Alex /am wand", "interact Alex left 3 60 3");
        has(out, "[Alex] AxoMines » Position 1: 3, 60, 3", "[Alex actionbar] AxoMines | 3, 60, 3",
                "[Alex sound] minecraft:ui.button.click");
        has(run("interact Alex right 5 61 5"), "Position 2: 5, 61, 5", "[Alex actionbar] AxoMines | 5, 61, 5",
                "Area selected.");
    }
}
