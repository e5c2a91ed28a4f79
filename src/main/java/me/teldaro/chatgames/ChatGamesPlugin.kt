/*
 * Bukkit plugin entry point that builds its services in dependency order: messages, one shared
 * storage backend, then the stats and toggle managers over that storage, the game registry and the
 * round manager. It then registers the chat and GUI listeners and the chatgames command, and
 * starts the round scheduler and a repeating stats flush.
 */
package me.teldaro.chatgames

import me.teldaro.chatgames.commands.ChatGamesCommand
import me.teldaro.chatgames.data.MessagesConfig
import me.teldaro.chatgames.data.StatsManager
import me.teldaro.chatgames.data.ToggleManager
import me.teldaro.chatgames.data.storage.ChatGamesStorage
import me.teldaro.chatgames.game.GameManager
import me.teldaro.chatgames.game.GameRegistry
import me.teldaro.chatgames.listeners.ChatListener
import me.teldaro.chatgames.listeners.GuiListener

import org.bukkit.Bukkit
import org.bukkit.plugin.java.JavaPlugin

class ChatGamesPlugin : JavaPlugin() {
    lateinit var messages: MessagesConfig
        private set
    lateinit var storage: ChatGamesStorage
        private set
    lateinit var stats: StatsManager
        private set
    lateinit var toggles: ToggleManager
        private set
    lateinit var games: GameRegistry
        private set
    lateinit var manager: GameManager
        private set

    override fun onEnable() {
        saveDefaultConfig()
        messages = MessagesConfig(this).also { it.load() }
        storage = ChatGamesStorage.create(this)
        stats = StatsManager(this, storage).also { it.load() }
        toggles = ToggleManager(this, storage).also { it.load() }
        games = GameRegistry(this).also { it.loadAll() }
        manager = GameManager(this)

        server.pluginManager.registerEvents(ChatListener(this), this)
        server.pluginManager.registerEvents(GuiListener(this), this)
        val command = getCommand("chatgames")
        // getCommand returns null when the command is not declared in the plugin descriptor, so
        // registration is skipped instead of failing.
        if (command != null) {
            val executor = ChatGamesCommand(this)
            command.setExecutor(executor)
            command.tabCompleter = executor
        }

        manager.startScheduler()
        scheduleStatsFlush()
        logger.info("ChatGames enabled with ${games.enabled.size} active minigames.")
    }

    override fun onDisable() {
        // A failed onEnable can leave later lateinit fields unset, and reading one would throw.
        if (::manager.isInitialized) manager.shutdown()
        if (::stats.isInitialized) stats.shutdown()
        if (::storage.isInitialized) runCatching { storage.close() }
        logger.info("ChatGames disabled.")
    }

    fun reloadEverything() {
        manager.cancelRound(true)
        reloadConfig()
        messages.load()
        // Stats shut down before their storage closes, and toggles are rebuilt too, since they
        // held the old storage.
        stats.shutdown()
        runCatching { storage.close() }
        storage = ChatGamesStorage.create(this)
        stats = StatsManager(this, storage).also { it.load() }
        toggles = ToggleManager(this, storage).also { it.load() }
        games.loadAll()
        manager.startScheduler()
    }

    private fun scheduleStatsFlush() {
        val minutes = config.getInt("stats.save-interval-minutes", 5).coerceAtLeast(1)
        // 20 ticks per second, so 5 minutes gives 5 × 60 × 20 = 6000 ticks; the floor of 1 blocks
        // a zero period.
        val ticks = minutes * 60L * 20L
        // The lambda reads the stats property on each run, so after a reload it uses the rebuilt
        // manager.
        Bukkit.getScheduler().runTaskTimer(this, Runnable { stats.saveAsync() }, ticks, ticks)
    }
}
