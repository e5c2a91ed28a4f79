/*
 * Holds one player's total wins plus per-game win counts and best times, each in a concurrent map
 * keyed by game.
 */
package me.teldaro.chatgames.data

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

data class PlayerStats(
    val uuid: UUID,
    var name: String,
    var totalWins: Int = 0,
    val winsPerGame: MutableMap<String, Int> = ConcurrentHashMap(),
    val bestMillis: MutableMap<String, Long> = ConcurrentHashMap()
)
