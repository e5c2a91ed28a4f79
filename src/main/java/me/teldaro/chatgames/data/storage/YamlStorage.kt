/*
 * Stores stats and mute toggles as YAML in the plugin data folder. load rebuilds PlayerStats from
 * a players section keyed by UUID text. save rewrites the whole stats file from only the
 * collection passed in. Toggles are a string list that is read, edited for one UUID and written
 * back on every change.
 */
package me.teldaro.chatgames.data.storage

import me.teldaro.chatgames.ChatGamesPlugin
import me.teldaro.chatgames.data.PlayerStats
import org.bukkit.configuration.file.YamlConfiguration
import java.io.File
import java.util.UUID

/**
 * Flat-file backend. Stats are kept in `stats.yml` and muted players in
 * `toggles.yml` inside the plugin data folder.
 */
class YamlStorage(private val plugin: ChatGamesPlugin) : ChatGamesStorage {

    override val name = "YAML (stats.yml)"

    private val file = File(plugin.dataFolder, "stats.yml")
    private val togglesFile = File(plugin.dataFolder, "toggles.yml")

    override fun init() {
        plugin.dataFolder.mkdirs()
    }

    override fun load(): Map<UUID, PlayerStats> {
        // A missing file and a missing players section both yield an empty map rather than an
        // error.
        if (!file.exists()) return emptyMap()
        val config = YamlConfiguration.loadConfiguration(file)
        val section = config.getConfigurationSection("players") ?: return emptyMap()
        val loaded = HashMap<UUID, PlayerStats>()

        for (key in section.getKeys(false)) {
            // Keys that are not valid UUIDs, or that are not sections, are skipped without
            // logging.
            val uuid = runCatching { UUID.fromString(key) }.getOrNull() ?: continue
            val node = section.getConfigurationSection(key) ?: continue
            // The UUID key text stands in for the name when none is stored.
            val stats = PlayerStats(uuid, node.getString("name") ?: key)
            stats.totalWins = node.getInt("total-wins", 0)
            node.getConfigurationSection("wins")?.let { wins ->
                for (game in wins.getKeys(false)) {
                    stats.winsPerGame[game] = wins.getInt(game)
                }
            }
            node.getConfigurationSection("best-millis")?.let { best ->
                for (game in best.getKeys(false)) {
                    stats.bestMillis[game] = best.getLong(game)
                }
            }
            loaded[uuid] = stats
        }
        return loaded
    }

    override fun save(stats: Collection<PlayerStats>) {
        val config = YamlConfiguration()
        for (entry in stats) {
            val path = "players.${entry.uuid}"
            config.set("$path.name", entry.name)
            config.set("$path.total-wins", entry.totalWins)
            for ((game, wins) in entry.winsPerGame) {
                // Each game id becomes a path segment, which gives the wins and best-millis
                // sections that load reads back.
                config.set("$path.wins.$game", wins)
            }
            for ((game, millis) in entry.bestMillis) {
                config.set("$path.best-millis.$game", millis)
            }
        }
        // The data folder is created again here because the save needs its parent directory, even
        // if the folder was removed after init.
        plugin.dataFolder.mkdirs()
        config.save(file)
    }

    override fun clear() {
        // Only stats.yml is deleted; toggles.yml and the muted list stay in place.
        if (file.exists()) file.delete()
    }

    override fun loadToggles(): Set<UUID> {
        if (!togglesFile.exists()) return emptySet()
        val config = YamlConfiguration.loadConfiguration(togglesFile)
        return config.getStringList("muted")
            .mapNotNull { raw -> runCatching { UUID.fromString(raw) }.getOrNull() }
            .toSet()
    }

    override fun saveToggle(uuid: UUID, muted: Boolean) {
        // Loading a missing file gives an empty configuration, so the first toggle starts a new
        // list.
        val config = YamlConfiguration.loadConfiguration(togglesFile)
        // A set keeps each UUID only once, even when the same player is muted twice.
        val list = config.getStringList("muted").toMutableSet()
        if (muted) list.add(uuid.toString()) else list.remove(uuid.toString())
        config.set("muted", list.toList())
        plugin.dataFolder.mkdirs()
        config.save(togglesFile)
    }
}
