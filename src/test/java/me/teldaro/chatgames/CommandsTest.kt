/*
 * Checks what each /chatgames subcommand prints, and to whom, by feeding lines through run().
 * run() returns only the output printed since the call, so each assertion sees a single step. A
 * line starting "name:" comes from that player and a bare line from the console, while "op" and
 * "tab" lines change or query a player. Settings written with file() take effect only at the next
 * start() or "chatgames reload", so the tests write them before one of those.
 */
package me.teldaro.chatgames

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CommandsTest : PluginTest() {

    @Test
    fun `help lists the player commands, and admins also get the admin ones`() {
        start("p1", "p2")
        // Making p2 an operator is what lets it see the admin subcommands; p1 stays a plain player
        // for contrast.
        run("op p2")
        val help = run("p1: /chatgames")
        // p1 has no admin rights, so its help must list the player lines and leave out "/chatgames
        // start".
        assertTrue(help.has("[p1] /chatgames top [game]") && !help.has("/chatgames start"))
        // An unknown subcommand is expected to answer with the help, here including resetstats
        // because p2 is op.
        assertTrue(run("p2: /chatgames nonsense").has("[p2] /chatgames resetstats"))
    }

    @Test
    fun `info shows the running round, or that none runs`() {
        // With auto-start off, no automatic round can be running when info is first asked.
        file("config.yml", "auto-start: false")
        start("p1")
        assertTrue(run("chatgames info").has("[console] [ChatGames] No game is running."))
        run("chatgames start reverse")
        // A player asking for the current round gets a line that starts with "Type ", not the
        // console's "Running now" summary checked next.
        assertTrue(run("p1: /chatgames current").has("[p1] Type "))
        assertTrue(run("chatgames info").has("[console] [ChatGames] Running now: Reverse"))
    }

    @Test
    fun `toggle mutes a player across restarts, unless toggling is off`() {
        start("p1")
        assertTrue(run("p1: /chatgames toggle").has("[p1] [ChatGames] Chat games are hidden for you now."))
        // restart shuts the server down and builds a new one, so the mute can only survive if it
        // was stored.
        restart("p1")
        // No line for p1 means the muted player was skipped when the round was announced.
        assertFalse(run("chatgames start math").any { it.startsWith("[p1]") })
        // The console is refused because it has no per-player setting to toggle.
        assertTrue(run("chatgames toggle").has("[console] [ChatGames] Only players can use this."))
        // The new setting is read only on reload, which is why the reload line follows.
        file("config.yml", "allow-toggle: false")
        run("chatgames reload")
        assertTrue(run("p1: /chatgames toggle").has("[p1] [ChatGames] Toggling chat games is turned off."))
    }

    @Test
    fun `stats show wins and best times by name, and answer unknown players and disabled stats`() {
        start("p1", "p2")
        win("math", "p1")
        // Asking for "P1" checks that the lookup ignores case, since the reply names the stored
        // "p1".
        val stats = run("p2: /chatgames stats P1")
        assertTrue(stats.has("[p2] [ChatGames] p1 - 1 wins"))
        // The decimal mark may be a dot or a comma, so the time is matched either way with two
        // decimals.
        assertTrue(stats.any { Regex("\\[p2] \\[ChatGames] Math: 1 wins, best \\d+[.,]\\d\\ds").matches(it) })
        // With no name given, the asking player's own stats are shown, and p2 has never won.
        assertTrue(run("p2: /chatgames stats").has("No statistics for p2."))
        assertTrue(run("chatgames stats nobody").has("No statistics for nobody."))
        file("config.yml", "stats: {enabled: false}")
        run("chatgames reload")
        assertTrue(run("p1: /chatgames stats").has("Statistics are turned off."))
    }

    @Test
    fun `top ranks players by wins, overall or per game, within the clamped size`() {
        // A leaderboard size of 0 is expected to be clamped up to 1, so the list below stops at
        // "#1".
        file("config.yml", "stats: {leaderboard-size: 0}")
        start("p1", "p2")
        win("math", "p1")
        win("math", "p2")
        win("reverse", "p2")
        val top = run("chatgames top")
        // Overall ranking adds up every game: p2 has 2 wins (math and reverse) against p1's 1, and
        // no "#2" line fits the clamped size.
        assertTrue(top.has("Top players - All games") && top.has("#1 p2 - 2 wins") && !top.has("#2"))
        // Per-game ranking counts only that game's wins, so p2 leads reverse with 1.
        assertTrue(run("chatgames top reverse").has("#1 p2 - 1 wins"))
        assertTrue(run("chatgames top nosuch").has("Unknown game: nosuch"))
        // A known game with no wins gets its own reply, separate from the unknown-game one.
        assertTrue(run("chatgames top unscramble").has("Nobody has won yet."))
    }

    @Test
    fun `list shows every game to admins only`() {
        // Both values must come back in the list, so the per-game file is read for enabled and
        // weight.
        file("games/trivia.yml", "enabled: false\nweight: 2.5")
        start("p1")
        val list = run("chatgames games")
        // Counting only lines that start "[console]" keeps anything sent to p1 out of the total.
        assertEquals(10, list.count { it.startsWith("[console]") })
        assertTrue(list.has("Trivia (trivia) disabled weight 2.5 timeout 60s") && list.has("Math (math) enabled"))
        // list is admin-only, and p1 was never made op.
        assertTrue(run("p1: /chatgames list").has("[p1] [ChatGames] You do not have permission to do that."))
    }

    @Test
    fun `storage names the backend and runs the health check`() {
        start()
        val out = run("chatgames db")
        // With no storage section written, the default backend and its file name are expected.
        assertTrue(out.has("Storage: SQLITE (stats.db)") && out.has("- connected in "))
        // @TempDir gives every test an empty folder, so a fresh database holds no players.
        assertTrue(out.has("- read back OK in ") && out.has("- stored players: 0"))
    }

    @Test
    fun `reload picks up edits made on disk`() {
        start()
        // These files are changed while the plugin runs; only reload should pick them up.
        file("games/math.yml", "display-name: Sums")
        file("messages.yml", "reloaded: 'Done!'")
        // The reload confirmation already uses the edited text, so messages are reloaded before
        // the reply is sent.
        assertTrue(run("chatgames reload").has("[console] [ChatGames] Done!"))
        assertTrue(run("chatgames list").has("Sums (math)"))
    }

    @Test
    fun `resetstats wipes stats in memory and storage but keeps toggles`() {
        start("p1")
        win("math", "p1")
        run("p1: /chatgames toggle")
        assertTrue(run("chatgames resetstats").has("All statistics were reset."))
        // A null result means the player's record is gone, not merely zeroed.
        assertNull(plugin.stats.of(uuid("p1")))
        restart("p1")
        // Still null after a restart, so the reset also reached storage and was not just cleared
        // in memory.
        assertNull(plugin.stats.of(uuid("p1")))
        // The mute set before the reset survives, since resetstats leaves toggles alone.
        assertFalse(plugin.toggles.receives(server.player("p1")))
    }

    @Test
    fun `tab completes subcommands by permission, game ids and player names`() {
        start("p1", "p2")
        // Without op, "stats" is the only subcommand beginning with "s" that p1 may use.
        assertTrue(run("tab p1 /chatgames s").has("[p1] tab: stats"))
        run("op p1")
        // After op, the admin subcommands beginning with "s" are offered too, in this order.
        assertTrue(run("tab p1 /chatgames s").has("[p1] tab: stats, start, stop, storage"))
        // After "top", the argument completes from game ids.
        assertTrue(run("tab p1 /chatgames top h").has("[p1] tab: hotcold"))
        // The typed "P" is capital, yet both lower-case names match, so name completion ignores
        // case.
        assertTrue(run("tab p1 /chatgames stats P").has("[p1] tab: p1, p2"))
    }

    @Test
    fun `admin commands refuse players without the permission`() {
        start("p1")
        for (command in listOf("start", "stop", "reload", "storage", "resetstats")) {
            // Passing the command as the assertion message names the subcommand that failed.
            assertTrue(run("p1: /chatgames $command").has("[p1] [ChatGames] You do not have permission"), command)
        }
        // None of the refused commands may leave a round behind; a refused "start" above must not
        // have started one.
        assertNull(plugin.manager.activeRound)
    }
}
