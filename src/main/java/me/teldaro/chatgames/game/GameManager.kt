/*
 * Runs timed minigame rounds, at most one at a time. A once-a-second scheduler tick waits for
 * nextStart and enough eligible players, then startRound picks a game by weight, publishes it as
 * activeRound under the lock, announces it and arms a timeout task. A round ends through exactly
 * one of win, timeout or cancelRound: each marks it finished and clears activeRound inside the
 * lock, so a later attempt sees the mismatch and does nothing. Each then cleans up and calls
 * scheduleNext. Chat lines and GUI clicks are routed to the active game, and a CORRECT result
 * leads to win.
 */
package me.teldaro.chatgames.game

import me.teldaro.chatgames.ChatGamesPlugin
import me.teldaro.chatgames.utils.randomInt
import me.teldaro.chatgames.utils.weightedRandom

import net.kyori.adventure.text.Component

import org.bukkit.Bukkit
import org.bukkit.NamespacedKey
import org.bukkit.Registry
import org.bukkit.Sound
import org.bukkit.entity.Player
import org.bukkit.scheduler.BukkitTask

/**
 * Owns the lifecycle of zero-or-one active [GameRound]. Picks games by weight, runs the
 * timeout, dispatches rewards, and exposes helpers used by the GUI/chat/command layers.
 */
class GameManager(private val plugin: ChatGamesPlugin) {

    /**
     * Guards the check-and-set of activeRound and round.finished, so two players answering at once
     * cannot both win, and a win cannot race a timeout.
     */
    private val lock = Any()

    /** The round currently in progress, or null. */
    @Volatile
    var activeRound: GameRound? = null
        private set

    private var schedulerTask: BukkitTask? = null
    /**
     * Written outside the lock; the identity check in timeout keeps a stale task from ending a
     * newer round.
     */
    private var timeoutTask: BukkitTask? = null
    /**
     * Wall-clock epoch millis at which tick may start the next automatic round.
     */
    private var nextStart: Long = 0L

    val isRunning: Boolean get() = activeRound != null

    // ---------------------------------------------------------------------
    // Scheduling
    // ---------------------------------------------------------------------

    /** (Re)starts the automatic scheduler task. */
    fun startScheduler() {
        // Stopping first means a second call replaces the timer instead of leaving two ticking.
        stopScheduler()
        // The next start time is set even when auto-start is off, but secondsUntilNext hides it
        // then.
        scheduleNext()
        if (!plugin.config.getBoolean("auto-start", true)) return
        // One repeating task that ticks once a second.
        schedulerTask = Bukkit.getScheduler().runTaskTimer(plugin, Runnable { tick() }, 20L, 20L)
    }

    fun stopScheduler() {
        schedulerTask?.cancel()
        schedulerTask = null
    }

    /** Cancels everything, including the active round. */
    fun shutdown() {
        stopScheduler()
        cancelRound(silent = true)
    }

    private fun scheduleNext() {
        val min = plugin.config.getInt("interval.min-seconds", 300)
        val max = plugin.config.getInt("interval.max-seconds", 600)
        // With min 300 and max 600, a roll of 420 gives nextStart = now + 420000 ms.
        nextStart = System.currentTimeMillis() + randomInt(min, max) * 1000L
    }

    private fun tick() {
        if (activeRound != null) return
        if (System.currentTimeMillis() < nextStart) return
        val required = plugin.config.getInt("min-online-players", 1)
        // Too few players pushes the start back a whole new interval rather than retrying on the
        // next tick.
        if (eligiblePlayers().size < required) {
            scheduleNext()
            return
        }
        // If no game could be created, rescheduling stops tick from retrying every second.
        if (!startRound(forced = null)) scheduleNext()
    }

    // ---------------------------------------------------------------------
    // Round lifecycle
    // ---------------------------------------------------------------------

    /**
     * Picks + starts a round. Pass [forced] to start a specific game.
     * Returns true if a round was started.
     */
    fun startRound(forced: Minigame?): Boolean {
        // The return false calls inside this block return from startRound itself.
        val round: GameRound = synchronized(lock) {
            if (activeRound != null) return false

            val candidates = if (forced != null) listOf(forced) else plugin.games.enabled
            if (candidates.isEmpty()) return false

            // Pick by weight, but fall back to the next candidate if one throws on setup.
            val pool = candidates.toMutableList()
            var created: GameRound? = null
            while (pool.isNotEmpty()) {
                // Each failed game is removed before the next draw. For example, with three
                // enabled games where the first pick throws, the next pick comes from the other
                // two, and the method gives up once the pool is empty.
                val game = pool.weightedRandom { it.weight } ?: break
                pool.remove(game)
                created = runCatching { game.createRound() }
                    .onFailure { plugin.logger.warning("Game '${game.id}' failed to start: ${it.message}") }
                    .getOrNull()
                if (created != null) break
            }
            val r = created ?: return false
            // Placeholders are filled before the round is published, so the announcement and later
            // messages can use them.
            r.placeholders["%timeout%"] = r.game.timeoutSeconds.toString()
            r.placeholders["%game%"] = r.game.displayName
            activeRound = r
            r
        }

        // The announcement, sound and game start run outside the lock so game code never holds it.
        broadcast(round.game.announcement(round))
        playConfiguredSound("sounds.start")
        round.game.onStart(round)

        // Seconds convert to ticks: a 60-second timeout runs after 1200 ticks.
        timeoutTask = Bukkit.getScheduler().runTaskLater(
            plugin, Runnable { timeout(round) }, round.game.timeoutSeconds * 20L
        )
        return true
    }

