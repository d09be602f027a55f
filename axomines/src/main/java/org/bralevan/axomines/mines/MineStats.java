/*
 * Counts mining activity for one mine with atomic counters: blocks mined since the last reset,
 * blocks mined in total, the number of resets, and blocks per player, plus the time of the last
 * reset. incrementMined feeds all of these as blocks are broken. resetCurrent zeroes only the
 * since-reset count. Setters raise negative values to zero.
 */
package org.bralevan.axomines.mines;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class MineStats {
    private final AtomicLong currentBlocksMined = new AtomicLong();
    private final AtomicLong totalBlocksMined = new AtomicLong();
    private final AtomicLong resets = new AtomicLong();
    private final Map<UUID, AtomicLong> playerBlocks = new ConcurrentHashMap<>();
    private volatile long lastResetMillis;

    public void incrementMined(UUID playerId) {
        currentBlocksMined.incrementAndGet();
        totalBlocksMined.incrementAndGet();
        if (playerId != null) {
            // computeIfAbsent creates one shared counter per player on that player's first block.
            // A null player id still counts toward the current and total figures.
            playerBlocks.computeIfAbsent(playerId, ignored -> new AtomicLong()).incrementAndGet();
        }
    }

    /**
     * Total, per-player and reset counts carry on across resets; only the current count goes back
     * to zero.
     */
    public void resetCurrent() {
        currentBlocksMined.set(0);
        resets.incrementAndGet();
        lastResetMillis = System.currentTimeMillis();
    }

    public long getCurrentBlocksMined() {
        return currentBlocksMined.get();
    }

    public void setCurrentBlocksMined(long value) {
        currentBlocksMined.set(Math.max(0, value));
    }

    public long getTotalBlocksMined() {
        return totalBlocksMined.get();
    }

    public void setTotalBlocksMined(long value) {
        totalBlocksMined.set(Math.max(0, value));
    }

    public long getResets() {
        return resets.get();
    }

    public void setResets(long value) {
        resets.set(Math.max(0, value));
    }

    public long getLastResetMillis() {
        return lastResetMillis;
    }

    public void setLastResetMillis(long lastResetMillis) {
        this.lastResetMillis = Math.max(0, lastResetMillis);
    }

    public long playerBlocks(UUID playerId) {
        AtomicLong value = playerBlocks.get(playerId);
        return value == null ? 0 : value.get();
    }

    /**
     * Returns the live map itself, so callers read and can change the real counters.
     */
    public Map<UUID, AtomicLong> playerBlocks() {
        return playerBlocks;
    }
}
