package me.teldaro.chatgames.game

import java.util.concurrent.ThreadLocalRandom

/** Parses and rolls the weighted reward table of one game. */
object Rewards {

    data class Group(val chance: Double, val commands: List<String>)

    /**
     * Parses the raw YAML list. Supports the legacy simple form (a plain list of commands that
     * always run) as well as weighted groups:
     *
     * ```
     * rewards:
     *   - give %winner% diamond 3            # legacy form, always runs
     *   - chance: 0.6                        # 60% - common
     *     commands:
     *       - give %winner% emerald 5
     *   - chance: 0.05                       # 5% - rare
     *     commands:
     *       - give %winner% netherite_ingot 1
     * ```
     */
    fun parse(raw: List<*>?): List<Group> {
        /**
         * A null or empty list yields no groups, so rolling an empty table pays nothing.
         */
        if (raw.isNullOrEmpty()) return emptyList()
        val groups = mutableListOf<Group>()
        /**
         * Plain string entries are merged into one always-run group placed first, wherever they
         * sit in the list.
         */
        val legacy = raw.filterIsInstance<String>().filter { it.isNotBlank() }
        if (legacy.isNotEmpty()) groups.add(Group(1.0, legacy))

        for (entry in raw) {
            if (entry !is Map<*, *>) continue
            // Keys are stringified so the lookups by "commands" and "chance" work on any key type.
            val map = entry.entries.associate { it.key?.toString() to it.value }
            // "commands" takes precedence over "command"; either may hold a list or a single line
            val commands = when (val value = map["commands"] ?: map["command"]) {
                is List<*> ->
                    value.mapNotNull { it?.toString() }.filter { it.isNotBlank() }

                is String -> listOf(value).filter { it.isNotBlank() }
                else -> emptyList()
            }
            if (commands.isEmpty()) continue
            // A chance that is missing or unparseable falls back to 1.0, so the group always runs
            // instead of never.
            val chance = when (val c = map["chance"]) {
                is Number -> c.toDouble()
                is String -> c.toDoubleOrNull() ?: 1.0
                else -> 1.0
            }
            // Out-of-range chances are clamped: 1.5 becomes 1.0 and -0.2 becomes 0.0, which never
            // pays.
            groups.add(Group(chance.coerceIn(0.0, 1.0), commands))
        }
        return groups
    }

    /**
     * Rolls the table: every group passes independently against its chance, so several groups can
     * pay out at once. Returns the executable command lines (placeholders still unresolved).
     */
    fun roll(groups: List<Group>): List<String> {
        if (groups.isEmpty()) return emptyList()
        val rnd = ThreadLocalRandom.current()
        // A chance of 1.0 skips the random draw. Otherwise nextDouble is in [0, 1), so 0.6 passes
        // about 60% of rolls.
        return groups
            .filter { it.chance >= 1.0 || (it.chance > 0.0 && rnd.nextDouble() < it.chance) }
            .flatMap { it.commands }
    }
}
