/*
 * Static holder for the API instance. It is set when the plugin enables and cleared when it
 * disables.
 */
package org.bralevan.axomines.api;

public final class AxoMinesProvider {
    /**
     * volatile, so a value set on one thread is seen by reads on other threads.
     */
    private static volatile AxoMinesApi api;

    private AxoMinesProvider() {}

    public static AxoMinesApi get() {
        // Check isAvailable first, because this throws while no instance is set.
        if (api == null) {
            throw new IllegalStateException("AxoMines API is not available yet.");
        }
        return api;
    }

    public static boolean isAvailable() { return api != null; }

    public static void set(AxoMinesApi api) {
        AxoMinesProvider.api = api;
    }
}
