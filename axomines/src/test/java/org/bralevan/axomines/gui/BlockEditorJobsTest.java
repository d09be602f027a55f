/*
 * Walks the editor's block palette, time, advanced and rewards menus by raw slot clicks. Each test
 * checks both what view renders and what the saved mine file holds. Every test starts from the
 * quarry built in the BeforeEach, whose palette is STONE alone at 100%. Changes reach the file a
 * moment later, so tests sleep before reading it.
 */
package org.bralevan.axomines.gui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.bralevan.axomines.ServerTest;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The block palette with its per-block rewards, the time menu, the
 * advanced settings and the mine rewards menu, plus the chance bounds and the 60-second floor.
 * Raw slot 82 is the player's hotbar slot 1 below a 54-slot menu.
 */
class BlockEditorJobsTest extends ServerTest {

    @BeforeEach
    void quarry() {
        createQuarry();
    }

    @Test
    void blocksAreAddedFromTheInventoryOrTheCursorAndSpreadEvenly() throws IOException {
        // With auto recalculation DIRT and STONE share 100% at 50% each; GOLD_BLOCK from the
        // cursor makes a third block, at 33.3% each, as the file shows.
        run("give Alex DIRT 3", "give Alex DIAMOND", "as Alex /am edit quarry", "click Alex 11");
        String added = run("click Alex 82", "view Alex");
        assertTrue(added.contains("Block DIRT added.") && added.contains("slot 11: DIRT x1 \"DIRT\" | Probabilidad: 50%"), added);
        assertTrue(run("cursor Alex GOLD_BLOCK", "click Alex 30").contains("Block GOLD_BLOCK added."));
        // Clicking DIAMOND in raw slot 83 adds nothing and prints neither its name nor the total
        // warning, while DIRT again is refused as already present.
        String refused = run("cursor Alex AIR", "click Alex 83", "click Alex 82");
        assertFalse(refused.contains("DIAMOND") || refused.contains("more than 100%"), refused);
        assertTrue(refused.contains("The block DIRT is already in the mine."), refused);
        run("sleep 0.2");
        assertTrue(mineFile().contains("- DIRT:33.3"), mineFile());
    }

    @Test
    void blockDetailStepsTheChance() throws IOException {
        run("give Alex DIRT", "as Alex /am edit quarry", "click Alex 11", "click Alex 82", "click Alex 11", "click Alex 10");
        // In the chance menu slot 10 lowers by 5 and slot 11 by 1, so 50 - 5 - 1 = 44; slot 16
        // then raises by 5 to 49.
        assertTrue(run("click Alex 10", "click Alex 11", "view Alex").contains("Porcentaje: 44%"));
        assertTrue(run("click Alex 16", "view Alex").contains("Porcentaje: 49%"));
        assertTrue(run("click Alex 15", "click Alex 22", "click Alex 22", "view Alex").contains("slot 11: DIRT x1 \"DIRT\" | Probabilidad: 50%"));
    }

    @Test
    void blocksAreRemovedFromTheDetailOrWithShiftRightClickButNotTheLast() {
        // Slot 13 in DIRT's detail removes it, moving GOLD_BLOCK up to list slot 11 for the
        // shift-right removal; STONE, then the only block, cannot be removed.
        run("give Alex DIRT", "give Alex GOLD_BLOCK", "as Alex /am edit quarry", "click Alex 11", "click Alex 82", "click Alex 83");
        assertTrue(run("click Alex 11", "click Alex 13").contains("Block DIRT removed."));
        assertTrue(run("click Alex 11 shift_right").contains("Block GOLD_BLOCK removed."));
        String last = run("click Alex 10 shift_right", "view Alex");
        assertTrue(last.contains("cannot remove STONE") && last.contains("slot 10: STONE"), last);
    }