    private fun timeout(round: GameRound) {
        synchronized(lock) {
            // A timeout for an earlier round, or one already won or cancelled, returns here
            // without effect.
            if (activeRound !== round || round.finished) return
            round.finished = true
            activeRound = null
        }
        timeoutTask = null
        round.game.cleanup(round)
        broadcast(round.game.timeoutMessage(round))
        playConfiguredSound("sounds.timeout")
        scheduleNext()
    }

    /** Cancels the active round without a winner. Returns true if there was one. */
    fun cancelRound(silent: Boolean = false): Boolean {
        val round: GameRound
        synchronized(lock) {
            // When no round is active, this returns false and nothing else happens.
            round = activeRound ?: return false
            round.finished = true
            activeRound = null
        }
        timeoutTask?.cancel()
        timeoutTask = null
        round.game.cleanup(round)
        // shutdown passes silent = true, so the cancellation is not announced then.
        if (!silent) plugin.messages.broadcast("game-cancelled", "%game%" to round.game.displayName)
        scheduleNext()
        return true
    }

    /** Called by the layer that detects a correct answer. Only the first winner wins. */
    fun win(round: GameRound, player: Player): Boolean {
        synchronized(lock) {
            if (activeRound !== round || round.finished) return false
            round.finished = true
            activeRound = null
        }
        // Cancelling is best effort; if the timeout still fires, its own check rejects the
        // finished round.
        timeoutTask?.cancel()
        timeoutTask = null

        // Finish on the main thread.
        runOnMain {
            round.game.cleanup(round)
            broadcast(round.game.winMessage(round, player))
            playConfiguredSound("sounds.win")
            plugin.stats.recordWin(player, round.game.id, round.elapsedMillis)
            giveRewards(player, round.game)
            scheduleNext()
        }
        return true
    }

    // ---------------------------------------------------------------------
    // Input routing
    // ---------------------------------------------------------------------

    /**
     * Routes a chat line to the active chat game.
     * @return true if the chat event should be cancelled.
     */
    fun handleChat(player: Player, message: String): Boolean {
        val round = activeRound ?: return false
        // Finished rounds and GUI games leave the chat message untouched.
        if (round.finished) return false
        if (round.game is GuiMinigame) return false
        if (!canPlay(player)) return false

        val maxAttempts = round.game.maxAttempts
        // A limit of zero or less means unlimited. With 3, a player's fourth and later messages
        // return false before reaching the game.
        if (maxAttempts > 0) {
            val used = round.attempts[player.uniqueId] ?: 0
            if (used >= maxAttempts) return false
        }

        // A throwing game is treated as IGNORE, so the message passes through normally.
        val result = runCatching { round.game.onChat(round, player, message) }
            .onFailure { plugin.logger.warning("Game '${round.game.id}' threw while handling chat: ${it.message}") }
            .getOrDefault(GameResult.IGNORE)

        return when (result) {
            GameResult.IGNORE -> false
            GameResult.CORRECT -> {
                win(round, player)
                // The cancel decision comes from config whatever win returned.
                plugin.config.getBoolean("chat.cancel-winning-message", true)
            }
            GameResult.WRONG -> {
                // Attempts are counted only when a limit exists, which keeps the map empty for
                // unlimited games.
                if (maxAttempts > 0) round.countAttempt(player.uniqueId)
                round.game.wrongFeedback(round, player, message)?.let { player.sendMessage(it) }
                plugin.config.getBoolean("chat.cancel-wrong-answers", false)
            }
        }
    }

    /** Opens the active GUI game for [player] if applicable. Returns false when no GUI game is active. */
    fun openActiveGui(player: Player): Boolean {
        val round = activeRound ?: return false
        val game = round.game as? GuiMinigame ?: return false
        // This returns true because a GUI game is active; false is reserved for "no GUI game".
        if (!canPlay(player)) {
            plugin.messages.send(player, "no-permission")
            return true
        }
        if (!game.canOpen(round, player)) {
            plugin.messages.send(player, "gui-already-played")
            return true
        }
        game.open(player, round)
        return true
    }

    /** Handles a click inside a minigame GUI. */
    fun handleGuiClick(round: GameRound, player: Player, slot: Int) {
        val game = round.game as? GuiMinigame ?: return
        // A click that arrives after the round ended only closes the menu.
        if (round.finished) {
            player.closeInventory()
            return
        }
        when (game.onClick(round, player, slot)) {
            GameResult.IGNORE -> Unit
            GameResult.CORRECT -> {
                player.closeInventory()
                win(round, player)
            }
            GameResult.WRONG -> playSound(player, "sounds.wrong")
        }
    }

