package me.teldaro.chatgames.utils

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.TextComponent
import net.kyori.adventure.text.format.TextDecoration

/**
 * Pixel-width table used to centre in-chat messages.
 *
 * Every character consumes its glyph width plus one pixel of spacing. Bold
 * text is one pixel wider than its non-bold counterpart.
 *
 * The chat window is treated as 320 pixels wide; leading spaces are used to
 * push a line towards the horizontal centre.
 */
object FontWidth {

    /** Width of the in-game chat window in pixels. */
    const val CHAT_WIDTH = 320

    /** Glyph width of characters not listed in the table. */
    private const val DEFAULT_WIDTH = 5

    /** Spacing between glyphs. */
    private const val SPACING = 1

    private val widths: Map<Char, Int> = mapOf(
        ' ' to 3, '!' to 1, '"' to 3, '\'' to 1, '(' to 4, ')' to 4,
        '*' to 3, ',' to 1, '.' to 1, ':' to 1, ';' to 1, '<' to 4,
        '>' to 4, '@' to 6, '[' to 3, ']' to 3, '{' to 4, '}' to 4,
        '|' to 1, '`' to 2, '~' to 6,
        'f' to 4, 'i' to 1, 'k' to 4, 'l' to 2, 't' to 3,
        'I' to 3, '†' to 3,
    )

    /** Measures the visible pixel width of [text] using the width table. */
    fun width(text: String, bold: Boolean = false): Int = text.sumOf { ch ->
        val glyph = widths[ch] ?: DEFAULT_WIDTH
        // A plain space is 3 + 1 = 4 pixels, a bold one 5; unlisted glyphs take 6, or 7 in bold.
        glyph + SPACING + if (bold) 1 else 0
    }

    /**
     * Measures the pixel width of an already-built component by walking its
     * visible content. Colours/decorations do not affect pixel width, only the
     * bold flag does, so this simply aggregates text nodes.
     */
    fun width(component: Component): Int {
        return walk(component, bold = false)
    }

    private fun walk(component: Component, bold: Boolean): Int {
        // NOT_SET inherits the parent's bold flag, so bold set on a parent widens all undecorated
        // children.
        val isBold = when (component.style().decoration(TextDecoration.BOLD)) {
            TextDecoration.State.TRUE -> true
            TextDecoration.State.FALSE -> false
            else -> bold
        }

        var total = 0
        if (component is TextComponent) {
            total += width(component.content(), isBold)
        }
        for (child in component.children()) {
            total += walk(child, isBold)
        }
        return total
    }

    /**
     * Number of spaces needed to fill roughly [pixels].
     * A regular space is 4 pixels wide, a bold one 5.
     */
    fun spacesFor(pixels: Int, bold: Boolean = false): Int {
        val spaceWidth = width(" ", bold = bold)
        // Rounds down: 10 pixels gives 2 regular spaces, 2 pixels short.
        return if (pixels <= 0 || spaceWidth <= 0) 0 else pixels / spaceWidth
    }

    /**
     * Breaks a pixel offset into how many regular spaces and how many bold
     * spaces must be stacked to hit it exactly when possible. Returns
     * (regularCount, boldCount).
     */
    fun spaceMix(pixels: Int): Pair<Int, Int> {
        val regular = width(" ", bold = false)
        val bold = width(" ", bold = true)
        // Try increasing bold counts; keep the first mix that lands exactly.
        for (boldCount in 0..(pixels / bold)) {
            val leftover = pixels - boldCount * bold
            if (leftover % regular == 0) {
                return (leftover / regular) to boldCount
            }
        }
        // No exact mix: fall back to regular spaces only.
        return (pixels / regular) to 0
    }
}