    @Test
    void itemRewardsAreCapturedFromTheCursorOrTheInventoryAndRemoved() throws IOException {
        // In STONE's rewards, slot 49 with an empty cursor only hints. A cursor item or a click on
        // an inventory stack adds a reward, and shift-right on slot 10 removes DIAMOND, shifting
        // GOLD_INGOT up.
        run("give Alex GOLD_INGOT 4", "as Alex /am edit quarry", "click Alex 11", "click Alex 10", "click Alex 16");
        assertTrue(run("click Alex 49").contains("Hold an item on your cursor to add it to STONE."));
        assertTrue(run("cursor Alex DIAMOND 2", "click Alex 49").contains("Item added as a reward for STONE."));
        String listed = run("cursor Alex AIR", "click Alex 82", "view Alex");
        assertTrue(listed.contains("slot 10: DIAMOND x2") && listed.contains("slot 11: GOLD_INGOT x4"), listed);
        assertTrue(run("click Alex 10 shift_right", "view Alex").contains("slot 10: GOLD_INGOT x4"));
        run("sleep 0.2");
        // Rewards added from a block's menu are saved with block-filter set to that block.
        assertTrue(mineFile().contains("block-filter: STONE") && !mineFile().contains("DIAMOND"));
    }

    @Test
    void commandRewardsComeFromAChatPromptThatCanBeCancelled() throws IOException {
        // Slot 53 of STONE's rewards opens its command list, where slot 49 starts a chat prompt;
        // cancel reopens the list.
        run("as Alex /am edit quarry", "click Alex 11", "click Alex 10", "click Alex 16", "click Alex 53");
        assertTrue(run("click Alex 49").contains("Type the reward command for STONE in quarry in chat"));
        String cancelled = run("chat Alex cancel", "sleep 0.1");
        assertTrue(cancelled.contains("Reward command cancelled.") && cancelled.contains("[Alex opens] Comandos STONE"), cancelled);
        String added = run("click Alex 49", "chat Alex say hi", "sleep 0.1", "view Alex");
        assertTrue(added.contains("Command added as a reward for STONE.") && added.contains("Jugador: say hi"), added);
        assertFalse(added.contains("[chat]"), added);
        run("sleep 0.2");
        // A command typed in chat is stored with the [player] prefix and shown as Jugador in the
        // menu.
        assertTrue(mineFile().contains("'[player] say hi'"));
    }

    @Test
    void addingABlockWarnsAboutTheTotalWhenAutoRecalculateIsOff() throws IOException {
        // With recalculation off the new block gets 1% and STONE keeps 100%, so the total of 101%
        // draws the warning.
        replace("config.yml", "auto-recalculate-chances: true", "auto-recalculate-chances: false");
        String added = run("/am reload", "give Alex DIRT", "as Alex /am edit quarry", "click Alex 11", "click Alex 82", "view Alex");
        assertTrue(added.contains("The block chances add up to more than 100%."), added);
        assertTrue(added.contains("STONE\" | Probabilidad: 100%") && added.contains("DIRT\" | Probabilidad: 1%"), added);
    }

    @Test
    void timeMenuStepsAndPresetsTheInterval() throws IOException {
        run("as Alex /am edit quarry", "click Alex 13");
        assertTrue(run("click Alex 10", "click Alex 15", "view Alex").contains("Actual: 6 min"));
        assertTrue(run("click Alex 16", "click Alex 11", "view Alex").contains("Actual: 10 min"));
        // Slot 32 is a 30-minute preset, saved as 1800 seconds, and slot 30 a 10-minute one.
        assertTrue(run("click Alex 32", "view Alex", "sleep 0.2").contains("Actual: 30 min"));
        assertTrue(mineFile().contains("interval-seconds: 1800"));
        assertTrue(run("click Alex 30", "view Alex").contains("Actual: 10 min"));
    }

    @Test
    void resetIntervalNeverDropsBelowSixtySeconds() throws IOException {
        // Three step-downs stop at 1 min, and the file holds exactly 60, the floor.
        run("as Alex /am edit quarry", "click Alex 13", "click Alex 10");
        assertTrue(run("click Alex 10", "click Alex 11", "view Alex", "sleep 0.2").contains("Actual: 1 min"));
        assertTrue(mineFile().contains("interval-seconds: 60\n"), mineFile());
    }

