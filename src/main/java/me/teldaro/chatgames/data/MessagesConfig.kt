/*
 * Loads messages.yml from the plugin's data folder, copying the bundled file there first if
 * absent, and layers the bundled copy underneath as defaults for missing keys. load must run
 * before any other member, because the config field is lateinit. Lookups go through raw, which
 * returns a visible fallback for missing keys; send and broadcast fill in placeholders, drop blank
 * results, and put the prefix in front before delivery.
 */
package me.teldaro.chatgames.data

import java.io.File
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets

import me.teldaro.chatgames.ChatGamesPlugin
import me.teldaro.chatgames.utils.FontWidth
import me.teldaro.chatgames.utils.MessageUtils

import org.bukkit.command.CommandSender
import org.bukkit.configuration.file.YamlConfiguration

class MessagesConfig(private val plugin: ChatGamesPlugin) {
    private lateinit var config: YamlConfiguration

    val prefix: String get() = config.getString("prefix").orEmpty()
    val dividerStyle: String get() = config.getString("divider.style") ?: "<dark_gray><strikethrough>"
    /**
     * Out-of-range widths are clamped, so 1000 becomes 640 and 10 becomes 40.
     */
    val dividerWidth: Int get() = config.getInt("divider.width", FontWidth.CHAT_WIDTH).coerceIn(40, 640)

    fun load() {
        val file = File(plugin.dataFolder, "messages.yml")
        if (!file.exists()) plugin.saveResource("messages.yml", false)
        config = YamlConfiguration.loadConfiguration(file)
        // Bundled messages act as defaults for keys missing from the user's file
        plugin.getResource("messages.yml")?.use { stream ->
            config.setDefaults(YamlConfiguration.loadConfiguration(InputStreamReader(stream, StandardCharsets.UTF_8)))
            config.options().copyDefaults(true)
        }
    }

    fun raw(key: String): String = config.getString(key) ?: "&cMissing message: $key"

    fun list(key: String): List<String> = config.getStringList(key)

    fun send(sender: CommandSender, key: String, vararg placeholders: Pair<String, String>) {
        val text = MessageUtils.apply(raw(key), placeholders.toMap())
        // A message set to blank text is skipped rather than sending a bare prefix.
        if (text.isBlank()) return
        MessageUtils.sendPrefixed(sender, prefix, text)
    }

    fun sendRaw(sender: CommandSender, message: String) {
        MessageUtils.send(sender, message)
    }

    fun broadcast(key: String, vararg placeholders: Pair<String, String>) {
        val text = MessageUtils.apply(raw(key), placeholders.toMap())
        if (text.isBlank()) return
        val line = MessageUtils.parse(prefix).append(MessageUtils.parse(text))
        // Only players returned by the manager's eligiblePlayers receive the combined line.
        plugin.manager.eligiblePlayers().forEach { it.sendMessage(line) }
    }
}
