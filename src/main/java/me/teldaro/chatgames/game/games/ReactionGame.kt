/*
 * Makes a round whose answer is a random code, built one character at a time from the configured
 * alphabet, with a length drawn between minLength and maxLength.
 */
package me.teldaro.chatgames.game.games

import me.teldaro.chatgames.ChatGamesPlugin
import me.teldaro.chatgames.game.GameRound
import me.teldaro.chatgames.game.Minigame
import me.teldaro.chatgames.utils.randomInt

/** First player to type a short random code wins. */
class ReactionGame(plugin: ChatGamesPlugin) : Minigame(plugin, "reaction") {

    private var alphabet = "abcdefghijklmnopqrstuvwxyz0123456789"
    private var minLength = 4
    private var maxLength = 6

    override fun onLoad() {
        // A missing or blank alphabet keeps the current value instead of replacing it.
        alphabet = config.getString("alphabet")?.ifBlank { null } ?: alphabet
        minLength = config.getInt("min-length", 4).coerceAtLeast(1)
        // minLength is at least 1, and maxLength is never below it.
        maxLength = config.getInt("max-length", 6).coerceAtLeast(minLength)
    }

    override fun createRound(): GameRound {
        val length = randomInt(minLength, maxLength)
        val token = buildString {
            repeat(length) { append(alphabet.random()) }
        }
        return GameRound(this).apply {
            answer = normalize(token)
            placeholders["%token%"] = token
        }
    }
}
