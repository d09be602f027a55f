/*
 * Holds one player's selection in progress: two block corners, an optional mine name, flags for
 * chat-name input and redefine mode, and the pending redefine region. The expiry instant is fixed
 * at construction, while SelectionService changes all other state as corners and input arrive.
 */
package org.bralevan.axomines.selection;

import java.time.Instant;
import java.util.UUID;

import org.bralevan.axomines.mines.CuboidRegion;
import org.bukkit.Location;

public final class SelectionSession {

    private final UUID playerId;
    /**
     * Null or blank until a name is bound at start or accepted from chat.
     */
    private String mineName;
    private final Instant expiresAt;
    private Location positionOne;
    private Location positionTwo;
    /**
     * Turned on by the service when both corners are set and no name is bound; chat input is taken
     * only while it is true.
     */
    private boolean waitingForName;
    private boolean redefine;
    private CuboidRegion redefineRegion;

    public SelectionSession(UUID playerId, String mineName, Instant expiresAt) {
        this.playerId = playerId;
        this.mineName = mineName;
        this.expiresAt = expiresAt;
    }

    public UUID playerId() {
        return playerId;
    }

    public String mineName() {
        return mineName;
    }

    public void mineName(String mineName) {
        this.mineName = mineName;
    }

    public Instant expiresAt() {
        return expiresAt;
    }

    public Location positionOne() {
        return positionOne;
    }

    public void positionOne(Location positionOne) {
        this.positionOne = positionOne;
    }

    public Location positionTwo() {
        return positionTwo;
    }

    public void positionTwo(Location positionTwo) {
        this.positionTwo = positionTwo;
    }

    /**
     * True once both corners are set, even if they lie in different worlds.
     */
    public boolean complete() {
        return positionOne != null && positionTwo != null;
    }

    public boolean waitingForName() {
        return waitingForName;
    }

    public void waitingForName(boolean waitingForName) {
        this.waitingForName = waitingForName;
    }

    /**
     * True when the session re-picks the region of an existing mine instead of creating one.
     */
    public boolean redefine() {
        return redefine;
    }

    public void redefine(boolean redefine) {
        this.redefine = redefine;
    }

    /**
     * The checked region waiting for confirmation; null until both corners of a redefine are set.
     */
    public CuboidRegion redefineRegion() {
        return redefineRegion;
    }

    public void redefineRegion(CuboidRegion redefineRegion) {
        this.redefineRegion = redefineRegion;
    }

    /**
     * Strictly after the deadline, so a session read exactly at expiresAt still counts as live.
     */
    public boolean expired() {
        return Instant.now().isAfter(expiresAt);
    }
}
