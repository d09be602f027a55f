// Stand-in for the Paper server API (org.bukkit.inventory.meta.ItemMeta): only what AxoMines calls.
package org.bukkit.inventory.meta;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * Name, lore and other extra data of an item. ItemStack hands out copies. In object streams the
 * name and lore travel as MiniMessage text.
 */
public class ItemMeta implements Cloneable, Serializable {
    @Serial
    private static final long serialVersionUID = 1L;

    private transient Component displayName;
    private transient List<Component> lore;
    private Integer customModelData;
    private Boolean enchantmentGlintOverride;
    private EnumSet<ItemFlag> itemFlags = EnumSet.noneOf(ItemFlag.class);
    private LinkedHashMap<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private PersistentDataContainer persistentData = new PersistentDataContainer();

    public Component displayName() {
        return displayName;
    }

    public void displayName(Component displayName) {
        this.displayName = displayName;
    }

    /**
     * A copy of the lore lines, or null when there are none.
     */
    public List<Component> lore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    /**
     * Null or an empty list removes the lore.
     */
    public void lore(List<? extends Component> lore) {
        this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore);
    }

    public void setCustomModelData(Integer customModelData) {
        this.customModelData = customModelData;
    }

    /**
     * True or false forces the enchantment glint on or off; null leaves it to the item.
     */
    public void setEnchantmentGlintOverride(Boolean override) {
        this.enchantmentGlintOverride = override;
    }

    public void addItemFlags(ItemFlag... flags) {
        itemFlags.addAll(List.of(flags));
    }

    /**
     * Adds or replaces an enchantment; no level limits are checked.
     */
    public void addEnchant(Enchantment enchantment, int level) {
        // Bukkit's addEnchant takes a third argument, ignoreLevelRestriction, and with false
        // refuses a level outside the enchantment's start and max level and returns false; it also
        // rejects a null enchantment with IllegalArgumentException. This stub has two arguments,
        // returns nothing and throws NullPointerException on null.
        enchants.put(Objects.requireNonNull(enchantment, "enchantment"), level);
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return persistentData;
    }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.itemFlags = EnumSet.copyOf(itemFlags);
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.persistentData = persistentData.copy();
            return copy;
        } catch (CloneNotSupportedException exception) {
            throw new AssertionError(exception);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass() && other instanceof ItemMeta that
                && Objects.equals(displayName, that.displayName) && Objects.equals(lore, that.lore)
                && Objects.equals(customModelData, that.customModelData)
                && Objects.equals(enchantmentGlintOverride, that.enchantmentGlintOverride)
                && itemFlags.equals(that.itemFlags) && enchants.equals(that.enchants)
                && persistentData.equals(that.persistentData);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, customModelData, enchantmentGlintOverride, itemFlags, enchants, persistentData);
    }

    @Serial
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        MiniMessage miniMessage = MiniMessage.miniMessage();
        out.writeObject(displayName == null ? null : miniMessage.serialize(displayName));
        out.writeObject(lore == null ? null : new ArrayList<>(lore.stream().map(miniMessage::serialize).toList()));
    }

    @Serial
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        MiniMessage miniMessage = MiniMessage.miniMessage();
        String name = (String) in.readObject();
        displayName = name == null ? null : miniMessage.deserialize(name);
        List<?> lines = (List<?>) in.readObject();
        lore = lines == null ? null : new ArrayList<>(lines.stream().map(line -> miniMessage.deserialize((String) line)).toList());
    }
}
