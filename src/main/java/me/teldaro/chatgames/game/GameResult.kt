package me.teldaro.chatgames.game

/** How a chat message should be interpreted by the active minigame. */
enum class GameResult {
    /**
     * Lets a game pass over a message without treating it as a guess.
     */
    IGNORE,   // not an answer / not yet accepted
    WRONG,    // a definite wrong answer
    CORRECT   // the round is won
}
