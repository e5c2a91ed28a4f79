package me.teldaro.chatgames

import java.io.File
import java.nio.charset.StandardCharsets
import java.util.UUID
import me.teldaro.chatgames.game.GameRound
import org.bukkit.Server
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.io.TempDir

/** Runs the plug-in on the stand-in server, in-process, driving it with console lines and ticks. */
abstract class PluginTest {
    @TempDir
    lateinit var root: File
    lateinit var server: Server
    lateinit var plugin: ChatGamesPlugin

    val data: File get() = File(root, "plugins/ChatGames")
    val round: GameRound get() = plugin.manager.activeRound!!

    /** Writes a file of the data folder, e.g. a partial config.yml; the bundled copy fills the rest. */
    fun file(path: String, text: String) = File(data, path).run { parentFile.mkdirs(); writeText(text.trimIndent()) }

    fun start(vararg players: String) {
        server = Server()
        plugin = server.loadPlugin(javaClass.classLoader, File(root, "plugins")) as ChatGamesPlugin
        players.forEach { run("join $it") }
    }

    fun restart(vararg players: String) {
        server.shutdown()
        start(*players)
    }

    @AfterEach
    fun stopServer() {
        if (::server.isInitialized) server.shutdown()
    }

    /** Runs console lines, each followed by its async work and one tick; returns what was printed. */
    fun run(vararg lines: String): List<String> {
        val from = server.output.size
        for (line in lines) {
            server.runLine(line)
            ticks(1)
        }
        return server.output.drop(from)
    }

    fun ticks(count: Int): List<String> {
        val from = server.output.size
        server.scheduler.awaitAsync()
        server.tick(count)
        server.scheduler.awaitAsync()
        return server.output.drop(from)
    }

    /** Starts [game] and answers it right as [player]. */
    fun win(game: String, player: String): List<String> {
        run("chatgames start $game")
        return run("$player: ${round.answer}")
    }

    fun seen(text: String) = server.output.has(text)

    fun List<String>.has(text: String) = any { text in it }

    fun uuid(name: String): UUID = UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray(StandardCharsets.UTF_8))
}
