package me.teldaro.chatgames.utils

import java.util.concurrent.ThreadLocalRandom

import org.bukkit.configuration.ConfigurationSection

/**
 * Picks one element from a weighted collection. Negative weights count as 0;
 * if every weight is 0 the selection is uniform.
 */
inline fun <T> List<T>.weightedRandom(weight: (T) -> Double): T? {
    if (isEmpty()) return null
    // The weight function is called twice per item, so it must return the same value each time.
    val total = sumOf { weight(it).coerceAtLeast(0.0) }
    if (total <= 0.0) return this.random()

    // Example: weights [1, 3] give total 4; a roll of 2.5 drops to 1.5 after the first item and to
    // -1.5 after the second, which is picked.
    var roll = ThreadLocalRandom.current().nextDouble(total)
    for (item in this) {
        roll -= weight(item).coerceAtLeast(0.0)
        if (roll <= 0.0) return item
    }
    // Reached only if floating-point rounding leaves roll just above zero.
    return last()
}

/** Uniform ThreadLocalRandom int in [min, max] (inclusive). */
fun randomInt(min: Int, max: Int): Int =
    if (max <= min) min else ThreadLocalRandom.current().nextInt(min, max + 1)

/** Normalises a player answer based on the given toggles. */
fun String.normalizeAnswer(ignoreCase: Boolean, ignoreSpaces: Boolean): String {
    var s = this.trim()
    // Only the plain space character is removed; tabs and other whitespace inside the answer stay.
    if (ignoreSpaces) s = s.replace(" ", "")
    if (ignoreCase) s = s.lowercase()
    return s
}

/** Returns a list that is either the config list at [path] or [default]. */
fun ConfigurationSection.getStringListOrDefault(path: String, default: List<String>): List<String> =
    if (isList(path)) getStringList(path) else default
