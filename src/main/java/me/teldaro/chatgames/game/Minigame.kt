package me.teldaro.chatgames.game

import me.teldaro.chatgames.ChatGamesPlugin
import me.teldaro.chatgames.utils.MessageUtils
import me.teldaro.chatgames.utils.normalizeAnswer
import net.kyori.adventure.text.Component
import org.bukkit.configuration.file.FileConfiguration
import org.bukkit.entity.Player

/**
 * Base class for every minigame. Each minigame owns its own config file
 * (`games/<id>.yml` in the plugin data folder).
 *
 * Every game reads `enabled`, `weight`, `timeout-seconds`, `max-attempts`, and the
 * `answer.ignore-case` / `answer.ignore-spaces` flags, the latter applied through [normalize].
 */
abstract class Minigame(protected val plugin: ChatGamesPlugin, val id: String) {

    /**
     * displayName and the message builders fail until load() has run.
     */
    lateinit var config: FileConfiguration
        private set

    var enabled: Boolean = true
        private set
    var weight: Double = 1.0
        private set
    var timeoutSeconds: Int = 30
        private set
    var maxAttempts: Int = 0
        private set
    var ignoreCase: Boolean = true
        private set
    var ignoreSpaces: Boolean = false
        private set

    val displayName: String get() = config.getString("display-name") ?: id

    /** Called once the per-game config has been loaded. Reads the shared settings then lets subclasses read their own. */
    open fun load(config: FileConfiguration) {
        this.config = config
        enabled = config.getBoolean("enabled", true)
        weight = config.getDouble("weight", 1.0)
        // Anything under 3 seconds is raised to 3, so a value of 1 becomes 3.
        timeoutSeconds = config.getInt("timeout-seconds", 30).coerceAtLeast(3)
        // Negative values are clamped to 0, which is also the default.
        maxAttempts = config.getInt("max-attempts", 0).coerceAtLeast(0)
        ignoreCase = config.getBoolean("answer.ignore-case", true)
        ignoreSpaces = config.getBoolean("answer.ignore-spaces", false)
        // Runs last, so subclasses see `config` and every shared setting already populated.
        onLoad()
    }

    /** Override to read game-specific config. */
    protected open fun onLoad() {}

    /** Build a fresh round. Returns null if the game cannot start. */
    abstract fun createRound(): GameRound?

    /** Hook called when a round starts. */
    open fun onStart(round: GameRound) {}

    /**
     * Evaluate an incoming chat message. The default implementation is exact-answer
     * matching using the normalised expected answer.
     */
    open fun onChat(round: GameRound, player: Player, message: String): GameResult {
        // A round that never set an answer is not text-matched, and every message is ignored.
        if (round.answer.isEmpty()) return GameResult.IGNORE
        // Uses the same case and space flags that produced round.answer, so both sides compare in
        // one form.
        val guess = normalize(message)
        // A message that normalises to nothing, such as only spaces with ignore-spaces on, is not
        // counted as wrong.
        if (guess.isEmpty()) return GameResult.IGNORE
        return if (guess == round.answer) GameResult.CORRECT else GameResult.WRONG
    }

    /**
     * Optional extra feedback shown to a player after a wrong guess.
     * Return null for no feedback.
     */
    open fun wrongFeedback(round: GameRound, player: Player, message: String): Component? = null

    /** Cleanup hook invoked when the round ends. */
    open fun cleanup(round: GameRound) {}

    /** Lines announced to the server when the round starts. */
    open fun announcement(round: GameRound): List<Component> = lines("announce", round.placeholders)

    /** Lines broadcast on timeout. Renders `%answer%` from the round. */
    fun timeoutMessage(round: GameRound): List<Component> =
        lines("timeout-message", round.placeholders + mapOf("%answer%" to round.answer))

    /** Lines broadcast on a win. Renders `%player%`, `%time%`, `%answer%`. */
    fun winMessage(round: GameRound, winner: Player): List<Component> =
        lines(
            "win-message",
            round.placeholders + mapOf(
                "%player%" to winner.name,
                "%time%" to round.elapsedSecondsFormatted(),
                "%answer%" to round.answer
            )
        )

    /** Renders the string or string list at [path] to components, applying [placeholders]. */
    protected fun lines(path: String, placeholders: Map<String, String>): List<Component> {
        // A list is read first, then a single string is wrapped as one line. A missing or
        // other-typed path yields no lines.
        val raw: List<String> = when {
            config.isList(path) -> config.getStringList(path)
            config.isString(path) -> listOf(config.getString(path)!!)
            else -> emptyList()
        }
        return raw.map { line ->
            MessageUtils.parseLine(
                MessageUtils.apply(line, placeholders),
                plugin.messages.dividerStyle,
                plugin.messages.dividerWidth
            )
        }
    }

    /**
     * The flags come from the last load(), so a reload changes matching for later rounds.
     */
    protected fun normalize(value: String): String = value.normalizeAnswer(ignoreCase, ignoreSpaces)
}
