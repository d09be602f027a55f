/*
 * Converts one Bukkit ItemStack to a Base64 string and back, using Bukkit's object streams for the
 * binary form, so an item can be stored as a plain text value. Stream failures are rethrown as
 * unchecked IllegalStateException, so callers need no checked-exception handling.
 */
package org.bralevan.axomines.storage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

public final class ItemStackSerializer {

    private ItemStackSerializer() {
    }

    public static String toBase64(ItemStack itemStack) {
        try (ByteArrayOutputStream output = new ByteArrayOutputStream();
             BukkitObjectOutputStream dataOutput = new BukkitObjectOutputStream(output)) {
            dataOutput.writeObject(itemStack);
            return Base64.getEncoder().encodeToString(output.toByteArray());
        } catch (IOException exception) {
            throw new IllegalStateException("Could not serialize item stack", exception);
        }
    }

    /**
     * Reverses toBase64. Input that is not standard Base64 makes the decoder throw
     * IllegalArgumentException, which the catch does not cover, so it reaches the caller
     * unchanged.
     */
    public static ItemStack fromBase64(String encoded) {
        try (ByteArrayInputStream input = new ByteArrayInputStream(Base64.getDecoder().decode(encoded));
             BukkitObjectInputStream dataInput = new BukkitObjectInputStream(input)) {
            return (ItemStack) dataInput.readObject();
        } catch (IOException | ClassNotFoundException exception) {
            throw new IllegalStateException("Could not deserialize item stack", exception);
        }
    }
}
