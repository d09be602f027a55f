// Stand-in for the Paper server API (io.papermc.paper.command.brigadier.BasicCommand).
package io.papermc.paper.command.brigadier;

import java.util.Collection;
import java.util.List;

/**
 * A command taking its arguments as split words.
 */
public interface BasicCommand {
    void execute(CommandSourceStack commandSourceStack, String[] args);

    /** args end with an empty string when the typed line ends with a space. */
    default Collection<String> suggest(CommandSourceStack commandSourceStack, String[] args) {
        return List.of();
    }
}
