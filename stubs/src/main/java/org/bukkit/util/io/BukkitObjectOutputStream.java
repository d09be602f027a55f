// Stand-in for the Paper server API (org.bukkit.util.io.BukkitObjectOutputStream): only what AxoMines calls.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Java object stream for server objects; ItemStack and its meta are Serializable themselves.
 */
public class BukkitObjectOutputStream extends ObjectOutputStream {

    public BukkitObjectOutputStream(OutputStream out) throws IOException {
        super(out);
    }
}
