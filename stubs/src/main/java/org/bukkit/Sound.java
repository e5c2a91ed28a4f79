// Stand-in for the Paper server API: the sounds the stand-in server knows.
package org.bukkit;

public enum Sound {
    BLOCK_NOTE_BLOCK_PLING("block.note_block.pling"),
    BLOCK_NOTE_BLOCK_BASS("block.note_block.bass"),
    ENTITY_PLAYER_LEVELUP("entity.player.levelup"),
    ENTITY_VILLAGER_NO("entity.villager.no");

    private final NamespacedKey key;

    Sound(String key) { this.key = new NamespacedKey("minecraft", key); }

    public NamespacedKey getKey() { return key; }
}
