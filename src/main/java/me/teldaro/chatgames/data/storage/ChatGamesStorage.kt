/*
 * Defines where player stats and mute toggles are persisted, and builds the backend the plugin
 * uses. create takes a backend from fromConfig and calls init on it. If init throws, create logs
 * the error and returns a YamlStorage instead, ignoring any failure in that backend's own init.
 */
package me.teldaro.chatgames.data.storage

import me.teldaro.chatgames.ChatGamesPlugin
import me.teldaro.chatgames.data.PlayerStats
import java.util.UUID

/**
 * Where the plugin keeps its persistent data.
 *
 * The backend is chosen by `storage.type` in the plugin config and defaults
 * to SQLite; `yaml`/`yml` selects the flat-file backend.
 */
interface ChatGamesStorage {

    val name: String

    fun init()
    fun load(): Map<UUID, PlayerStats>
    fun save(stats: Collection<PlayerStats>)
    fun clear()

    fun loadToggles(): Set<UUID>
    fun saveToggle(uuid: UUID, muted: Boolean)

    /**
     * The default does nothing, so a backend with nothing to release need not override it.
     */
    fun close() {}

    companion object {
        fun create(plugin: ChatGamesPlugin): ChatGamesStorage {
            val configured = fromConfig(plugin)
            return runCatching { configured.init(); configured }.getOrElse { error ->
                plugin.logger.severe("Storage backend '${configured.name}' failed to start: ${error.message}")
                plugin.logger.severe("Falling back to flat files so no data is lost.")
                YamlStorage(plugin).also { runCatching { it.init() } }
            }
        }

        private fun fromConfig(plugin: ChatGamesPlugin): ChatGamesStorage {
            // A missing key means SQLite, and the yaml/yml match ignores case, so 'YML' also
            // selects flat files.
            val type = plugin.config.getString("storage.type") ?: "sqlite"
            if (type.equals("yaml", true) || type.equals("yml", true)) {
                return YamlStorage(plugin)
            }
            // Any other type that Dialect.from does not recognise (returns null) is logged and
            // treated as SQLite.
            val dialect = SqlStorage.Dialect.from(type) ?: run {
                plugin.logger.warning("Unknown storage.type '$type', using SQLite.")
                SqlStorage.Dialect.SQLITE
            }
            return SqlStorage(plugin, dialect)
        }
    }
}
