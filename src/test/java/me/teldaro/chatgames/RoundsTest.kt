/*
 * Follows rounds from enabling to their end: which files enabling writes, automatic scheduling and
 * who hears it, timeouts, each chat game's winning answer, attempt limits and hidden wrong lines,
 * permission and world checks, rewards, and the start and stop commands. Settings go in through
 * file() before start or reload. ticks() drives time at 20 ticks a second, and the round property
 * reads the live round, failing if none runs.
 */
package me.teldaro.chatgames

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RoundsTest : PluginTest() {

    @Test
    fun `enabling writes the files, opens the storage and registers the command, and stop disables`() {
        // messages.yml is written before the first start, to check that enabling keeps an existing
        // file.
        file("messages.yml", "prefix: '[Edited] '")
        start()
        assertTrue(seen("[INFO] [ChatGames] ChatGames enabled with 9 active minigames."))
        // The edited file must come back byte for byte, so enabling writes bundled files only
        // where none exist.
        assertEquals("prefix: '[Edited] '", File(data, "messages.yml").readText())
        // One file per game, matching the 9 minigames in the log line above.
        assertEquals(9, File(data, "games").list()!!.size)
        assertTrue(File(data, "config.yml").exists() && File(data, "stats.db").exists())
        // The edited prefix is used at once in the command reply.
        assertTrue(run("chatgames start math").has("[console] [Edited] Started Math."))
        server.shutdown()
        assertTrue(seen("[INFO] [ChatGames] ChatGames disabled."))
    }

    @Test
    fun `automatic rounds reach eligible players only`() {
        // A zero interval makes a round due right away; the other two settings decide who may hear
        // it.
        file("config.yml", """
            interval: {min-seconds: 0, max-seconds: 0}
            disabled-worlds: [lobby]
            require-receive-permission: true
        """)
        start("p1", "p3", "p4")
        // p2 joins world "Lobby" while the config says "lobby", so world matching ignores case.
        run("join p2 Lobby", "p3: /chatgames toggle")
        // p4 is denied the receive permission that the config now requires.
        server.player("p4").setPermission("chatgames.receive", false)
        // 20 ticks is one second, enough for the zero interval to fire a round.
        val out = ticks(20)
        assertNotNull(plugin.manager.activeRound)
        assertTrue(out.has("[p1] sound block.note_block.pling"))
        // Each of the three is kept out for its own reason: disabled world, toggled off, or
        // missing permission.
        assertFalse(out.any { it.startsWith("[p2]") || it.startsWith("[p3]") || it.startsWith("[p4]") })
    }

    @Test
    fun `automatic rounds wait for enough players and stay off without auto-start`() {
        // With only p1 online, the two-player minimum must hold rounds back for the 60 ticks
        // below.
        file("config.yml", "interval: {min-seconds: 0, max-seconds: 0}\nmin-online-players: 2")
        start("p1")
        ticks(60)
        assertNull(plugin.manager.activeRound)
        run("join p2")
        ticks(20)
        assertNotNull(plugin.manager.activeRound)
        // This write replaces the whole config.yml, so only auto-start and the interval are set
        // from here on.
        file("config.yml", "auto-start: false\ninterval: {min-seconds: 0, max-seconds: 0}")
        run("chatgames reload")
        ticks(60)
        assertNull(plugin.manager.activeRound)
    }

    @Test
    fun `a round without a winner times out with the answer and the next one is scheduled`() {
        start("p1")
        run("chatgames start math")
        // The answer is read while the round still exists, since round fails once it has ended.
        val answer = round.answer
        // 60 * 20 ticks is 60 seconds at 20 ticks a second, enough for the round to pass its
        // timeout.
        val out = ticks(60 * 20)
        assertTrue(out.any { it.startsWith("[p1] Time is up!") && it.endsWith("= $answer") })
        assertTrue(out.has("[p1] sound block.note_block.bass"))
        assertNull(plugin.manager.activeRound)
        // After a timeout the next automatic round is planned, so info reports a countdown.
        assertTrue(run("chatgames info").has("The next game starts in"))
    }

    @Test
    fun `each chat game is won by the answer its announcement leads to`() {
        start("p1")
        // Each game maps to the placeholder that carries its answer in the announcement.
        val answers = mapOf(
            "unscramble" to "%word%", "reverse" to "%word%", "math" to "%result%",
            "fasttype" to "%sentence%", "reaction" to "%token%", "hotcold" to "%number%",
        )
        for ((game, placeholder) in answers) {
            run("chatgames start $game")
            // The answer comes from the announced placeholder rather than round.answer, so the
            // test shows that what players are told is enough to win.
            val out = run("p1: ${round.placeholders[placeholder]}")
            assertNull(plugin.manager.activeRound, game)
            assertTrue(out.has("[p1] p1 "), game)
            // Every game is played once, so each per-game count is exactly 1.
            assertEquals(1, plugin.stats.of(uuid("p1"))!!.winsPerGame[game], game)
        }
    }

    @Test
    fun `trivia takes any listed answer, and wrong lines count toward max-attempts and may be hidden`() {
        // One question with two accepted answers, the second with a space in it, and a limit of
        // two attempts.
        file("games/trivia.yml", """
            max-attempts: 2
            questions:
              - {question: Pick one, answers: [alpha, beta gamma], hint: greek}
        """)
        // Wrong answers are to be hidden from chat during a round.
        file("config.yml", "chat: {cancel-wrong-answers: true}")
        start("p1", "p2")
        run("chatgames start trivia")
        // Server.chat prints a "[chat]" line only for an uncancelled event, so no such line means
        // both wrong lines were hidden.
        assertFalse(run("p1: nope", "p1: still nope").has("[chat]"))
        // p1's third line is right but past max-attempts: it passes through as plain chat and does
        // not win.
        val overLimit = run("p1: alpha")
        assertTrue(overLimit.has("[chat] <p1> alpha"))
        assertNotNull(plugin.manager.activeRound)
        // "BetaGamma" is expected to match "beta gamma", so case and spaces are ignored when
        // comparing.
        val won = run("p2: BetaGamma")
        // The winning line is cancelled too, so it never shows as chat.
        assertTrue(won.has("[p2] p2 answered right") && !won.has("[chat]"))
    }

    @Test
    fun `players in disabled worlds or without the play permission cannot answer`() {
        // The Nether is off limits, and answering now needs the play permission.
        file("config.yml", "disabled-worlds: [nether]\nrequire-play-permission: true")
        start("p1", "p3")
        run("join p2 Nether")
        server.player("p3").setPermission("chatgames.play", false)
        run("chatgames start math")
        val answer = round.answer
        // p3 lacks the permission, so its right answer goes through as ordinary chat.
        assertTrue(run("p2: $answer", "p3: $answer").has("[chat] <p3> $answer"))
        assertNotNull(plugin.manager.activeRound)
        // p1 meets both rules, so the same answer wins for it.
        assertTrue(run("p1: $answer").has("[p1] p1 solved"))
    }

    @Test
    fun `a win is announced, recorded and rewarded`() {
        // Reward entries come in four forms: a plain command, one with a leading slash, a group
        // with chance 0, and a group with chance 1 that has a single command.
        file("config.yml", """
            default-rewards:
              commands:
                - give %player% diamond 1
                - /say %uuid%
                - {chance: 0, commands: [never]}
                - {chance: 1, command: always %player%}
        """)
        start("p1")
        run("chatgames start math")
        val answer = round.answer
        val out = run("p1: $answer")
        // The solve line carries the time with two decimals (dot or comma) and ends with the
        // answer.
        assertTrue(out.any { it.matches(Regex("\\[p1] p1 solved it in \\d+[.,]\\d\\ds: .* = $answer")) })
        assertTrue(out.has("[p1] sound entity.player.levelup"))
        // The leading slash is dropped, and %uuid% becomes the name-based UUID that uuid() also
        // computes.
        assertTrue(out.has("[server] ran: give p1 diamond 1") && out.has("[server] ran: say ${uuid("p1")}"))
        // The chance-1 group always runs and the chance-0 group never does.
        assertTrue(out.has("[server] ran: always p1") && !out.has("never"))
        val stats = plugin.stats.of(uuid("p1"))!!
        assertEquals(1, stats.winsPerGame["math"])
        assertNotNull(stats.bestMillis["math"])
    }

    @Test
    fun `start runs the named or a random game and answers every refusal`() {
        // An empty word list leaves Unscramble nothing to ask, so it cannot start.
        file("games/unscramble.yml", "words: []")
        start()
        assertTrue(run("chatgames start nosuch").has("Unknown game: nosuch"))
        assertTrue(run("chatgames start unscramble").has("The game could not start."))
        // With no game named, the reply reads "random" instead of a game name.
        assertTrue(run("chatgames start").has("Started random."))
        assertTrue(run("chatgames start math").has("A game is already running."))
    }

    @Test
    fun `a random start falls back to another game when the picked one cannot start`() {
        // Unscramble outweighs everything at 1000 but cannot start, and every other game except
        // math is disabled, so math is the only game that can run.
        file("games/unscramble.yml", "words: []\nweight: 1000")
        for (game in listOf("reverse", "fasttype", "trivia", "reaction", "hotcold", "itempick", "luckyloot")) {
            file("games/$game.yml", "enabled: false")
        }
        start()
        // Three rounds make it unlikely that math was picked first by chance each time; each is
        // stopped so the next start is not refused.
        repeat(3) {
            run("chatgames start")
            assertEquals("math", round.game.id)
            run("chatgames stop")
        }
    }

    @Test
    fun `stop cancels the round and tells everyone`() {
        start("p1")
        run("chatgames start math")
        val out = run("chatgames stop")
        assertTrue(out.has("[p1] [ChatGames] Math was cancelled.") && out.has("[console] [ChatGames] The game was stopped."))
        assertNull(plugin.manager.activeRound)
        // cancel is checked as another name for stop and, with nothing left to stop, gets the
        // no-game reply.
        assertTrue(run("chatgames cancel").has("No game is running."))
    }
}
