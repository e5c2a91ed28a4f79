/*
 * Picks a random word from the config list and exposes it, its reversed form and its length as
 * placeholders, with the normalized word as the answer.
 */
package me.teldaro.chatgames.game.games

import me.teldaro.chatgames.ChatGamesPlugin
import me.teldaro.chatgames.game.GameRound
import me.teldaro.chatgames.game.Minigame

/** The answer is a random word; `%reversed%` holds its letters in reverse order. */
class ReverseGame(plugin: ChatGamesPlugin) : Minigame(plugin, "reverse") {

    private var words: List<String> = emptyList()

    override fun onLoad() {
        // Entries are trimmed and blank ones dropped, so the list can end up empty.
        words = config.getStringList("words").map { it.trim() }.filter { it.isNotBlank() }
    }

    override fun createRound(): GameRound? {
        // With no usable words, no round is created.
        if (words.isEmpty()) return null
        val word = words.random()
        return GameRound(this).apply {
            answer = normalize(word)
            placeholders["%word%"] = word
            placeholders["%reversed%"] = word.reversed()
            placeholders["%length%"] = word.length.toString()
        }
    }
}
