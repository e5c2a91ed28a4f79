/*
 * Covers the rule-level helpers. Message formatting applies the prefix, legacy, hex and
 * MiniMessage codes, placeholders, divider and fill widths, and silences messages left empty.
 * Reward table parsing and rolling, weighted picking, and Hot or Cold feedback bands and attempt
 * counts are checked as well. Helper objects are called directly where no server is needed; the
 * Hot or Cold checks fix the round's answer to get a known result.
 */
package me.teldaro.chatgames

import me.teldaro.chatgames.game.Rewards
import me.teldaro.chatgames.utils.FontWidth
import me.teldaro.chatgames.utils.MessageUtils
import me.teldaro.chatgames.utils.weightedRandom
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RulesTest : PluginTest() {

    @Test
    fun `messages take the prefix, colour codes and placeholders, bars follow divider width, and blanks are silenced`() {
        // The prefix uses a hex code, toggle-off mixes a MiniMessage tag, a legacy code and a
        // PlaceholderAPI placeholder, and game-started is set to nothing.
        file("messages.yml", """
            prefix: '&#ff0000[CG] '
            divider: {width: 100}
            toggle-off: '<bold>Muted</bold> &a%player_name%'
            game-started: ''
        """)
        // Math's announcement becomes a divider line and a line padded with %fill%.
        file("games/math.yml", "announce: ['%divider%', 'Math %fill%']")
        // The announcement is also logged, which is where the "[console]" line below comes from.
        file("config.yml", "log-to-console: true")
        start("p1")
        // The printed text has its codes removed and %player_name% filled in as p1.
        assertTrue(run("p1: /chatgames toggle").has("[p1] [CG] Muted p1"))
        // Toggling again turns announcements back on for p1.
        run("p1: /chatgames toggle")
        val out = run("chatgames start math")
        // A divider width of 100 prints as 25 spaces, so each space counts 4 width units here.
        assertTrue(out.contains("[p1] " + " ".repeat(25)))
        // %fill% pads "Math" with 19 spaces toward the line width.
        assertTrue(out.contains("[p1] Math" + " ".repeat(19)))
        assertTrue(out.contains("[console] Math" + " ".repeat(19)))
        // The empty game-started message sends nothing at all, not even a bare prefix.
        assertFalse(out.has("Started"))
        // A bar that ends in bold spaces leaves the text after it unbolded, so the line lands on the width.
        assertEquals(101, FontWidth.width(MessageUtils.parseLine("%fill%ab", "<gray>", 101)))
    }

    @Test
    fun `legacy and hex codes mean the same as their MiniMessage tags, and unknown codes stay text`() {
        // An upper-case legacy code must work like its lower-case form, and &z, being unknown,
        // must stay as literal text.
        assertEquals(
            MessageUtils.parse("<green>Hi <#00ff00>there<bold>!&z"),
            MessageUtils.parse("&AHi &#00ff00there&l!&z"),
        )
        // strip removes legacy and hex codes but keeps the unknown &z.
        assertEquals("Hi there!&z", MessageUtils.strip("&aHi &#00ff00there&l!&z"))
    }

    @Test
    fun `reward tables keep plain lines first, clamp chances and roll 0 and 1 exactly`() {
        // Each entry covers a case: a 0 chance, a plain string, a single command with a
        // non-numeric chance, a chance above 1 with a blank command, a negative chance, and an
        // empty group.
        val groups = Rewards.parse(listOf(
            mapOf("chance" to 0.0, "commands" to listOf("never")),
            "always",
            mapOf("command" to "single", "chance" to "often"),
            mapOf("chance" to 1.5, "commands" to listOf(" ", "clamped")),
            mapOf("chance" to -1, "commands" to listOf("negative")),
            mapOf("commands" to emptyList<String>()),
        ))
        // Plain lines come first. "often" is read as 1.0, 1.5 is clamped to 1.0, -1 to 0.0, the
        // blank command is dropped, and the empty group disappears.
        assertEquals(listOf(
            Rewards.Group(1.0, listOf("always")), Rewards.Group(0.0, listOf("never")),
            Rewards.Group(1.0, listOf("single")), Rewards.Group(1.0, listOf("clamped")),
            Rewards.Group(0.0, listOf("negative")),
        ), groups)
        // With only 0 and 1 chances the roll has a fixed result, so 20 rolls must all agree.
        repeat(20) { assertEquals(listOf("always", "single", "clamped"), Rewards.roll(groups)) }
    }

    @Test
    fun `weighted picks skip zero and negative weights unless every weight is zero`() {
        val weights = mapOf("none" to 0.0, "negative" to -5.0, "some" to 1.0)
        // Zero and negative weights are never chosen while a positive one exists, checked over 50
        // draws.
        repeat(50) { assertEquals("some", weights.keys.toList().weightedRandom { weights.getValue(it) }) }
        // With every weight at 0 the pick falls back to both items; missing one of them in 200
        // draws has a chance of about 2 in 2^200.
        val picked = (1..200).map { listOf("a", "b").weightedRandom { 0.0 } }.toSet()
        assertEquals(setOf("a", "b"), picked)
    }

    @Test
    fun `hot or cold bands the distance over the range and counts the remaining attempts`() {
        start("p1")
        run("chatgames start hotcold")
        // Fixing the answer at 50 makes every feedback line below predictable.
        round.answer = "50"
        // Distances 1, 2, 7, 20 and 40 from 50 fall into the five bands, and the count left drops
        // from 4 to 0 over five guesses.
        val feedback = mapOf(
            51 to "51 is burning hot! (4 left)", 52 to "52 is hot! (3 left)", 57 to "57 is warm. (2 left)",
            70 to "70 is cold. (1 left)", 90 to "90 is freezing. (0 left)",
        )
        // Passing text as the message names the failed guess.
        for ((guess, text) in feedback) assertTrue(run("p1: $guess").has("[p1] $text"), text)
        // Once no attempts are left, even the right number does not win for p1.
        assertTrue(run("p1: 50").none { "p1 found" in it })

        // highlow mode only says which way to go, and max-attempts 0 shows "-" for the attempts
        // left.
        file("games/hotcold.yml", "feedback-mode: highlow\nmax-attempts: 0")
        run("chatgames reload", "chatgames start hotcold")
        round.answer = "50"
        assertTrue(run("p1: 40").has("[p1] 40 is too low, go higher. (- left)"))
        assertTrue(run("p1: 60").has("[p1] 60 is too high, go lower. (- left)"))
        // A guess of 150 does not end p1's play, and the 50 that follows wins.
        assertTrue(run("p1: 150", "p1: 50").has("[p1] p1 found "))
    }
}