    // ---------------------------------------------------------------------
    // Permissions / audiences
    // ---------------------------------------------------------------------

    /** Whether [player] may currently play (permission + disabled worlds check). */
    fun canPlay(player: Player): Boolean {
        if (plugin.config.getBoolean("require-play-permission", false) && !player.hasPermission("chatgames.play")) {
            return false
        }
        val disabledWorlds = disabledWorlds()
        // World names are compared in lowercase on both sides, so config case does not matter.
        if (player.world.name.lowercase() in disabledWorlds) return false
        return true
    }

    private fun disabledWorlds(): Set<String> =
        plugin.config.getStringList("disabled-worlds").map { it.lowercase() }.toSet()

    /** Players who should receive announcements / who count for `min-online-players`. */
    fun eligiblePlayers(): List<Player> = Bukkit.getOnlinePlayers().filter { p ->
        when {
            // The disabled-world list is rebuilt from config for each online player.
            p.world.name.lowercase() in disabledWorlds() -> false
            plugin.config.getBoolean("require-receive-permission", false) &&
                !p.hasPermission("chatgames.receive") -> false
            else -> plugin.toggles.receives(p)
        }
    }

    /** Sends a list of lines to every eligible player. */
    fun broadcast(lines: List<Component>) {
        if (lines.isEmpty()) return
        val targets = eligiblePlayers()
        for (line in lines) {
            // Every line goes to each target before the next line, keeping multi-line messages in
            // order per player.
            targets.forEach { it.sendMessage(line) }
            if (plugin.config.getBoolean("log-to-console", false)) {
                Bukkit.getConsoleSender().sendMessage(line)
            }
        }
    }

    // ---------------------------------------------------------------------
    // Rewards + sounds
    // ---------------------------------------------------------------------

    private fun giveRewards(player: Player, game: Minigame) {
        // A game's own reward list, when present, replaces the default list entirely.
        val entries = if (game.config.isList("rewards.commands")) {
            Rewards.parse(game.config.getList("rewards.commands"))
        } else {
            Rewards.parse(plugin.config.getList("default-rewards.commands"))
        }
        val commands = Rewards.roll(entries)
        if (commands.isEmpty()) return
        val console = Bukkit.getConsoleSender()
        for (raw in commands) {
            // %player% and %uuid% are substituted, and a leading slash is dropped because
            // dispatchCommand takes the bare command.
            val command = raw
                .replace("%player%", player.name)
                .replace("%uuid%", player.uniqueId.toString())
                .removePrefix("/")
            // Each command runs on its own; a failure is logged and the remaining commands still
            // run.
            runCatching { Bukkit.dispatchCommand(console, command) }
                .onFailure { plugin.logger.warning("Reward command failed: $command -> ${it.message}") }
        }
    }

    private fun playConfiguredSound(path: String) {
        if (!plugin.config.getBoolean("$path.enabled", true)) return
        // playSound checks the enabled flag again because handleGuiClick calls it directly for the
        // wrong sound.
        for (p in eligiblePlayers()) playSound(p, path)
    }

    private fun playSound(player: Player, path: String) {
        if (!plugin.config.getBoolean("$path.enabled", true)) return
        val key = plugin.config.getString("$path.sound") ?: return
        val sound = resolveSound(key) ?: return
        val volume = plugin.config.getDouble("$path.volume", 1.0).toFloat()
        val pitch = plugin.config.getDouble("$path.pitch", 1.0).toFloat()
        player.playSound(player.location, sound, volume, pitch)
    }

    /** Resolves a sound key like `entity.experience_orb.pickup` through the sound registry. */
    private fun resolveSound(key: String): Sound? {
        // A key without a namespace falls back to minecraft, so entity.experience_orb.pickup
        // resolves to minecraft:entity.experience_orb.pickup; an invalid key yields null and no
        // sound plays.
        val namespaced = NamespacedKey.fromString(key.lowercase()) ?: return null
        return Registry.SOUNDS.get(namespaced)
    }

    private fun runOnMain(block: () -> Unit) {
        // On the main thread the block runs immediately; otherwise it is queued for the next
        // server tick.
        if (Bukkit.isPrimaryThread()) block() else Bukkit.getScheduler().runTask(plugin, Runnable { block() })
    }

    // ---------------------------------------------------------------------
    // Status
    // ---------------------------------------------------------------------

    /** Seconds until the next auto-start, or null when auto-start is off. */
    fun secondsUntilNext(): Long? {
        if (!plugin.config.getBoolean("auto-start", true)) return null
        // Integer division truncates, so 90500 ms left reports 90; once overdue, for example while
        // waiting for players, it reports 0.
        return ((nextStart - System.currentTimeMillis()) / 1000L).coerceAtLeast(0L)
    }

    /** Re-sends the active round's announcement to a player. */
    fun resendAnnouncement(player: Player) {
        val round = activeRound ?: return
        // The round's current placeholders are reused, so the player sees the same text as the
        // original broadcast.
        round.game.announcement(round).forEach { player.sendMessage(it) }
    }
}
