package me.teldaro.chatgames.data

import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import me.teldaro.chatgames.ChatGamesPlugin
import me.teldaro.chatgames.data.storage.ChatGamesStorage
import me.teldaro.chatgames.data.storage.SqlStorage
import me.teldaro.chatgames.data.storage.YamlStorage

import org.bukkit.Bukkit
import org.bukkit.entity.Player

class StatsManager(
    private val plugin: ChatGamesPlugin,
    private val storage: ChatGamesStorage
) {

    // UUID -> stats. Claves UUID (no nombres) para que no choquen nombres y
    // sigan siendo estables si el jugador cambia de nick.
    private val cache = ConcurrentHashMap<UUID, PlayerStats>()

    /** Dirty so idle servers skip the periodic save entirely (useful with SQL). */
    @Volatile
    private var dirty = false

    val enabled: Boolean get() = plugin.config.getBoolean("stats.enabled", true)

    /** Current backend name. */
    val backendName: String get() = storage.name

    fun load() {
        cache.clear()
        // Import runs before the load so rows copied from stats.yml are read back by
        // storage.load() in this same call.
        importYamlIfNeeded()
        runCatching { cache.putAll(storage.load()) }
            .onFailure { plugin.logger.warning("Could not load statistics: ${it.message}") }
        plugin.logger.info("Statistics backend: ${storage.name} (${cache.size} players).")
    }

    /** Guarda sólo si hay cambios pendientes. Seguro para llamar muy seguido. */
    fun save() {
        if (!dirty) return
        // The dirty flag is cleared before the write, so a win recorded while it runs is saved by
        // the next call; a failed save sets it again and is retried by the next periodic call.
        dirty = false
        runCatching { storage.save(cache.values) }
            .onFailure { dirty = true; plugin.logger.warning("Could not save statistics: ${it.message}") }
    }

    /** Volcado asíncrono para las escrituras periódicas (no bloquear el tick). */
    fun saveAsync() {
        if (!dirty) return
        Bukkit.getScheduler().runTaskAsynchronously(plugin, Runnable { save() })
    }

    fun shutdown() = save()

    // ---------- Registro ----------

    fun recordWin(player: Player, gameId: String, millis: Long) {
        if (!enabled) return
        val stats = cache.computeIfAbsent(player.uniqueId) { PlayerStats(it, player.name) }
        // The name is refreshed on every win so byName finds the current nick rather than the one
        // stored first.
        stats.name = player.name // por si cambió de nick
        stats.totalWins++
        stats.winsPerGame.merge(gameId, 1) { a, b -> a + b }
        // Keeps the fastest time per game: a best of 5200 and a new win in 4100 leaves 4100, while
        // 6000 would leave 5200.
        stats.bestMillis.merge(gameId, millis) { old, new -> minOf(old, new) }
        dirty = true
    }

    // ---------- Consultas ----------

    fun of(uuid: UUID): PlayerStats? = cache[uuid]

    /**
     * Scans every cached player and returns the first case-insensitive match.
     */
    fun byName(name: String): PlayerStats? =
        cache.values.firstOrNull { it.name.equals(name, ignoreCase = true) }

    /**
     * Ranking: top N por victorias. Si [gameId] no es nulo, ranking de ese juego
     * (y se oculta quien no tenga victorias ahí).
     */
    fun top(limit: Int, gameId: String? = null): List<Pair<PlayerStats, Int>> =
        cache.values
            .map { it to (if (gameId == null) it.totalWins else (it.winsPerGame[gameId] ?: 0)) }
            .filter { it.second > 0 }
            .sortedByDescending { it.second }
            .take(limit)

    /** Runs the SQL backend's health check; other backends report that there is nothing to test. */
    fun healthCheck(): List<String> {
        val backend = storage
        if (backend !is SqlStorage) return listOf("backend: ${backend.name}", "no connection to test")
        return runCatching { backend.healthCheck() }.getOrElse { listOf("FAILED: ${it.message}") }
    }

    fun reset() {
        cache.clear()
        dirty = false
        runCatching { storage.clear() }
            .onFailure { plugin.logger.warning("Could not clear statistics: ${it.message}") }
    }

    // ---------- Importación de stats.yml ----------

    /** With a non-YAML backend, brings over stats.yml and archives it. */
    private fun importYamlIfNeeded() {
        if (storage is YamlStorage) return
        val legacy = File(plugin.dataFolder, "stats.yml")
        if (!legacy.exists()) return

        val imported = runCatching { YamlStorage(plugin).load() }
            .onFailure { plugin.logger.warning("Could not read stats.yml for import: ${it.message}") }
            .getOrDefault(emptyMap())
        // An empty or unreadable stats.yml is left in place, so the import is tried again on every
        // load.
        if (imported.isEmpty()) return

        runCatching { storage.save(imported.values) }
            .onSuccess {
                // The file is archived only after the backend write succeeds; a failed import
                // keeps stats.yml for the next load.
                legacy.renameTo(File(plugin.dataFolder, "stats.yml.imported"))
                plugin.logger.info("Imported ${imported.size} players from stats.yml into ${storage.name}.")
            }
            .onFailure { plugin.logger.warning("stats.yml import failed: ${it.message}") }
    }
}
