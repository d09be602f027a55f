/*
 * Region shape kinds that MineRegion.type reports.
 */
package org.bralevan.axomines.mines;

public enum MineType {
    CUBOID,
    POLYGONAL,
    CUSTOM
}
