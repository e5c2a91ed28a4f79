/*
 * Runs a Bukkit chat-game round in which players open an inventory board and click the slot
 * holding the announced target item. onLoad reads the item pool and board settings from config.
 * createRound then builds a shuffled board and stores its layout, target, copy count and
 * per-player progress in the round's meta map, which open and onClick read back later. A wrong
 * click spends one of the player's limited picks, and canOpen turns away players who have none
 * left. On multi-target boards each player must find every copy, tracked per player by claimCopy,
 * before the round reports CORRECT.
 */
package me.teldaro.chatgames.game.games

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ThreadLocalRandom
import me.teldaro.chatgames.ChatGamesPlugin
import me.teldaro.chatgames.game.GameResult
import me.teldaro.chatgames.game.GameRound
import me.teldaro.chatgames.game.GuiMinigame
import me.teldaro.chatgames.game.Minigame
import me.teldaro.chatgames.gui.ChatGameHolder
import me.teldaro.chatgames.utils.MessageUtils
import me.teldaro.chatgames.utils.randomInt
import net.kyori.adventure.text.Component
import org.bukkit.Bukkit
import org.bukkit.Material
import org.bukkit.entity.Player
import org.bukkit.inventory.ItemStack

/**
 * Players pick the announced target item from a GUI board of random items.
 * A wrong pick costs one of the player's picks; on multi-target boards every
 * copy of the target has to be found.
 */
class ItemPickGame(plugin: ChatGamesPlugin) : Minigame(plugin, "itempick"), GuiMinigame {

    /**
     * Materials that boards are drawn from; onLoad fills it, and until then createRound returns
     * null because it needs at least two distinct materials.
     */
    private var pool: List<Material> = emptyList()

    private var rows = 6
    private var fillAllSlots = true
    private var minOptions = 5
    private var maxOptions = 12
    /**
     * Wrong picks allowed per player; 0 means unlimited, because canOpen and onClick both skip the
     * limit then.
     */
    private var picksPerPlayer = 1

    // Multi-target ("find X more of them") round settings.
    private var multiChance = 0.3
    private var minCopies = 2
    private var maxCopies = 3

    override fun onLoad() {
        // Unknown names are dropped by mapNotNull, and non-item or air materials are filtered out;
        // if nothing survives, the fallback below uses every non-legacy item.
        val configured = config.getStringList("item-pool").mapNotNull {
            Material.matchMaterial(it.trim().uppercase())
        }.filter { it.isItem && !it.isAir }

        pool = configured.ifEmpty {
            Material.values().filter { it.isItem && !it.isAir && !it.isLegacy }
        }

        rows = config.getInt("gui.rows", 6).coerceIn(1, 6)
        fillAllSlots = config.getBoolean("options.fill-all-slots", true)
        minOptions = config.getInt("options.min", 5).coerceAtLeast(2)
        // Read after minOptions, so it is clamped against the already-clamped lower bound; e.g.
        // min 8 and max 4 gives max 8.
        maxOptions = config.getInt("options.max", 12).coerceAtLeast(minOptions)
        picksPerPlayer = config.getInt("picks-per-player", 1).coerceAtLeast(0)

        multiChance = config.getDouble("multi-target.chance", 0.3).coerceIn(0.0, 1.0)
        // At least 2, since a single copy is just a normal round.
        minCopies = config.getInt("multi-target.min-copies", 2).coerceAtLeast(2)
        maxCopies = config.getInt("multi-target.max-copies", 3).coerceAtLeast(minCopies)
    }

