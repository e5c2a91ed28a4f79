/*
 * Loads trivia questions from config, picks one at random per round, and judges chat messages
 * against every accepted answer for that question. onLoad has to run before createRound, or no
 * rounds are produced. createRound stores the normalized answers in the round's meta, and onChat
 * reads them back. If that entry is missing, onChat falls back to the round's single answer.
 */
package me.teldaro.chatgames.game.games

import me.teldaro.chatgames.ChatGamesPlugin
import me.teldaro.chatgames.game.GameResult
import me.teldaro.chatgames.game.GameRound
import me.teldaro.chatgames.game.Minigame
import me.teldaro.chatgames.utils.normalizeAnswer
import org.bukkit.entity.Player

/** Trivia: a random question is asked and matching answers are accepted. */
class TriviaGame(plugin: ChatGamesPlugin) : Minigame(plugin, "trivia") {

    private data class Question(val text: String, val answers: List<String>, val hint: String)

    private var questions = emptyList<Question>()

    /**
     * An entry is dropped if it has no question or no non-blank answer. Answers may be given as a
     * list or as a single string.
     */
    override fun onLoad() {
        questions = config.getMapList("questions").mapNotNull { raw ->
            val map = raw.entries.associate { it.key?.toString() to it.value }
            val text = map["question"]?.toString() ?: return@mapNotNull null
            val answers = when (val a = map["answers"]) {
                is List<*> -> a.mapNotNull { it?.toString() }
                is String -> listOf(a)
                else -> emptyList()
            }.filter { it.isNotBlank() }
            if (answers.isEmpty()) return@mapNotNull null
            Question(text, answers, map["hint"]?.toString() ?: "")
        }
    }

    override fun createRound(): GameRound? {
        if (questions.isEmpty()) return null
        val q = questions.random()
        return GameRound(this).apply {
            // The first listed answer becomes the round's primary answer. Meta holds all of them
            // normalized, so onChat can test the normalized guess by plain membership.
            answer = normalize(q.answers.first())
            meta["answers"] = q.answers.map { normalize(it) }
            placeholders["%question%"] = q.text
            placeholders["%hint%"] = q.hint
        }
    }

    override fun onChat(round: GameRound, player: Player, message: String): GameResult {
        @Suppress("UNCHECKED_CAST")
        val answers = round.meta["answers"] as? List<String> ?: listOf(round.answer)
        val guess = message.normalizeAnswer(ignoreCase, ignoreSpaces)
        // A message that normalizes to empty is ignored rather than counted as a wrong guess.
        if (guess.isEmpty()) return GameResult.IGNORE
        return if (guess in answers) GameResult.CORRECT else GameResult.WRONG
    }
}
