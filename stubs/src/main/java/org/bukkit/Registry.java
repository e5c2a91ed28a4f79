// Stand-in for the Paper server API: a lookup of game objects by their key.
package org.bukkit;

import java.util.HashMap;
import java.util.Map;

public final class Registry<T> {
    public static final Registry<Sound> SOUNDS = new Registry<>();

    static {
        for (Sound sound : Sound.values()) SOUNDS.entries.put(sound.getKey(), sound);
    }

    private final Map<NamespacedKey, T> entries = new HashMap<>();

    public T get(NamespacedKey key) { return entries.get(key); }
}
