/*
 * Exercises what happens when players break blocks in a mine and move to it. Console and player
 * commands set the drop multiplier, boosts and spawn, and the transcript's "[world drop]",
 * "[block]" and "[teleported]" lines show the outcome. quarry() creates the mine and returns it
 * through the public API. mineStone places and breaks one stone inside the mine, so drop tests can
 * compare the stack size under each setting. Some settings are changed directly on the Mine object
 * inside server.call.
 */
package org.bralevan.axomines.listeners;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.time.Instant;

import org.bralevan.axomines.ServerTest;
import org.bralevan.axomines.api.AxoMinesProvider;
import org.bralevan.axomines.mines.Mine;
import org.junit.jupiter.api.Test;

/**
 * Edit, mining, tp, spawn/setspawn and the drop multiplier and boost rules.
 */
class MiningJobsTest extends ServerTest {
    /**
     * Creates the quarry and fetches its Mine from the API on the server thread, and orElseThrow
     * fails the test if creation did not register it.
     */
    private Mine quarry() {
        createQuarry();
        return server.call(() -> AxoMinesProvider.get().mine("quarry").orElseThrow());
    }

    /** Alex breaks a stone placed inside the quarry; returns what was printed. */
    private String mineStone() {
        return run("setblock 0 60 0 STONE", "break Alex 0 60 0");
    }

    @Test
    void editSetsTheMultiplierAndATimedBoostFromTheConsole() throws IOException {
        quarry();
        // "boost 3 2" asks for a x3 boost lasting 2 days, and the sleep gives the mine file time
        // to be written.
        String out = run("/am edit quarry multiplier 2", "/am edit quarry boost 3 2", "sleep 0.5");
        String file = mineFile();

        assertTrue(out.contains("[console] Boost de x3.0 activado para la mina quarry por 2 días."), out);
        assertTrue(file.contains("drop-multiplier: 2.0"), file);
        assertTrue(file.contains("boost-multiplier: 3.0"), file);
        // The regex keeps only the digits after boost-expiration-epoch-millis, and that expiry
        // must lie 2 × 86,400,000 ms ahead of now, within one minute.
        long expiry = Long.parseLong(file.replaceAll("(?s).*boost-expiration-epoch-millis: (\\d+).*", "$1"));
        assertEquals(2 * 86_400_000L, expiry - System.currentTimeMillis(), 60_000);
    }

    @Test
    void breakingInTheMineCountsTheBlockAndMultipliesItsDrops() {
        quarry();
        run("/am edit quarry multiplier 2");
        // The stone drops as a stack of two, and the player's mined-block placeholder reads 1.
        String out = mineStone() + run("papi Alex %axomines_player_blocks_mined%");

        assertTrue(out.contains("[world drop] STONE x2 "), out);
        assertTrue(out.contains("[papi] 1"), out);
    }

    @Test
    void fractionalMultipliersRoundHalfUp() {
        quarry();
        run("/am edit quarry multiplier 2.5");
        // A multiplier of 2.5 on one stone rounds to 3, and 2.4 rounds to 2.
        assertTrue(mineStone().contains("[world drop] STONE x3 "));
        run("/am edit quarry multiplier 2.4");
        assertTrue(mineStone().contains("[world drop] STONE x2 "));
    }

    @Test
    void anActiveBoostReplacesTheBaseAndStopsApplyingOnceExpired() {
        Mine mine = quarry();
        run("/am edit quarry multiplier 2", "/am edit quarry boost 3");
        // The x3 boost replaces the x2 base; multiplying the two would have given 6.
        assertTrue(mineStone().contains("[world drop] STONE x3 "));

        server.call(() -> {
            // Moving the expiration one second into the past ends the boost without waiting for
            // it.
            mine.getDropSettings().boostExpiration(Instant.now().minusSeconds(1));
            return null;
        });
        assertTrue(mineStone().contains("[world drop] STONE x2 "));
    }

    @Test
    void aVanillaBlockRuleStaysAnExceptionToADefaultModeWithoutDrops() throws IOException {
        quarry();
        // The mine file is edited so nothing drops by default while stone keeps its vanilla drop,
        // which is why the dirt breaks with no drop.
        replace("mines/quarry.yml", "  default-mode: VANILLA\n", "  default-mode: NONE\n  blocks:\n    STONE: VANILLA\n");
        String out = run("/am reload", "setblock 1 60 1 DIRT", "break Alex 1 60 1") + mineStone();

        assertTrue(out.contains("[world drop] STONE x1 ") && !out.contains("DIRT x"), out);
    }

    @Test
    void aRequiredMinePermissionStopsPlayersWithoutItOrTheBypass() {
        Mine mine = quarry();
        server.call(() -> {
            mine.getPermissionSettings().minePermissionRequired(true);
            return null;
        });
        // Bob has neither axomines.quarry nor the bypass, so his break is refused and the stone
        // stays.
        String refused = run("join Bob", "setblock 1 60 1 STONE", "break Bob 1 60 1", "block 1 60 1");
        assertTrue(refused.contains("[Bob] AxoMines » You need axomines.quarry to mine in quarry."), refused);
        assertTrue(refused.contains("[block] 1 60 1 STONE"), refused);

        String bypassed = run("perm Bob axomines.bypass", "break Bob 1 60 1", "block 1 60 1");
        assertTrue(bypassed.contains("[block] 1 60 1 AIR"), bypassed);
    }

    @Test
    void tpGoesToTheCentreUntilASpawnIsSet() {
        quarry();
        String centre = run("as Alex /am tp quarry", "sleep 0.2");
        // With no spawn set, tp lands on the middle of the quarry, offset by half a block on each
        // axis.
        assertTrue(centre.contains("[Alex teleported] 2.5 62.5 2.5"), centre);

        // Alex stands at 10 70 10 for setspawn and then walks away, so landing back there shows
        // that tp now uses the spawn.
        String spawn = run("move Alex 10 70 10", "as Alex /am setspawn quarry", "move Alex 30 70 30",
                "as Alex /am tp quarry", "sleep 0.2");
        assertTrue(spawn.contains("[Alex teleported] 10 70 10"), spawn);
    }

    @Test
    void spawnNeedsASetSpawnAndThenGoesToIt() {
        quarry();
        // spawn refuses a mine that has none instead of using its centre.
        assertTrue(run("as Alex /am spawn quarry").contains("[Alex] AxoMines » The mine quarry has no spawn."));

        String out = run("move Alex 10 70 10", "as Alex /am setspawn quarry", "move Alex 30 70 30",
                "as Alex /am spawn quarry", "sleep 0.2", "where Alex");
        assertTrue(out.contains("[Alex] AxoMines » Spawn of quarry set at world 10, 70, 10."), out);
        assertTrue(out.contains("[where] Alex world 10 70 10"), out);
    }
}
