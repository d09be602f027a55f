/*
 * A border material rule. It matches when the remaining percentage lies within
 * minPercent..maxPercent inclusive and, if a state is named, that state's flag is set.
 */
package org.bralevan.axomines.mines;

import java.util.Locale;

import org.bukkit.Material;

public record MineBorderRule(
    double minPercent,
    double maxPercent,
    String state,
    Material material
) {
    public boolean matches(double remainingPercent, boolean isResetting, boolean isMined, boolean isEmpty, boolean isFull) {
        // A null, blank or unrecognised state adds no condition, so only the percent range
        // decides.
        if (state != null && !state.isBlank()) {
            String normalizedState = state.toUpperCase(Locale.ROOT);
            if (normalizedState.equals("RESETTING") && !isResetting) return false;
            if (normalizedState.equals("EMPTY") && !isEmpty) return false;
            if (normalizedState.equals("FULL") && !isFull) return false;
            if (normalizedState.equals("MINING") && !isMined) return false;
        }
        return remainingPercent >= minPercent && remainingPercent <= maxPercent;
    }
}