    override fun createRound(): GameRound? {
        // At least two distinct materials are needed so the board can hold something besides the
        // target.
        if (pool.distinct().size < 2) return null

        // Board size follows the rows, e.g. 6 rows give 54 slots; with fill-all-slots every slot
        // gets an item even when the pool is smaller, because buildOptions pads it with repeats.
        val boardSlots = rows * 9
        val optionCount = if (fillAllSlots) {
            boardSlots
        } else {
            randomInt(minOptions, maxOptions).coerceAtMost(minOf(boardSlots, pool.size))
        }

        val options = buildOptions(optionCount).toMutableList()
        // buildOptions puts one shuffled distinct material first, and that one becomes the target.
        val target = options.first()

        // Occasionally one board has several matching items — find all of them.
        val copies = rollCopies(options.size)
        // Index 0 is excluded so the original target stays put; e.g. copies 3 overwrites two other
        // random positions, giving three target entries.
        if (copies > 1) {
            (1 until options.size).shuffled().take(copies - 1).forEach { options[it] = target }
        }

        // Scatter the items across random slots.
        val layout = HashMap<Int, String>()
        // options.size never exceeds boardSlots, so each option gets its own slot, and unused
        // slots stay empty in the GUI.
        val slots = (0 until boardSlots).shuffled().take(options.size)
        options.forEachIndexed { index, material -> layout[slots[index]] = material.name }

        val round = GameRound(this)
        round.meta["layout"] = layout
        round.meta["target"] = target.name
        round.meta["copies"] = copies
        round.meta["progress"] = ConcurrentHashMap<UUID, MutableSet<Int>>()
        round.placeholders["%item%"] = prettyName(target)
        round.placeholders["%item_key%"] = target.name.lowercase()
        round.placeholders["%options%"] = options.size.toString()
        round.placeholders["%copies%"] = copies.toString()
        return round
    }

    private fun rollCopies(boardSize: Int): Int {
        // The board needs room for minCopies targets plus at least one other item; e.g. minCopies
        // 2 needs a board of 3 or more.
        if (multiChance <= 0.0 || boardSize < minCopies + 1) return 1
        if (ThreadLocalRandom.current().nextDouble() >= multiChance) return 1
        // Capped at boardSize - 1 so at least one non-target item remains.
        return randomInt(minCopies, maxCopies).coerceAtMost(boardSize - 1)
    }

    override fun announcement(round: GameRound): List<Component> {
        val copies = round.meta["copies"] as? Int ?: 1
        // Falls back to the normal announcement when copies is 1 or when no announce-multi message
        // is configured.
        if (copies > 1 && (config.isList("announce-multi") || config.isString("announce-multi"))) {
            return lines("announce-multi", round.placeholders)
        }
        return super.announcement(round)
    }

    private fun buildOptions(count: Int): List<Material> {
        val distinct = pool.distinct().shuffled()
        if (distinct.size >= count) return distinct.take(count)

        // Pool smaller than the board — pad with random repeats so every slot is filled.
        val options = distinct.toMutableList()
        while (options.size < count) {
            // The index range starts at 1, so the first entry, which becomes the target, is left
            // out of the repeats; the pool check in createRound keeps distinct.size - 1 at 1 or
            // more.
            options.add(distinct[randomInt(1, distinct.size - 1)])
        }
        return options
    }

    override fun canOpen(round: GameRound, player: Player): Boolean {
        // Out-of-picks players are turned away before the GUI ever opens.
        return picksPerPlayer <= 0 || (round.attempts[player.uniqueId] ?: 0) < picksPerPlayer
    }

    override fun open(player: Player, round: GameRound) {
        val layout = round.meta["layout"] as? Map<Int, String> ?: return

        val holder = ChatGameHolder(round)
        val titleTemplate = config.getString("gui.title") ?: "&8Pick: %item%"
        val title = MessageUtils.parse(MessageUtils.apply(titleTemplate, round.placeholders), player)
        val inventory = Bukkit.createInventory(holder, rows * 9, title)
        holder.attach(inventory)

        val hideNames = config.getBoolean("gui.hide-item-names", false)
        // Slots this player has already claimed are drawn as the found marker, so reopening the
        // board keeps their progress visible.
        val found = progress(round)[player.uniqueId].orEmpty()

        for ((slot, materialName) in layout) {
            if (slot in found) {
                // Already discovered (multi-target boards): show as collected.
                inventory.setItem(slot, foundItem())
                continue
            }
            // The layout stores material names, so a name that no longer matches is skipped and
            // its slot stays empty.
            val material = Material.matchMaterial(materialName) ?: continue
            val stack = ItemStack(material)
            if (hideNames) {
                stack.editMeta { meta -> meta.displayName(MessageUtils.parse("&7???")) }
            }
            inventory.setItem(slot, stack)
        }

        player.openInventory(inventory)
    }

