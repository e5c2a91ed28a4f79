/*
 * Runs a typing race. onLoad reads and trims the configured sentences, and createRound picks one
 * at random, storing its normalized form as the answer and the raw text for display.
 */
package me.teldaro.chatgames.game.games

import me.teldaro.chatgames.ChatGamesPlugin
import me.teldaro.chatgames.game.GameRound
import me.teldaro.chatgames.game.Minigame

class FastTypeGame(plugin: ChatGamesPlugin) : Minigame(plugin, "fasttype") {

    private var sentences: List<String> = emptyList()

    override fun onLoad() {
        sentences = config.getStringList("sentences")
            .map { it.trim() }
            .filter { it.isNotBlank() }
    }

    override fun createRound(): GameRound? {
        // Returning null means no round can start.
        if (sentences.isEmpty()) return null
        val sentence = sentences.random()
        return GameRound(this).apply {
            answer = normalize(sentence)
            placeholders["%sentence%"] = sentence
            placeholders["%words%"] = sentence.split(" ").size.toString()
        }
    }
}
