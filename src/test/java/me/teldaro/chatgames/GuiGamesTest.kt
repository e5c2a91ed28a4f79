/*
 * Plays the two chest-menu games with click, close and drag lines, reading the round's meta map to
 * find the right slots. In Lucky Loot, a wrong pick uses up the picker's allowance and turns the
 * slot into a grey pane that every viewer sees. Picking the prize ends the round and runs its
 * reward. In Item Pick, a multi-target board is won only when every copy of the target is found,
 * and found slots stay marked across a close and reopen.
 */
package me.teldaro.chatgames

import org.bukkit.Material
import org.bukkit.event.inventory.InventoryDragEvent
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class GuiGamesTest : PluginTest() {

    @Test
    fun `lucky loot is played in the chest until the prize is picked`() {
        // A single pick each means one wrong click uses up p1's whole allowance.
        file("games/luckyloot.yml", "picks-per-player: 1")
        start("p1", "p2")
        // p2 uses "join" where p1 uses "play"; both must open the same chest.
        run("chatgames start luckyloot", "p1: /chatgames play", "p2: /chatgames join")
        val prize = round.meta["prize"] as Int
        // The slot after the prize, wrapped over slots 0 to 26: prize 26 gives dud 0, so it never
        // equals the prize.
        val dud = (prize + 1) % 27

        val wrong = run("click p1 $dud")
        // p2 sees p1's reveal in its own open view, so both players look at one shared chest.
        assertTrue(wrong.has("[p2] slot $dud = GRAY_STAINED_GLASS_PANE(Empty)"))
        assertTrue(wrong.has("[p1] [ChatGames] That was your last pick.") && wrong.has("[p1] closed Lucky Loot"))
        assertTrue(wrong.has("[p1] sound entity.villager.no"))
        assertTrue(run("p1: /chatgames play").has("[p1] [ChatGames] You have no picks left in this round."))

        val view = server.player("p2").openInventory
        // The event is fired straight through the plugin manager; a cancelled drag means items
        // cannot be dragged out of the chest.
        val drag = InventoryDragEvent(view).also { server.pluginManager.callEvent(it) }
        assertTrue(drag.isCancelled)
        // p2 also has one pick and still wins below, so clicking an already revealed slot must not
        // spend it.
        run("click p2 $dud")
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, view.topInventory.getItem(dud).type)

        val won = run("click p2 $prize")
        assertTrue(won.has("[p2] p2 opened the lucky chest") && won.has("[p2] closed Lucky Loot"))
        // The prize reward reaches the server as a console command, and no command mentioning
        // diamond is run.
        assertTrue(won.has("[server] ran: give p2 gold_ingot 5") && !won.has("diamond"))
        assertNull(plugin.manager.activeRound)
    }

    @Test
    fun `item pick on a multi-target board needs every copy, and a wrong pick costs a pick`() {
        // Three items, two picks, a board of exactly three entries, and a target that is always
        // placed exactly twice (chance 1.0, min and max copies 2).
        file("games/itempick.yml", """
            item-pool: [diamond, emerald, apple]
            picks-per-player: 2
            options: {fill-all-slots: false, min: 3, max: 3}
            multi-target: {chance: 1.0, min-copies: 2, max-copies: 2}
        """)
        start("p1")
        val announced = run("chatgames start itempick")
        // The announcement reflects the copy count, here 2.
        assertTrue(announced.has("[p1] Find all 2 "))
        run("p1: /chatgames play")
        @Suppress("UNCHECKED_CAST")
        val layout = round.meta["layout"] as Map<Int, String>
        // Destructuring into two values relies on exactly two slots holding the target, as the min
        // and max copies of 2 require.
        val (first, second) = layout.filterValues { it == round.meta["target"] }.keys.toList()
        // Any slot on the layout that does not hold the target serves as the wrong pick.
        val other = layout.keys.first { it != first && it != second }

        val found = run("click p1 $first")
        assertTrue(found.has("[p1] Found 1/2! 1 more to go.") && found.has("[p1] slot $first = LIME_STAINED_GLASS_PANE(Found!)"))
        // Clicking a slot that was already found must not count as a second find.
        assertTrue(run("click p1 $first").none { "Found" in it })
        val wrong = run("click p1 $other")
        assertTrue(wrong.has("[p1] [ChatGames] Wrong pick!") && wrong.has("[p1] sound entity.villager.no"))
        // After closing, reopening with play must show the first find still marked, so progress
        // belongs to the round and not to the open view.
        assertTrue(run("close p1", "p1: /chatgames play").has("$first=LIME_STAINED_GLASS_PANE(Found!)"))
        // One copy is still hidden, so the round must go on.
        assertNotNull(plugin.manager.activeRound)
        assertTrue(run("click p1 $second").has("[p1] p1 found the "))
    }
}
