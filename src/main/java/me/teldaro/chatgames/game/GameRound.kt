package me.teldaro.chatgames.game

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Mutable state for the currently-active round.
 */
class GameRound(val game: Minigame) {
    /**
     * Wall-clock start time; elapsedMillis is measured against it.
     */
    val startedAt: Long = System.currentTimeMillis()

    /** Normalised expected answer (already applied ignore-case / ignore-spaces). */
    @Volatile var answer: String = ""

    /** Arbitrary per-round scratch data for the minigame implementation. */
    val meta: MutableMap<String, Any> = ConcurrentHashMap()

    /** Placeholders rendered into the announce/win/timeout messages. */
    val placeholders: MutableMap<String, String> = ConcurrentHashMap()

    /** Attempt counter per player. */
    val attempts: MutableMap<UUID, Int> = ConcurrentHashMap()

    /**
     * Volatile so that a finish set on one thread is seen by others.
     */
    @Volatile var finished: Boolean = false

    val elapsedMillis: Long get() = System.currentTimeMillis() - startedAt

    /**
     * For example, 1234 ms gives "1.23". The default locale may use a comma as the separator.
     */
    fun elapsedSecondsFormatted(): String = "%.2f".format(elapsedMillis / 1000.0)

    /**
     * Returns the running total. A player's first message stores 1 and the third returns 3.
     */
    fun countAttempt(uuid: UUID): Int = attempts.merge(uuid, 1) { a, b -> a + b } ?: 1
}
