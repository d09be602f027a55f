// Stand-in for the Paper server API (org.bukkit.Sound): only what AxoMines calls.
package org.bukkit;

import java.util.Locale;

/**
 * Sounds by their Minecraft ids. Without an explicit id, the id is the lower-cased name with
 * underscores turned into dots; ids whose parts contain underscores are given explicitly.
 */
public enum Sound implements Keyed {
    BLOCK_AMETHYST_BLOCK_CHIME("block.amethyst_block.chime"),
    BLOCK_ANVIL_LAND,
    BLOCK_ANVIL_USE,
    BLOCK_BEACON_ACTIVATE,
    BLOCK_BEACON_POWER_SELECT("block.beacon.power_select"),
    BLOCK_CHEST_CLOSE,
    BLOCK_CHEST_OPEN,
    BLOCK_LEVER_CLICK,
    BLOCK_NOTE_BLOCK_BASS("block.note_block.bass"),
    BLOCK_NOTE_BLOCK_BELL("block.note_block.bell"),
    BLOCK_NOTE_BLOCK_CHIME("block.note_block.chime"),
    BLOCK_NOTE_BLOCK_HARP("block.note_block.harp"),
    BLOCK_NOTE_BLOCK_PLING("block.note_block.pling"),
    BLOCK_STONE_BREAK,
    BLOCK_WOODEN_BUTTON_CLICK_ON("block.wooden_button.click_on"),
    ENTITY_ARROW_HIT_PLAYER("entity.arrow.hit_player"),
    ENTITY_ENDERMAN_TELEPORT,
    ENTITY_EXPERIENCE_ORB_PICKUP("entity.experience_orb.pickup"),
    ENTITY_FIREWORK_ROCKET_LAUNCH("entity.firework_rocket.launch"),
    ENTITY_GENERIC_EXPLODE,
    ENTITY_ITEM_PICKUP,
    ENTITY_PLAYER_LEVELUP,
    ENTITY_VILLAGER_NO,
    ENTITY_VILLAGER_YES,
    ITEM_BOOK_PAGE_TURN,
    UI_BUTTON_CLICK,
    UI_TOAST_CHALLENGE_COMPLETE;

    private final NamespacedKey key;

    Sound() {
        this.key = NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT).replace('_', '.'));
    }

    Sound(String id) {
        this.key = NamespacedKey.minecraft(id);
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }
}
