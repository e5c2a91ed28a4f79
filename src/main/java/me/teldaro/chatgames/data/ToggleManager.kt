package me.teldaro.chatgames.data

import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import me.teldaro.chatgames.ChatGamesPlugin
import me.teldaro.chatgames.data.storage.ChatGamesStorage
import me.teldaro.chatgames.data.storage.YamlStorage

import org.bukkit.Bukkit
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.entity.Player

/**
 * Players with notifications silenced. Backend-agnostic through
 * [ChatGamesStorage]; reads from the in-memory set on the hot path and writes
 * asynchronously, same contract as [StatsManager].
 */
class ToggleManager(
    private val plugin: ChatGamesPlugin,
    private val storage: ChatGamesStorage
) {

    private val muted: MutableSet<UUID> = ConcurrentHashMap.newKeySet()

    val allowed: Boolean get() = plugin.config.getBoolean("allow-toggle", true)

    fun load() {
        muted.clear()
        // Legacy toggles are written to the backend first so loadToggles() below already includes
        // them.
        importLegacyFile()
        runCatching { muted.addAll(storage.loadToggles()) }
            .onFailure { plugin.logger.warning("Could not load mute toggles: ${it.message}") }
    }

    /** With a non-YAML backend: brings over toggles.yml and archives it. */
    private fun importLegacyFile() {
        if (storage is YamlStorage) return
        val legacy = File(plugin.dataFolder, "toggles.yml")
        if (!legacy.exists()) return

        val stored = YamlConfiguration.loadConfiguration(legacy)
            .getStringList("muted")
            .mapNotNull { runCatching { UUID.fromString(it) }.getOrNull() }
        // Unlike stats.yml, a file with no usable entries is still archived, so it is not parsed
        // again.
        if (stored.isEmpty()) {
            legacy.renameTo(File(plugin.dataFolder, "toggles.yml.imported"))
            return
        }

        // If one write fails, the earlier ones stay stored and the file is kept, so the next load
        // saves those UUIDs as muted again.
        runCatching { stored.forEach { storage.saveToggle(it, muted = true) } }
            .onSuccess {
                legacy.renameTo(File(plugin.dataFolder, "toggles.yml.imported"))
                plugin.logger.info("Imported ${stored.size} mute toggles from toggles.yml into ${storage.name}.")
            }
            .onFailure { plugin.logger.warning("toggles.yml import failed: ${it.message}") }
    }

    /**
     * When toggling is disabled everyone receives, but stored mutes are kept and apply again once
     * it is re-enabled.
     */
    fun receives(player: Player): Boolean = !allowed || player.uniqueId !in muted

    /** @return whether the player now RECEIVES notifications. */
    fun toggle(player: Player): Boolean {
        val uuid = player.uniqueId
        // remove() returns true only if the player was muted, so one call both tests and unmutes.
        val receives = if (muted.remove(uuid)) {
            true
        } else {
            muted.add(uuid)
            false
        }
        persist(uuid, muted = !receives)
        return receives
    }

    /**
     * On SQL this is a network round-trip: keep it off the main thread (same
     * contract as [StatsManager.saveAsync]). While the plugin is disabled the
     * write runs synchronously instead.
     */
    private fun persist(uuid: UUID, muted: Boolean) {
        val write = Runnable {
            runCatching { storage.saveToggle(uuid, muted) }
                .onFailure { plugin.logger.warning("Could not save mute toggle: ${it.message}") }
        }
        // Bukkit's scheduler rejects tasks from a disabled plugin, so the write would otherwise be
        // lost.
        if (plugin.isEnabled) Bukkit.getScheduler().runTaskAsynchronously(plugin, write)
        else write.run()
    }
}
