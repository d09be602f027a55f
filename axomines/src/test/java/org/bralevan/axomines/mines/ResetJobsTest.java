/*
 * Checks the mine reset from outside the plugin. quarry() creates the mine and registers an Events
 * listener under the AxoMines plugin, so each test can compare the order of pre, reset, post and
 * complete events against the transcript. Resets are started by command, by moving the next reset
 * time close, or by breaking blocks past a percentage threshold. A "count" over the 125-block
 * quarry box then shows what was placed.
 */
package org.bralevan.axomines.mines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bralevan.axomines.ServerTest;
import org.bralevan.axomines.api.AxoMinesProvider;
import org.bralevan.axomines.api.event.MineCompleteEvent;
import org.bralevan.axomines.api.event.MinePostResetEvent;
import org.bralevan.axomines.api.event.MinePreResetEvent;
import org.bralevan.axomines.api.event.MineResetEvent;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;

/**
 * The reset, the timed reset, the border and the percentage reset that mining triggers.
 */
class ResetJobsTest extends ServerTest {
    /** Records the reset events in the order they fire. */
    static final class Events implements Listener {
        /**
         * A CopyOnWriteArrayList lets the test thread read the list while the handlers add to it.
         */
        final List<String> fired = new CopyOnWriteArrayList<>();

        @EventHandler void pre(MinePreResetEvent event) { fired.add("pre " + event.cause()); }
        @EventHandler void reset(MineResetEvent event) { fired.add("reset " + event.cause()); }
        @EventHandler void post(MinePostResetEvent event) { fired.add("post " + event.cause()); }
        @EventHandler void complete(MineCompleteEvent event) { fired.add("complete"); }
    }

    private Events events;

    /** Creates the quarry and listens to its reset events. */
    private Mine quarry() {
        createQuarry();
        events = new Events();
        return server.call(() -> {
            // Registration happens inside server.call, with the AxoMines plugin as the listener's
            // owner.
            Bukkit.getPluginManager().registerEvents(events, Bukkit.getPluginManager().getPlugin("AxoMines"));
            return AxoMinesProvider.get().mine("quarry").orElseThrow();
        });
    }

    @Test
    void resetRefillsFromThePaletteMovesPlayersToTheSpawnAndAnnounces() {
        Mine mine = quarry();
        server.call(() -> {
            // With gold ore as the only palette entry, every refilled block must be gold ore.
            mine.getPalette().upsert(Material.GOLD_ORE, 100);
            mine.getPalette().remove(Material.STONE);
            return null;
        });
        // Alex stands inside the quarry at 2 62 2 when the reset starts, with a spawn set at 10 70
        // 10.
        String out = run("move Alex 10 70 10", "as Alex /am setspawn quarry", "tp Alex 2 62 2",
                "/am reset quarry", "sleep 1", "count 0 60 0 4 64 4", "where Alex");

        // The box from 0 60 0 to 4 64 4 holds 5 × 5 × 5 = 125 blocks, and all of them must be gold
        // ore.
        assertTrue(out.contains("[count] GOLD_ORE 125"), out);
        assertTrue(out.contains("[where] Alex world 10 70 10"), out);
        assertTrue(out.contains("[Alex] AxoMines » The mine quarry is resetting..."), out);
        assertTrue(out.contains("[Alex] AxoMines » Leaving quarry for the reset."), out);
        assertTrue(out.contains("[Alex] AxoMines » The mine quarry has been reset."), out);
        // A manual reset fires no complete event.
        assertEquals(List.of("pre MANUAL", "reset MANUAL", "post MANUAL"), events.fired);
    }

    @Test
    void timerCountsDownAndResetsWhenTheNextResetTimeComes() {
        Mine mine = quarry();
        server.call(() -> {
            // The next reset is two seconds away and the test waits 3.5, which is long enough for
            // a countdown message and the reset itself.
            mine.setNextReset(Instant.now().plusMillis(2000));
            return null;
        });
        String out = run("sleep 3.5", "count 0 60 0 4 64 4");

        assertTrue(out.contains("[Alex] AxoMines » The mine quarry resets in 1 seconds."), out);
        assertTrue(out.contains("[count] STONE 125"), out);
        assertEquals(List.of("pre AUTOMATIC", "reset AUTOMATIC", "post AUTOMATIC"), events.fired);
        // After an automatic reset the next one is scheduled again, at least 590 seconds ahead.
        assertTrue(mine.getNextReset().isAfter(Instant.now().plusSeconds(590)));
    }

    @Test
    void breakingExactlyTheThresholdShareTriggersThePercentageReset() {
        Mine mine = quarry();
        // 2.4 % of the 125 blocks is exactly 3 blocks.
        server.call(() -> {
            mine.setPercentageResetThreshold(2.4);
            return null;
        });
        run("setblock 0 60 0 STONE", "setblock 1 60 0 STONE", "setblock 2 60 0 STONE",
                "break Alex 0 60 0", "break Alex 1 60 0");
        // Two of 125 blocks is 1.6 %, below the threshold, so no event fires yet.
        assertEquals(List.of(), events.fired);

        String out = run("break Alex 2 60 0", "sleep 1", "count 0 60 0 4 64 4");
        // The third break reaches 2.4 %. Complete fires first, then the reset with cause
        // PERCENTAGE, which refills all 125 stones.
        assertEquals(List.of("complete", "pre PERCENTAGE", "reset PERCENTAGE", "post PERCENTAGE"), events.fired);
        assertTrue(out.contains("[count] STONE 125"), out);
    }

    @Test
    void borderBuildAndRemoveChangeTheRingBelowTheMine() {
        quarry();
        // OUTER FLOOR: the 7x7 ring one block outside the region, one level under it.
        String built = run("/am border build quarry", "sleep 0.2", "count -1 59 -1 5 59 5", "count -1 60 -1 5 64 5");
        // The 7 × 7 floor at y 59 has 49 blocks: the ring takes 24, and the 5 × 5 inside, 25
        // blocks, stays air.
        assertTrue(built.contains("[count] LIME_CONCRETE 24"), built);
        assertTrue(built.contains("[count] AIR 25"), built);
        // The 7 × 7 × 5 box from y 60 to 64 stays all air (245 blocks), so building the border
        // touches only the floor level.
        assertTrue(built.contains("[count] AIR 245"), built);

        String removed = run("/am border remove quarry", "sleep 0.2", "count -1 59 -1 5 59 5");
        // Removing the border turns all 49 floor blocks back to air.
        assertTrue(removed.contains("[count] AIR 49"), removed);
    }
}
