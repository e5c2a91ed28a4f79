/*
 * Passes each non-blank chat message, converted to plain text, to the game manager while a game is
 * running, and cancels the message only when the manager reports it consumed it.
 */
package me.teldaro.chatgames.listeners

import io.papermc.paper.event.player.AsyncChatEvent

import me.teldaro.chatgames.ChatGamesPlugin

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer

import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener

class ChatListener(private val plugin: ChatGamesPlugin) : Listener {

    private val plain = PlainTextComponentSerializer.plainText()

    /**
     * LOWEST priority runs this before other chat handlers, and messages some earlier handler
     * already cancelled are skipped.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    fun onChat(event: AsyncChatEvent) {
        if (!plugin.manager.isRunning) return

        // Colours and formatting are dropped so that only the visible text reaches answer
        // checking.
        val message = plain.serialize(event.message())
        if (message.isBlank()) return

        // Only cancel the chat message when the manager consumed it;
        // otherwise ordinary conversation keeps flowing untouched.
        if (plugin.manager.handleChat(event.player, message)) {
            event.isCancelled = true
        }
    }
}
