/*
 * Checks that a mine survives a restart: after its multiplier is edited, it is reset and one block
 * is broken, the server restarts, and the saved YAML file, the mine list and four placeholders
 * must all still show those values.
 */
package org.bralevan.axomines.storage;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.bralevan.axomines.ServerTest;
import org.junit.jupiter.api.Test;

/**
 * Mines live in plugins/AxoMines/mines as YAML and come back after a restart.
 */
class StorageJobsTest extends ServerTest {

    @Test
    void minesAreSavedAsYamlAndComeBackAfterARestart() throws IOException {
        createQuarry();
        run("move Alex 10 61 2", "/am edit quarry multiplier 2", "/am reset quarry", "sleep 1", "break Alex 2 62 2");
        restart();

        assertTrue(printed().contains("[AxoMines] INFO AxoMines enabled with 1 mines loaded."));
        String file = mineFile();
        String out = run("/am list", "join Alex", "papi Alex %axomines_quarry_blocks_mined% %axomines_quarry_multiplier% "
                + "%axomines_quarry_active% %axomines_quarry_total_blocks%");

        assertTrue(file.contains("name: quarry\n"));
        assertTrue(file.contains("drop-multiplier: 2.0\n"));
        assertTrue(file.contains("current-blocks-mined: 1\n"));
        has(out, "[console] AxoMines mines: quarry\n");
        // The 1 mined block is the single break before the restart, so seeing 1 here shows the
        // count was read back from storage.
        assertTrue(out.endsWith("[papi] 1 x2 true 125\n"));
    }
}
