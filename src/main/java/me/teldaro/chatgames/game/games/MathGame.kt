/*
 * Builds a random integer arithmetic question. createRound starts from one random value and
 * applies terms-1 operations left to right, updating the running value and the display text
 * together. Before each new operator is appended, text that already holds an operator is wrapped
 * in parentheses, so evaluating it inside-out gives the stored answer. onLoad must run first,
 * since it clamps the ranges used here.
 */
package me.teldaro.chatgames.game.games

import me.teldaro.chatgames.ChatGamesPlugin
import me.teldaro.chatgames.game.GameRound
import me.teldaro.chatgames.game.Minigame
import me.teldaro.chatgames.utils.randomInt

/**
 * Solves a random arithmetic expression. The expression is built left-to-right and every composite
 * part is wrapped in parentheses, so the answer is exactly what a player gets by evaluating it
 * (e.g. `(2 + 3) x 4 = 20`).
 */
class MathGame(plugin: ChatGamesPlugin) : Minigame(plugin, "math") {

    private var operators = listOf("+", "-", "*")
    private var minValue = 1
    private var maxValue = 50
    private var minTerms = 2
    private var maxTerms = 3
    private var maxMultiplier = 12
    private var maxDivisor = 12
    private var allowNegative = false

    override fun onLoad() {
        // Unknown symbols are dropped, and if none remain the default set of three is used.
        operators = config.getStringList("operators")
            .map { it.trim() }
            .filter { it in setOf("+", "-", "*", "/") }
            .ifEmpty { listOf("+", "-", "*") }
        minValue = config.getInt("min-value", 1)
        // The clamps keep every range non-empty, so max-value 0 with min-value 1 becomes 1.
        maxValue = config.getInt("max-value", 50).coerceAtLeast(minValue)
        minTerms = config.getInt("min-terms", 2).coerceIn(2, 5)
        // The term count stays between 2 and 5, and max-terms is never below min-terms.
        maxTerms = config.getInt("max-terms", 3).coerceIn(minTerms, 5)
        maxMultiplier = config.getInt("max-multiplier", 12).coerceAtLeast(2)
        maxDivisor = config.getInt("max-divisor", 12).coerceAtLeast(2)
        allowNegative = config.getBoolean("allow-negative-result", false)
    }

    override fun createRound(): GameRound {
        val terms = randomInt(minTerms, maxTerms)

        var value = randomInt(minValue, maxValue)
        var text = value.toString()
        var lastWasProduct = false

        // Each step picks one operator at random from the configured list.
        repeat(terms - 1) {
            when (operators.random()) {
                "*" -> {
                    val factor = randomInt(2, maxMultiplier)
                    // For example, text "2 + 3" with factor 4 becomes "(2 + 3) x 4", and the value
                    // goes from 5 to 20.
                    text = text.parens(true) + " x " + factor
                    value *= factor
                    lastWasProduct = true
                }

                "+" -> {
                    val addend = randomInt(minValue, maxValue)
                    text = text.parens(lastWasProduct) + " + " + addend
                    value += addend
                    lastWasProduct = false
                }

                "-" -> {
                    var subtrahend = randomInt(minValue, maxValue)
                    // Without negatives the subtrahend is capped at the running value, so 7 - 12
                    // becomes 7 - 7 = 0.
                    if (!allowNegative && subtrahend > value) {
                        subtrahend = value
                    }
                    text = text.parens(lastWasProduct) + " - " + subtrahend
                    value -= subtrahend
                    lastWasProduct = false
                }

                "/" -> { // only allowed when it divides evenly, so the result is a clean integer.
                    // Only divisors from 2 to maxDivisor that divide the value exactly qualify,
                    // and a value of 0 has none. For 12 with maxDivisor 12 they are 2, 3, 4, 6 and
                    // 12.
                    val divisors = (2..maxDivisor).filter { value != 0 && value % it == 0 }
                    if (divisors.isEmpty()) {
                        // No clean division possible with the current value: fall back to addition.
                        val addend = randomInt(minValue, maxValue)
                        text = text.parens(lastWasProduct) + " + " + addend
                        value += addend
                        lastWasProduct = false
                    } else {
                        val divisor = divisors.random()
                        text = text.parens(true) + " / " + divisor
                        value /= divisor
                        lastWasProduct = true
                    }
                }
            }
        }

        return GameRound(this).apply {
            // The answer is the final value passed through normalize, while %result% holds the
            // plain number.
            answer = normalize(value.toString())
            placeholders["%expression%"] = text
            placeholders["%result%"] = value.toString()
        }
    }

    /** Wraps a sub-expression in parentheses when it contains spaces (i.e. was itself composite). */
    private fun String.parens(wrap: Boolean): String = if (contains(' ')) "($this)" else this
}
