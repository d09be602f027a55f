/*
 * Abstract base holding the mine shared by every mine event. Each subclass supplies its handler
 * list.
 */
package org.bralevan.axomines.api.event;

import org.bralevan.axomines.mines.Mine;
import org.bukkit.event.Event;

public abstract class MineEvent extends Event {
    private final Mine mine;

    protected MineEvent(Mine mine) {
        this.mine = mine;
    }

    public Mine mine() { return mine; }
}
