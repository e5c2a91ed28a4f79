/*
 * Handles the /chatgames command and its tab completion for a Bukkit plugin. onCommand lowercases
 * the first argument and sends it to one private handler per subcommand, some under several
 * aliases. An empty or unknown subcommand falls back to help. It always returns true, so Bukkit
 * never prints its own usage text. The handlers read and drive shared state on the plugin object:
 * the round manager, game registry, stats store, toggles and message catalogue. Admin handlers
 * check access through require, and onTabComplete offers admin subcommands only to senders holding
 * chatgames.admin.
 */
package me.teldaro.chatgames.commands

import me.teldaro.chatgames.ChatGamesPlugin
import me.teldaro.chatgames.utils.MessageUtils

import org.bukkit.command.Command
import org.bukkit.command.CommandExecutor
import org.bukkit.command.CommandSender
import org.bukkit.command.TabCompleter
import org.bukkit.entity.Player

/**
 * The /chatgames command tree. Players get the information commands, admins
 * additionally get the control commands.
 */
class ChatGamesCommand(
    private val plugin: ChatGamesPlugin,
) : CommandExecutor, TabCompleter {

    override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<out String>): Boolean {
        if (args.isEmpty()) {
            help(sender)
            return true
        }
        // Subcommand matching ignores case, and a missing second argument arrives as null through
        // getOrNull, so each handler chooses its own default.
        when (args[0].lowercase()) {
            "play", "join" -> play(sender)
            "info", "current" -> info(sender)
            "toggle" -> toggle(sender)
            "stats" -> stats(sender, args.getOrNull(1))
            "top" -> top(sender, args.getOrNull(1))
            "list", "games" -> list(sender)
            "start" -> start(sender, args.getOrNull(1))
            "stop", "cancel" -> stop(sender)
            "storage", "db" -> storage(sender)
            "reload" -> reload(sender)
            "resetstats" -> resetStats(sender)
            else -> help(sender)
        }
        return true
    }

    /** Reopens the game menu for the player with an active round. */
    private fun play(sender: CommandSender) {
        // Opening a menu needs a player, and the smart cast lets sender be passed on as a Player
        // below.
        if (sender !is Player) {
            plugin.messages.send(sender, "players-only")
            return
        }
        // A false result from openActiveGui is reported as no-active-game.
        if (!plugin.manager.openActiveGui(sender)) {
            plugin.messages.send(sender, "no-active-game")
        }
    }

    /** Shows the current round or the time until the next one. */
    private fun info(sender: CommandSender) {
        val round = plugin.manager.activeRound
        if (round == null) {
            // With no round running, a null countdown also falls back to the no-active-game
            // message.
            val seconds = plugin.manager.secondsUntilNext()
            if (seconds == null) {
                plugin.messages.send(sender, "no-active-game")
            } else {
                plugin.messages.send(sender, "next-game-in", "%seconds%" to seconds.toString())
            }
            return
        }
        // Players get the full announcement sent again, while the console only gets a one-line
        // game name.
        if (sender is Player) {
            plugin.manager.resendAnnouncement(sender)
        } else {
            plugin.messages.send(sender, "game-running", "%game%" to round.game.displayName)
        }
    }

    /** Starts a round, optionally with a specific game id. */
    private fun start(sender: CommandSender, gameId: String?) {
        if (!require(sender, "chatgames.admin")) return
        // Leaving out the id gives a null game, which is passed to startRound and reported as
        // "random".
        val game = if (gameId != null) {
            plugin.games.get(gameId)
        } else {
            null
        }
        // An omitted id and an unknown id both leave game null, so gameId must be checked as well
        // to tell them apart.
        if (gameId != null && game == null) {
            plugin.messages.send(sender, "unknown-game", "%game%" to gameId)
            return
        }
        // The id is validated before the running check, so a typo is reported even while a round
        // is active.
        if (plugin.manager.isRunning) {
            plugin.messages.send(sender, "already-running")
            return
        }
        if (plugin.manager.startRound(game)) {
            plugin.messages.send(sender, "game-started", "%game%" to (game?.displayName ?: "random"))
        } else {
            plugin.messages.send(sender, "game-start-failed")
        }
    }

    /** Abandons the current round. */
    private fun stop(sender: CommandSender) {
        if (!require(sender, "chatgames.admin")) return
        if (plugin.manager.cancelRound()) {
            plugin.messages.send(sender, "game-stopped")
        } else {
            plugin.messages.send(sender, "no-active-game")
        }
    }

    /** Reloads the plugin. */
    private fun reload(sender: CommandSender) {
        if (!require(sender, "chatgames.admin")) return
        plugin.reloadEverything()
        plugin.messages.send(sender, "reloaded")
    }

    /** Lists all registered games. */
    private fun list(sender: CommandSender) {
        if (!require(sender, "chatgames.admin")) return
        plugin.messages.send(sender, "list-header")
        for (game in plugin.games.all) {
            plugin.messages.send(
                sender, "list-entry",
                "%game%" to game.displayName,
                "%id%" to game.id,
                "%status%" to plugin.messages.raw(if (game.enabled) "status-enabled" else "status-disabled"),
                "%weight%" to game.weight.toString(),
                "%timeout%" to game.timeoutSeconds.toString(),
            )
        }
    }

    /** Toggles chat games for the player. */
    private fun toggle(sender: CommandSender) {
        if (sender !is Player) {
            plugin.messages.send(sender, "players-only")
            return
        }
        // Server configuration can turn off per-player toggling entirely.
        if (!plugin.toggles.allowed) {
            plugin.messages.send(sender, "toggle-disabled")
            return
        }
        // toggle returns the player's new state: true means they now receive games.
        val receiving = plugin.toggles.toggle(sender)
        plugin.messages.send(sender, if (receiving) "toggle-on" else "toggle-off")
    }

    /** Shows a player's statistics. */
    private fun stats(sender: CommandSender, target: String?) {
        if (!plugin.stats.enabled) {
            plugin.messages.send(sender, "stats-disabled")
            return
        }
        // An explicit name is preferred over the sender's own record; the console without a name
        // gets null.
        val stats = when {
            target != null -> plugin.stats.byName(target)
            sender is Player -> plugin.stats.of(sender.uniqueId)
            else -> null
        }
        if (stats == null) {
            // Example: the console running "stats" with no name gets stats-empty with its own
            // sender name in %player%.
            plugin.messages.send(sender, "stats-empty", "%player%" to (target ?: sender.name))
            return
        }
        plugin.messages.send(sender, "stats-header", "%player%" to stats.name, "%wins%" to stats.totalWins.toString())
        for (game in plugin.games.all) {
            // The loop walks the game registry rather than the stats map, so only registered games
            // with at least one win are listed.
            val wins = stats.winsPerGame[game.id] ?: 0
            if (wins == 0) continue
            // Best times are stored in milliseconds and shown as seconds with two decimals in the
            // default locale, e.g. 12340 becomes "12.34".
            val best = stats.bestMillis[game.id]?.let { String.format("%.2f", it / 1000.0) } ?: "-"
            plugin.messages.send(
                sender, "stats-entry",
                "%game%" to game.displayName,
                "%wins%" to wins.toString(),
                "%best%" to best,
            )
        }
    }

    /** Shows the leaderboard, optionally for a single game. */
    private fun top(sender: CommandSender, gameId: String?) {
        if (!plugin.stats.enabled) {
            plugin.messages.send(sender, "stats-disabled")
            return
        }
        val game = if (gameId != null) plugin.games.get(gameId) else null
        if (gameId != null && game == null) {
            plugin.messages.send(sender, "unknown-game", "%game%" to gameId)
            return
        }
        // The configured size is clamped, so 0 becomes 1 and 100 becomes 50, and a missing key
        // gives 10.
        val size = plugin.config.getInt("stats.leaderboard-size", 10).coerceIn(1, 50)
        // A null game id asks the store for totals across all games.
        val entries = plugin.stats.top(size, game?.id)

        plugin.messages.send(sender, "top-header", "%game%" to (game?.displayName ?: "All games"))
        if (entries.isEmpty()) {
            plugin.messages.send(sender, "top-empty")
            return
        }
        // Each entry is destructured into the player's stats and a win count, and positions are
        // shown 1-based.
        entries.forEachIndexed { index, (stats, wins) ->
            plugin.messages.send(
                sender, "top-entry",
                "%position%" to (index + 1).toString(),
                "%player%" to stats.name,
                "%wins%" to wins.toString(),
            )
        }
    }

    /** Runs the storage health check and reports the result. */
    private fun storage(sender: CommandSender) {
        if (!require(sender, "chatgames.admin")) return
        // The header goes out at once, before the slow check starts.
        plugin.messages.send(sender, "storage-header", "%backend%" to plugin.stats.backendName)

        // The health check runs off the main thread; the results are sent back on it.
        org.bukkit.Bukkit.getScheduler().runTaskAsynchronously(plugin, Runnable {
            // The sender reference is captured here and used again once the task returns to the
            // main thread.
            val lines = plugin.stats.healthCheck()
            org.bukkit.Bukkit.getScheduler().runTask(plugin, Runnable {
                for (line in lines) {
                    plugin.messages.send(sender, "storage-entry", "%line%" to line)
                }
            })
        })
    }

    /** Wipes all recorded statistics. */
    private fun resetStats(sender: CommandSender) {
        if (!require(sender, "chatgames.admin")) return
        plugin.stats.reset()
        plugin.messages.send(sender, "stats-reset")
    }

    /** Sends the command help. */
    private fun help(sender: CommandSender) {
        // Admins get the help-admin lines in place of the normal list.
        val key = if (sender.hasPermission("chatgames.admin")) "help-admin" else "help"
        for (line in plugin.messages.list(key)) {
            // Help lines go straight to MessageUtils, with no placeholder substitution.
            MessageUtils.send(sender, line)
        }
    }

    /** Returns true if the sender has the permission, otherwise complains to the sender and returns false. */
    private fun require(sender: CommandSender, permission: String): Boolean {
        // Shared by every admin handler, so a denial always produces the no-permission message.
        if (sender.hasPermission(permission)) return true
        plugin.messages.send(sender, "no-permission")
        return false
    }

    override fun onTabComplete(
        sender: CommandSender, command: Command, label: String, args: Array<out String>,
    ): List<String> {
        // First-argument completion offers subcommands starting with the typed prefix, and admins
        // see the control commands as well.
        if (args.size == 1) {
            val options = mutableListOf("play", "info", "stats", "top", "toggle")
            if (sender.hasPermission("chatgames.admin")) {
                options += listOf("start", "stop", "reload", "list", "storage", "resetstats")
            }
            return options.filter { it.startsWith(args[0].lowercase()) }
        }
        if (args.size == 2) {
            // For the second argument, start and top suggest registered game ids, and stats
            // suggests online player names compared without case.
            return when (args[0].lowercase()) {
                "start", "top" -> plugin.games.all
                    .map { it.id }
                    .filter { it.startsWith(args[1].lowercase()) }

                "stats" -> org.bukkit.Bukkit.getOnlinePlayers()
                    .map { it.name }
                    .filter { it.lowercase().startsWith(args[1].lowercase()) }

                else -> emptyList()
            }
        }
        // Three or more arguments get no suggestions.
        return emptyList()
    }
}
