/*
 * Runs a pick-a-chest round in a chest GUI. createRound hides one prize slot and an empty set of
 * missed slots in the round's meta. open draws each player's view from that meta, and onClick
 * checks each pick against it. Misses go into the shared set and are pushed to every tracked view,
 * so all players see the same emptied chests. onClose drops a view and cleanup closes the rest,
 * while onLoad must run first to read rows, materials and the pick limit.
 */
package me.teldaro.chatgames.game.games

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import me.teldaro.chatgames.ChatGamesPlugin
import me.teldaro.chatgames.game.GameResult
import me.teldaro.chatgames.game.GameRound
import me.teldaro.chatgames.game.GuiMinigame
import me.teldaro.chatgames.game.Minigame
import me.teldaro.chatgames.gui.ChatGameHolder
import me.teldaro.chatgames.utils.MessageUtils
import org.bukkit.Bukkit
import org.bukkit.Material
import org.bukkit.entity.Player
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.ItemStack

/**
 * The Lucky Loot game. Several identical chests sit in a GUI; one of them is the prize.
 * The prize slot is chosen when the round is created.
 */
class LuckyLootGame(plugin: ChatGamesPlugin) : Minigame(plugin, "luckyloot"), GuiMinigame {

    /** player uuid -> the open view. */
    private val viewers = ConcurrentHashMap<UUID, Inventory>()

    /**
     * Clamped to 1..6 in onLoad, so a view has 9 to 54 slots.
     */
    private var rows = 3
    private var closedMaterial: Material = Material.CHEST
    private var dudMaterial: Material = Material.GRAY_STAINED_GLASS_PANE
    /**
     * Zero means no limit, and onLoad turns negative values into zero.
     */
    private var picksPerPlayer = 0

    override fun onLoad() {
        rows = config.getInt("gui.rows", 3).coerceIn(1, 6)
        closedMaterial = material(config.getString("gui.closed-item"), Material.CHEST)
        dudMaterial = material(config.getString("gui.opened-item"), Material.GRAY_STAINED_GLASS_PANE)
        picksPerPlayer = config.getInt("picks-per-player", 0).coerceAtLeast(0)
    }

    override fun createRound(): GameRound {
        val slots = rows * 9
        return GameRound(this).apply {
            // With 3 rows the prize is one of slots 0..26.
            meta["prize"] = (0 until slots).random()
            // Concurrent set of missed slots, read by open and written by onClick.
            meta["opened"] = ConcurrentHashMap.newKeySet<Int>()
            placeholders["%chests%"] = slots.toString()
        }
    }

    override fun canOpen(round: GameRound, player: Player): Boolean {
        // 0 = unlimited picks.
        if (picksPerPlayer <= 0) {
            return true
        }
        // A player with no recorded attempts counts as zero, so with a limit of 3 picks stop once
        // three are counted.
        val attempts = round.attempts[player.uniqueId] ?: 0
        return attempts < picksPerPlayer
    }

    override fun open(player: Player, round: GameRound) {
        val holder = ChatGameHolder(round)
        val title = MessageUtils.parse(
            MessageUtils.apply(config.getString("gui.title") ?: "&8Lucky Loot", round.placeholders),
            player
        )
        val inventory = Bukkit.createInventory(holder, rows * 9, title)
        holder.attach(inventory)

        // Slots already missed are drawn as empty, so a player who opens late sees the round as it
        // stands.
        val opened = openedSlots(round)
        for (slot in 0 until rows * 9) {
            inventory.setItem(slot, if (slot in opened) dudItem() else closedItem(slot))
        }
        viewers[player.uniqueId] = inventory
        player.openInventory(inventory)
    }

    override fun onClick(round: GameRound, player: Player, slot: Int): GameResult {
        // Clicks outside the chest grid are ignored and not counted.
        if (slot !in 0 until rows * 9) {
            return GameResult.IGNORE
        }
        val opened = openedSlots(round)
        if (slot in opened) {
            return GameResult.IGNORE // already opened, can't repick
        }
        // Picks are only counted when a pick limit is set.
        if (picksPerPlayer > 0) {
            // This runs before the prize check, so a winning pick also uses up a pick.
            round.countAttempt(player.uniqueId)
        }

        val prize = round.meta["prize"] as? Int
        if (slot == prize) {
            return GameResult.CORRECT
        }

        // Only misses are recorded, because a prize pick has already returned above.
        opened.add(slot)
        viewers.values.forEach { it.setItem(slot, dudItem()) }

        // Checked again after this pick is counted, so with a limit of 2 the second miss closes
        // the view and sends the out-of-picks message.
        if (picksPerPlayer > 0 && !canOpen(round, player)) {
            player.closeInventory()
            plugin.messages.send(player, "gui-out-of-picks")
        }
        return GameResult.WRONG
    }

    override fun onClose(player: Player, round: GameRound) {
        viewers.remove(player.uniqueId)
    }

    override fun cleanup(round: GameRound) {
        viewers.keys.mapNotNull { Bukkit.getPlayer(it) }.forEach {
            // Only closes a player whose top inventory still belongs to a chat game.
            if (it.openInventory.topInventory.holder is ChatGameHolder) {
                it.closeInventory()
            }
        }
        viewers.clear()
    }

    @Suppress("UNCHECKED_CAST")
    private fun openedSlots(round: GameRound) = round.meta["opened"] as MutableSet<Int>

    private fun closedItem(slot: Int): ItemStack {
        val item = ItemStack(closedMaterial)
        val name = config.getString("gui.closed-name") ?: "&eChest #%number%"
        // Display numbers start at 1, so slot 0 is shown as chest 1.
        item.editMeta { it.displayName(MessageUtils.parse(name.replace("%number%", (slot + 1).toString()))) }
        return item
    }

    private fun dudItem(): ItemStack {
        val item = ItemStack(dudMaterial)
        val name = config.getString("gui.opened-name") ?: "&8Empty"
        item.editMeta { it.displayName(MessageUtils.parse(name)) }
        return item
    }

    private fun material(name: String?, fallback: Material): Material {
        // The name is trimmed and upper-cased before lookup, so " chest " finds CHEST, and a
        // missing or unknown name gives the fallback.
        return name?.trim()?.uppercase()?.let { Material.matchMaterial(it) } ?: fallback
    }
}
