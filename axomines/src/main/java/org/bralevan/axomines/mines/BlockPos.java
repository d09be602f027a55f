/*
 * Immutable integer block coordinates with record value equality.
 */
package org.bralevan.axomines.mines;

public record BlockPos(int x, int y, int z) {
}
