package me.teldaro.chatgames.utils

import me.clip.placeholderapi.PlaceholderAPI
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.format.TextDecoration
import net.kyori.adventure.text.minimessage.MiniMessage
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player

/**
 * Единый распарсер сообщений плагина: MiniMessage + поддержка legacy `&`-кодов и `&#rrggbb`.
 *
 * Курсивный декор по умолчанию ВЫКЛЮЧЕН.
 *
 * Поддерживаемые форматы:
 *  - MiniMessage: `<red>`, `<gradient:#ff0000:#00ff00>`, `<rainbow>`, `<reset>` и т.д.
 *  - Legacy цвета/декор: `&a`, `&l`, `&r`, …
 *  - Hex-цвета: `&#rrggbb` (конвертируется в `<#rrggbb>`).
 */
object MessageUtils {

    private val miniMessage = MiniMessage.miniMessage()

    /** Плейсхолдеры PlaceholderAPI подключаем лениво — только если плагин реально стоит. */
    private val papiEnabled: Boolean by lazy {
        try {
            // Throwable also covers linkage errors; the result is computed once, on first use.
            Class.forName("me.clip.placeholderapi.PlaceholderAPI")
            true
        } catch (_: Throwable) {
            false
        }
    }

    /** Отправить игроку/консоли сообщение с полноценным цветным парсингом. */
    fun send(sender: CommandSender, message: String, player: Player? = sender as? Player) {
        // Blank messages are dropped rather than sent as empty lines.
        if (message.isBlank()) return
        sender.sendMessage(parse(message, player))
    }

    /** Отправить с префиксом. */
    fun sendPrefixed(sender: CommandSender, prefix: String, message: String) {
        // Only the message is checked: a blank message suppresses the prefix too.
        if (message.isBlank()) return
        val player = sender as? Player
        sender.sendMessage(parse(prefix, player).append(parse(message, player)))
    }

    /** Распарсить строку в [Component] с поддержкой PlaceholderAPI и legacy-кодов. */
    fun parse(message: String, player: Player? = null): Component {
        // Placeholders expand before legacy conversion, so `&` codes returned by placeholders are
        // also converted.
        val withPapi = if (papiEnabled && player != null) {
            PlaceholderAPI.setPlaceholders(player, message)
        } else {
            message
        }
        val mini = legacyToMiniMessage(withPapi)
        // Non-italic is set on the root so deserialized children inherit it unless they set italic
        // themselves.
        return Component.text()
            .decoration(TextDecoration.ITALIC, false)
            .append(miniMessage.deserialize(mini))
            .build()
    }

    /** Вернуть только видимый текст. */
    fun strip(message: String, player: Player? = null): String =
        PlainTextComponentSerializer.plainText().serialize(parse(message, player))

    fun plain(component: Component): String = PlainTextComponentSerializer.plainText().serialize(component)

    /**
     * Распарсить строку с маркерами разделителей:
     *  - `%divider%` → полоса шириной [targetPixels];
     *  - `%fill%` → полоса, добивающая строку до [targetPixels] с учётом ширины остального текста.
     * Ширина считается через [FontWidth], раскладка пробелом и bold-пробелом — через
     * [FontWidth.spaceMix].
     */
    fun parseLine(
        message: String,
        dividerStyle: String,
        targetPixels: Int,
        player: Player? = null
    ): Component {
        // Fast path: lines without markers are parsed once, with no width measuring.
        if (!message.contains("%divider%") && !message.contains("%fill%")) {
            return parse(message, player)
        }
        var processed = message
        if (processed.contains("%divider%")) {
            processed = processed.replace("%divider%", bar(dividerStyle, targetPixels))
        }
        if (processed.contains("%fill%")) {
            // Width is measured on the parsed line with every %fill% removed. With targetPixels
            // 100 and text 40 pixels wide, each %fill% gets a 60-pixel bar.
            val width = FontWidth.width(parse(processed.replace("%fill%", ""), player))
            processed = processed.replace("%fill%", bar(dividerStyle, targetPixels - width))
        }
        return parse(processed, player)
    }

    /**
     * Полоса из пробелов шириной [pixels]: сначала стиль, затем обычные пробелы и
     * `<bold>`-пробелы в количестве, которое даёт [FontWidth.spaceMix].
     * The bar sits in a `<!italic>` tag (the parsed root is non-italic already); closing it closes
     * the style and bold opened inside, so text after the bar keeps the line's own style.
     */
    private fun bar(style: String, pixels: Int): String {
        // A zero or negative width, when the text already reaches the target, yields no bar.
        if (pixels <= 0) return ""
        val (narrow, wide) = FontWidth.spaceMix(pixels)
        if (narrow <= 0 && wide <= 0) return ""
        val sb = StringBuilder("<!italic>").append(style)
        if (narrow > 0) sb.append(" ".repeat(narrow))
        if (wide > 0) sb.append("<bold>").append(" ".repeat(wide))
        return sb.append("</!italic>").toString()
    }

    /** Простая подстановка плейсхолдеров по map (сырой шаблон → строка, до parse). */
    fun apply(message: String, placeholders: Map<String, String>): String {
        var out = message
        // Replacements apply in map iteration order, so a value containing a later key is replaced
        // again.
        placeholders.forEach { (key, value) -> out = out.replace(key, value) }
        return out
    }

    /**
     * Конвертировать legacy-форматирование (`&`-коды и `&#rrggbb`) в MiniMessage-теги,
     * чтобы единый парсер обработал оба синтаксиса одинаково.
     */
    private fun legacyToMiniMessage(input: String): String {
        val sb = StringBuilder()
        var i = 0
        while (i < input.length) {
            // Hex-цвет &#rrggbb
            if (i + 8 <= input.length && input[i] == '&' && input[i + 1] == '#') {
                val hex = input.substring(i + 2, i + 8)
                if (hex.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }) {
                    sb.append("<#").append(hex).append(">")
                    i += 8
                    continue
                }
            }
            // Legacy-код &x
            if (i + 1 < input.length && input[i] == '&') {
                // Lowercased so "&A" and "&a" map the same.
                val code = input[i + 1].lowercaseChar()
                val mapped = legacyCodeToMiniMessage(code)
                if (mapped != null) {
                    sb.append(mapped)
                    i += 2
                    continue
                }
            }
            // An unknown code such as "&z", or a trailing '&', is kept as literal text.
            sb.append(input[i])
            i++
        }
        return sb.toString()
    }

    private fun legacyCodeToMiniMessage(code: Char): String? = when (code) {
        '0' -> "<black>"
        '1' -> "<dark_blue>"
        '2' -> "<dark_green>"
        '3' -> "<dark_aqua>"
        '4' -> "<dark_red>"
        '5' -> "<dark_purple>"
        '6' -> "<gold>"
        '7' -> "<gray>"
        '8' -> "<dark_gray>"
        '9' -> "<blue>"
        'a' -> "<green>"
        'b' -> "<aqua>"
        'c' -> "<red>"
        'd' -> "<light_purple>"
        'e' -> "<yellow>"
        'f' -> "<white>"
        'k' -> "<obfuscated>"
        'l' -> "<bold>"
        'm' -> "<strikethrough>"
        'n' -> "<underlined>"
        'o' -> "<italic>"
        'r' -> "<reset>"
        else -> null
    }
}
