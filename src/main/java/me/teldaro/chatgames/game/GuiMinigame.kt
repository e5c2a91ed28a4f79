package me.teldaro.chatgames.game

import org.bukkit.entity.Player

/**
 * Implemented by minigames whose answer is given by interacting with a chest GUI.
 */
interface GuiMinigame {

    /** Open this round's chest for [player]. */
    fun open(player: Player, round: GameRound)

    /** A slot was clicked in this round's chest. */
    fun onClick(round: GameRound, player: Player, slot: Int): GameResult

    /** Whether [player] is permitted to open this round. */
    fun canOpen(round: GameRound, player: Player): Boolean = true

    /** Called when the player's chest is closed. */
    fun onClose(player: Player, round: GameRound) {}
}
