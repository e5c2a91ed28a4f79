// Stand-in for the Paper server API: the item types the stand-in server knows.
package org.bukkit;

public enum Material {
    AIR, APPLE, ARROW, BLAZE_ROD, BONE, BOOK, BREAD, CHEST, CLOCK, COMPASS, COOKIE, DIAMOND, EMERALD,
    ENDER_PEARL, FEATHER, GOLD_INGOT, GRAY_STAINED_GLASS_PANE, IRON_INGOT, LIME_STAINED_GLASS_PANE, REDSTONE;

    /** Every type listed here can be held as an item. */
    public boolean isItem() { return true; }

    public boolean isAir() { return this == AIR; }

    public boolean isLegacy() { return name().startsWith("LEGACY_"); }

    /** Finds a type by name, ignoring case, a minecraft: prefix and spaces for underscores; null when unknown. */
    public static Material matchMaterial(String name) {
        String normalized = name.trim().toUpperCase().replaceFirst("^MINECRAFT:", "").replaceAll("\\s+", "_");
        try {
            return valueOf(normalized);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
