/*
 * Lists the three drop modes; MineDropSettings.parseMode falls back to VANILLA.
 */
package org.bralevan.axomines.mines;

public enum MineBlockDropMode {
    VANILLA,
    BLOCK,
    NONE;
}
