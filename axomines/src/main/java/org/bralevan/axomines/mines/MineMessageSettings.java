/*
 * Per-mine message overrides keyed by string; the map is returned live for direct edits, and
 * getOrDefault returns the given text for unset keys.
 */
package org.bralevan.axomines.mines;

import java.util.HashMap;
import java.util.Map;

public final class MineMessageSettings {
    private final Map<String, String> customMessages = new HashMap<>();

    public Map<String, String> customMessages() {
        return customMessages;
    }

    public String getOrDefault(String key, String fallback) {
        return customMessages.getOrDefault(key, fallback);
    }
}
