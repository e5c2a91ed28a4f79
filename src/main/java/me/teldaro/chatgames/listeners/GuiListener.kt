/*
 * Confines players inside minigame inventories, meaning those whose holder is a ChatGameHolder, by
 * cancelling every click and drag there. Clicks inside the top inventory are forwarded to the
 * manager only for the currently active round. Closing any such inventory is reported to its
 * round's game when that game is a GuiMinigame.
 */
package me.teldaro.chatgames.listeners

import me.teldaro.chatgames.ChatGamesPlugin
import me.teldaro.chatgames.game.GuiMinigame
import me.teldaro.chatgames.gui.ChatGameHolder

import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.inventory.InventoryClickEvent
import org.bukkit.event.inventory.InventoryCloseEvent
import org.bukkit.event.inventory.InventoryDragEvent

class GuiListener(private val plugin: ChatGamesPlugin) : Listener {

    @EventHandler
    fun onClick(event: InventoryClickEvent) {
        val holder = event.inventory.holder as? ChatGameHolder ?: return
        // Never let players move items in or out of a minigame inventory.
        event.isCancelled = true

        val player = event.whoClicked as? Player ?: return
        // Clicks in the player's own lower inventory, or outside the window where clickedInventory
        // is null, stay cancelled but are not forwarded.
        if (event.clickedInventory != event.inventory) return

        val round = holder.round
        // Ignore clicks on rounds that already ended or were superseded.
        if (round != plugin.manager.activeRound) {
            player.closeInventory()
            return
        }
        // rawSlot counts from zero in the top inventory, so it matches that inventory's slot
        // layout.
        plugin.manager.handleGuiClick(round, player, event.rawSlot)
    }

    @EventHandler
    fun onDrag(event: InventoryDragEvent) {
        if (event.inventory.holder is ChatGameHolder) event.isCancelled = true
    }

    @EventHandler
    fun onClose(event: InventoryCloseEvent) {
        // No active-round check here, so stale rounds still receive close notifications.
        val holder = event.inventory.holder as? ChatGameHolder ?: return
        val player = event.player as? Player ?: return
        (holder.round.game as? GuiMinigame)?.onClose(player, holder.round)
    }
}
