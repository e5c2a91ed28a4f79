/*
 * Each call to loadAll makes fresh instances of the nine listed games, copies a bundled
 * games/<id>.yml into the data folder when none exists, reads it with the bundled copy as
 * defaults, and passes it to the game's load before storing it under its id. Map order follows
 * buildAll, so all and enabled list games in that order.
 */
package me.teldaro.chatgames.game

import java.io.File
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import me.teldaro.chatgames.ChatGamesPlugin
import me.teldaro.chatgames.game.games.FastTypeGame
import me.teldaro.chatgames.game.games.HotColdGame
import me.teldaro.chatgames.game.games.ItemPickGame
import me.teldaro.chatgames.game.games.LuckyLootGame
import me.teldaro.chatgames.game.games.MathGame
import me.teldaro.chatgames.game.games.ReactionGame
import me.teldaro.chatgames.game.games.ReverseGame
import me.teldaro.chatgames.game.games.TriviaGame
import me.teldaro.chatgames.game.games.UnscrambleGame
import org.bukkit.configuration.file.YamlConfiguration

/** Builds and owns every minigame, loading each one's config file from the data folder. */
class GameRegistry(private val plugin: ChatGamesPlugin) {

    private val games = linkedMapOf<String, Minigame>()

    val all: List<Minigame> get() = games.values.toList()
    val enabled: List<Minigame> get() = games.values.filter { it.enabled }

    fun get(id: String): Minigame? = games[id.lowercase()]

    fun loadAll() {
        // Clearing first means a reload drops the old instances and their settings.
        games.clear()
        val folder = File(plugin.dataFolder, "games").apply { if (!exists()) mkdirs() }
        for (game in buildAll()) {
            val file = File(folder, "${game.id}.yml")
            // The false flag keeps an existing file, so only a missing one is copied from the jar.
            if (!file.exists()) plugin.saveResource("games/${game.id}.yml", false)
            val cfg = YamlConfiguration.loadConfiguration(file)
            // Bundled values fill in any keys the user's file lacks.
            plugin.getResource("games/${game.id}.yml")?.use { stream ->
                cfg.defaults = YamlConfiguration.loadConfiguration(InputStreamReader(stream, StandardCharsets.UTF_8))
                cfg.options().copyDefaults(true)
            }
            // Load must run before the game is used, since config is lateinit and enabled is read
            // from it.
            game.load(cfg)
            games[game.id] = game
        }
        plugin.logger.info("Loaded ${games.size} minigames (${enabled.size} enabled).")
    }

    private fun buildAll(): List<Minigame> = listOf(
        UnscrambleGame(plugin),
        ReverseGame(plugin),
        MathGame(plugin),
        FastTypeGame(plugin),
        TriviaGame(plugin),
        ReactionGame(plugin),
        HotColdGame(plugin),
        ItemPickGame(plugin),
        LuckyLootGame(plugin)
    )
}