    @Test
    void advancedTogglesShowAndSaveTheirState() throws IOException {
        run("as Alex /am edit quarry", "click Alex 15");
        // Each toggle is clicked once, so the expected states are the opposite of the defaults:
        // five features turned off, and bossbar and the rank requirement on, the latter naming
        // axomines.quarry.
        String toggled = run("click Alex 10", "click Alex 12", "click Alex 14", "click Alex 16", "click Alex 22",
                "click Alex 24", "click Alex 28", "view Alex", "sleep 0.2");
        for (String state : new String[] {"slot 10: GRAY_DYE x1 \"Sonidos\" | Desactivado", "slot 12: GRAY_DYE x1 \"Particulas\" | Desactivado",
                "slot 14: LIME_DYE x1 \"Bossbar\" | Activado", "slot 16: GRAY_DYE x1 \"Actionbar\" | Desactivado",
                "slot 22: GRAY_DYE x1 \"Mensajes\" | Desactivado", "slot 24: GRAY_DYE x1 \"Reset por porcentaje\" | Desactivado",
                "slot 28: LIME_DYE x1 \"Requerir rango\" | Estado: Activado | Permiso: axomines.quarry"}) {
            assertTrue(toggled.contains(state), state + "\n" + toggled);
        }
        String file = mineFile();
        for (String saved : new String[] {"sounds-enabled: false", "particles-enabled: false", "bossbar-enabled: true",
                "actionbar-enabled: false", "messages-enabled: false", "percentage-trigger-enabled: false",
                "required: true", "mine: axomines.quarry"}) {
            assertTrue(file.contains(saved), saved + "\n" + file);
        }
    }

    @Test
    void rewardsMenuOpensFromTheEditorsCaptureButtonOrAnOpenRewardsOne() throws IOException {
        run("as Alex /am edit quarry");
        // Editor slot 31 captures the cursor item as a mine-wide reward and opens the rewards
        // menu, where slot 53 captures the next one; such rewards start at chance 5.0 with no
        // block-filter.
        String captured = run("cursor Alex DIAMOND 3", "click Alex 31", "cursor Alex EMERALD", "click Alex 53", "view Alex");
        assertTrue(captured.contains("[Alex opens] Recompensas quarry"), captured);
        assertTrue(captured.contains("slot 10: DIAMOND x3") && captured.contains("slot 11: EMERALD x1"), captured);
        run("sleep 0.2");
        has(mineFile(), "type: ITEM\n    chance: 5.0");
        assertFalse(mineFile().contains("block-filter"), mineFile());

        // With the button's action switched to OPEN_REWARDS and reloaded, slot 31 opens the same
        // menu with an empty cursor.
        replace("menus/editor.yml", "action: CAPTURE_ITEM_REWARD", "action: OPEN_REWARDS");
        String opened = run("/am reload", "cursor Alex AIR", "as Alex /am edit quarry", "click Alex 31");
        assertTrue(opened.contains("[Alex opens] Recompensas quarry"), opened);
    }

    @Test
    void rewardChanceStaysWithinZeroAndHundredAndABlockAtZeroLeaves() {
        run("give Alex DIRT", "as Alex /am edit quarry", "click Alex 11", "click Alex 82", "click Alex 10", "click Alex 16",
                "cursor Alex DIAMOND", "click Alex 49", "cursor Alex AIR");
        // Two right clicks must reach 0% and twenty-one left clicks 100%, so extra clicks at
        // either end are clamped.
        assertTrue(run("click Alex 10 right", "click Alex 10 right", "view Alex").contains("Probabilidad: 0%"));
        for (int i = 0; i < 20; i++) {
            run("click Alex 10");
        }
        assertTrue(run("click Alex 10", "view Alex").contains("Probabilidad: 100%"));
        // Back in DIRT's chance menu, ten clicks of slot 10 take 50% down by 5 each to zero, and a
        // block at 0% leaves the palette.
        run("click Alex 45", "click Alex 22", "click Alex 11", "click Alex 10");
        for (int i = 0; i < 9; i++) {
            run("click Alex 10");
        }
        String gone = run("click Alex 10", "view Alex");
        assertTrue(gone.contains("[Alex opens] Bloques quarry") && !gone.contains("slot 11: DIRT"), gone);
    }
}
