/*
 * Loads a word list from config and starts rounds whose answer is a random word. Each round
 * exposes the word scrambled, its length, and an optional hint made of leading letters. onLoad
 * must run first, or createRound returns null.
 */
package me.teldaro.chatgames.game.games

import me.teldaro.chatgames.ChatGamesPlugin
import me.teldaro.chatgames.game.GameRound
import me.teldaro.chatgames.game.Minigame
import java.util.Collections
import java.util.concurrent.ThreadLocalRandom

/** Unscramble: a random word is scrambled and must be unscrambled. */
class UnscrambleGame(plugin: ChatGamesPlugin) : Minigame(plugin, "unscramble") {

    private var words = emptyList<String>()
    private var showHint = true

    override fun onLoad() {
        words = config.getStringList("words").map(String::trim).filter(String::isNotBlank)
        showHint = config.getBoolean("show-hint", true)
    }

    override fun createRound(): GameRound? {
        if (words.isEmpty()) return null
        val word = words.random()
        return GameRound(this).apply {
            answer = normalize(word)
            placeholders["%word%"] = word
            placeholders["%scrambled%"] = scramble(word)
            placeholders["%length%"] = word.length.toString()
            placeholders["%hint%"] = if (showHint) hint(word) else ""
        }
    }

    private fun hint(word: String): String {
        // The letter count is read from config on each call and clamped to the word length. For
        // example, "apple" with a value of 2 gives "ap___", and 0 gives "_____".
        val reveal = config.getInt("hint-letters", 1).coerceIn(0, word.length)
        val head = word.substring(0, reveal)
        val tail = "_".repeat(word.length - reveal)
        return head + tail
    }

    private fun scramble(word: String): String {
        // Words of zero or one letter cannot be rearranged, so they are returned as they are.
        if (word.length < 2) return word
        val chars = word.toMutableList()
        // Re-shuffle up to 16 times until it differs from the original (ignoring case).
        repeat(16) {
            Collections.shuffle(chars, java.util.Random(ThreadLocalRandom.current().nextLong()))
            val candidate = chars.joinToString("")
            if (!candidate.equals(word, ignoreCase = true)) return candidate
        }
        // After 16 failed tries, the last shuffle is returned even if it still equals the word.
        // This happens with a word like "aa" whose letters are all the same.
        return chars.joinToString("")
    }
}
