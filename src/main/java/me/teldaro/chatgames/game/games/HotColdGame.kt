/*
 * Runs a number-guessing round. onLoad reads the range and the feedback mode, createRound draws
 * the secret number, onChat scores each in-range integer guess, and wrongFeedback builds a hint
 * from the configured templates. The hint is either higher/lower or a temperature band based on
 * how far the guess is from the answer, relative to the width of the range.
 */
package me.teldaro.chatgames.game.games

import me.teldaro.chatgames.ChatGamesPlugin
import me.teldaro.chatgames.game.GameResult
import me.teldaro.chatgames.game.GameRound
import me.teldaro.chatgames.game.Minigame
import me.teldaro.chatgames.utils.MessageUtils
import me.teldaro.chatgames.utils.randomInt
import net.kyori.adventure.text.Component
import org.bukkit.entity.Player
import kotlin.math.abs

class HotColdGame(plugin: ChatGamesPlugin) : Minigame(plugin, "hotcold") {

    private var min = 1
    private var max = 100
    private var mode = "distance"

    override fun onLoad() {
        min = config.getInt("min", 1)
        // max is forced to be at least one above min so the range is never empty; for example, min
        // 50 with max 10 becomes 51.
        max = config.getInt("max", 100).coerceAtLeast(min + 1)
        mode = (config.getString("feedback-mode") ?: "distance").lowercase()
    }

    override fun createRound(): GameRound {
        val number = randomInt(min, max)
        return GameRound(this).apply {
            answer = number.toString()
            placeholders["%min%"] = min.toString()
            placeholders["%max%"] = max.toString()
            placeholders["%number%"] = number.toString()
            placeholders["%attempts%"] = maxAttempts.toString()
        }
    }

    override fun onChat(round: GameRound, player: Player, message: String): GameResult {
        val guess = message.trim().toIntOrNull() ?: return GameResult.IGNORE
        // Out-of-range numbers return IGNORE, the same as non-numbers, instead of WRONG.
        if (guess !in min..max) return GameResult.IGNORE
        // Comparing the int turned back into a string means "007" matches an answer of "7".
        return if (guess.toString() == round.answer) GameResult.CORRECT else GameResult.WRONG
    }

    override fun wrongFeedback(round: GameRound, player: Player, message: String): Component? {
        val guess = message.trim().toIntOrNull() ?: return null
        val target = round.answer.toIntOrNull() ?: return null
        val key = if (mode == "highlow") {
            if (guess < target) "feedback.too-low" else "feedback.too-high"
        } else {
            temperatureKey(abs(guess - target))
        }
        val template = config.getString(key) ?: return null
        // A value of -1 marks no limit (maxAttempts of 0 or less) and is shown as "-"; otherwise
        // the count never drops below zero.
        val remaining = if (maxAttempts > 0) (maxAttempts - (round.attempts[player.uniqueId] ?: 0)).coerceAtLeast(0) else -1
        return MessageUtils.parse(
            MessageUtils.apply(
                template,
                mapOf(
                    "%guess%" to guess.toString(),
                    "%remaining%" to if (remaining >= 0) remaining.toString() else "-",
                    "%direction%" to if (guess < target) "higher" else "lower"
                )
            ),
            player
        )
    }

    private fun temperatureKey(distance: Int): String {
        val range = (max - min).coerceAtLeast(1)
        // For example, range 1..100 gives a width of 99, and a distance of 5 yields a ratio of
        // about 0.05, so the key is "feedback.hot".
        val ratio = distance.toDouble() / range
        return when {
            ratio <= 0.02 -> "feedback.burning"
            ratio <= 0.07 -> "feedback.hot"
            ratio <= 0.20 -> "feedback.warm"
            ratio <= 0.40 -> "feedback.cold"
            else -> "feedback.freezing"
        }
    }
}
