// Stand-in for the Paper server API: a namespaced key such as minecraft:entity.player.levelup.
package org.bukkit;

public record NamespacedKey(String namespace, String key) {

    /** Parses "namespace:key" or a bare key in the minecraft namespace; null when it is not a valid key. */
    public static NamespacedKey fromString(String string) {
        int colon = string.indexOf(':');
        String namespace = colon < 0 ? "minecraft" : string.substring(0, colon);
        String key = string.substring(colon + 1);
        if (namespace.isEmpty() || key.isEmpty()
                || !namespace.matches("[a-z0-9._-]+") || !key.matches("[a-z0-9/._-]+")) return null;
        return new NamespacedKey(namespace, key);
    }
}
