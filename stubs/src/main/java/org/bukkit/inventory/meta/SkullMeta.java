// Stand-in for the Paper server API (org.bukkit.inventory.meta.SkullMeta): only what AxoMines calls.
package org.bukkit.inventory.meta;

import java.io.Serial;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.OfflinePlayer;

/**
 * Meta of a player head: the player whose skin it shows, kept as the player's id.
 */
public class SkullMeta extends ItemMeta {
    @Serial
    private static final long serialVersionUID = 1L;

    private UUID ownerId;

    public boolean setOwningPlayer(OfflinePlayer owner) {
        this.ownerId = owner == null ? null : owner.getUniqueId();
        return true;
    }

    @Override
    public SkullMeta clone() {
        return (SkullMeta) super.clone();
    }

    @Override
    public boolean equals(Object other) {
        return super.equals(other) && Objects.equals(ownerId, ((SkullMeta) other).ownerId);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hashCode(ownerId);
    }
}
