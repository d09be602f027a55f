// Stand-in for the Paper server API (org.bukkit.inventory.ItemStack): only what AxoMines calls.
package org.bukkit.inventory;

import java.io.Serial;
import java.io.Serializable;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * A stack of one material with optional meta. Meta goes in and out as copies; a meta with nothing
 * set is not kept. Serializable for the Bukkit object streams.
 */
public class ItemStack implements Cloneable, Serializable {
    @Serial
    private static final long serialVersionUID = 1L;

    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public void setType(Material type) {
        this.type = Objects.requireNonNull(type, "type");
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    /**
     * A copy of the meta, a fresh meta when none is set, or null for air (which has no meta).
     */
    public ItemMeta getItemMeta() {
        return meta != null ? meta.clone() : blankMeta(type);
    }

    /**
     * Stores a copy; null removes the meta. Air takes no meta (false).
     */
    public boolean setItemMeta(ItemMeta meta) {
        if (meta == null) {
            this.meta = null;
            return true;
        }
        if (type.isAir()) {
            return false;
        }
        this.meta = meta.equals(blankMeta(type)) ? null : meta.clone();
        return true;
    }

    private static ItemMeta blankMeta(Material type) {
        if (type.isAir()) {
            return null;
        }
        return type == Material.PLAYER_HEAD || type == Material.PLAYER_WALL_HEAD ? new SkullMeta() : new ItemMeta();
    }

    /**
     * Adds the enchantment at any level, whatever the item.
     */
    public void addUnsafeEnchantment(Enchantment enchantment, int level) {
        ItemMeta changed = getItemMeta();
        changed.addEnchant(enchantment, level);
        setItemMeta(changed);
    }

    /**
     * Same material and meta; the amount is not compared.
     */
    public boolean isSimilar(ItemStack other) {
        return other != null && (other == this || type == other.type && Objects.equals(meta, other.meta));
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException exception) {
            throw new AssertionError(exception);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemStack that && amount == that.amount && isSimilar(that);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, meta);
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (meta == null ? "" : ", with meta") + "}";
    }
}
