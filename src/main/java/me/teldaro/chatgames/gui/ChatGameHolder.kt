package me.teldaro.chatgames.gui

import me.teldaro.chatgames.game.GameRound

import org.bukkit.inventory.Inventory
import org.bukkit.inventory.InventoryHolder

/**
 * Inventory holder that ties an open GUI back to the round that opened it.
 * All click/close events are matched against this holder so the plugin only
 * ever reacts to its own minigame inventories.
 */
class ChatGameHolder(val round: GameRound) : InventoryHolder {

    private var attachedInventory: Inventory? = null

    /**
     * Call this right after creating the inventory with this holder; until then getInventory
     * throws.
     */
    fun attach(inventory: Inventory) {
        attachedInventory = inventory
    }

    /**
     * Fails fast instead of returning null, so a holder used before attach is caught at once.
     */
    override fun getInventory(): Inventory =
        attachedInventory ?: throw IllegalStateException("Inventory not attached yet")
}