    override fun onClick(round: GameRound, player: Player, slot: Int): GameResult {
        val layout = round.meta["layout"] as? Map<Int, String> ?: return GameResult.IGNORE
        val materialName = layout[slot] ?: return GameResult.IGNORE
        val target = round.meta["target"] as? String ?: return GameResult.IGNORE

        // Target clicks never count as attempts; claimCopy decides between CORRECT and IGNORE.
        if (materialName == target) {
            return claimCopy(round, player, slot)
        }

        if (picksPerPlayer > 0) {
            // The attempt is counted before canOpen is checked again, so a failing check means
            // this click used the last pick.
            round.countAttempt(player.uniqueId)
            if (!canOpen(round, player)) {
                // That was your last pick.
                player.closeInventory()
                plugin.messages.send(player, "gui-out-of-picks")
                return GameResult.WRONG
            }
        }
        plugin.messages.send(player, "gui-wrong-pick")
        return GameResult.WRONG
    }

    /** Counts one found item; only the final copy completes the round. */
    private fun claimCopy(round: GameRound, player: Player, slot: Int): GameResult {
        val copies = round.meta["copies"] as? Int ?: 1
        // Single-target boards win on the first correct click without touching progress.
        if (copies <= 1) return GameResult.CORRECT

        val found = progress(round).computeIfAbsent(player.uniqueId) {
            ConcurrentHashMap.newKeySet<Int>()
        }
        // Clicking an already-claimed slot again does nothing, so one copy cannot be counted
        // twice.
        if (!found.add(slot)) return GameResult.IGNORE

        // Replaces the clicked item in the open GUI so the player sees it as collected.
        player.openInventory.topInventory.setItem(slot, foundItem())

        // e.g. with copies 3, the first two finds return IGNORE and send a progress message, and
        // the third returns CORRECT.
        if (found.size >= copies) return GameResult.CORRECT

        // The progress message is optional; without this config key the player sees only the found
        // marker.
        config.getString("multi-target.progress-message")?.let { template ->
            val placeholders = round.placeholders + mapOf(
                "%found%" to found.size.toString(),
                "%copies%" to copies.toString(),
                "%remaining%" to (copies - found.size).toString()
            )
            player.sendMessage(MessageUtils.parse(MessageUtils.apply(template, placeholders), player))
        }
        return GameResult.IGNORE
    }

    /**
     * Creates the progress map if meta lacks it, so open and claimCopy still work on a round whose
     * meta has no progress entry.
     */
    @Suppress("UNCHECKED_CAST")
    private fun progress(round: GameRound): ConcurrentHashMap<UUID, MutableSet<Int>> =
        round.meta.getOrPut("progress") { ConcurrentHashMap<UUID, MutableSet<Int>>() }
            as ConcurrentHashMap<UUID, MutableSet<Int>>

    private fun foundItem(): ItemStack {
        // Falls back to a lime stained glass pane when the key is missing or names no material.
        val material = config.getString("multi-target.found-item")
            ?.let { Material.matchMaterial(it.trim().uppercase()) }
            ?: Material.LIME_STAINED_GLASS_PANE
        val stack = ItemStack(material)
        val name = config.getString("multi-target.found-name") ?: "&aFound!"
        stack.editMeta { meta -> meta.displayName(MessageUtils.parse(name)) }
        return stack
    }

    /**
     * e.g. DIAMOND_SWORD becomes "Diamond Sword".
     */
    private fun prettyName(material: Material): String {
        return material.name.lowercase().split('_')
            .joinToString(" ") { word -> word.replaceFirstChar { it.uppercase() } }
    }

    override fun onClose(player: Player, round: GameRound) {
        // Uses the GuiMinigame implementation of onClose.
        super<GuiMinigame>.onClose(player, round)
    }
}
