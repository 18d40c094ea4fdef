/*
 * Turns raw terminal codes into key-down events: single codes map to named keys or characters, and
 * an ESC (27) prefix starts short timed reads that are matched as Alt plus a key or as an ANSI
 * sequence.
 */
package net.sylerio.lyngio.console

/**
 * Native [ConsoleEvent.KeyDown] decoder for JLine byte streams.
 */
internal object JvmConsoleKeyDecoder {
    fun decode(firstCode: Int, nextCode: (Long) -> Int?): ConsoleEvent.KeyDown {
        if (firstCode != 27) return decodePlainKey(firstCode)

        // Wait up to 25 ms for the rest of an escape sequence.
        val second = nextCode(25)
        // No follow-up code within the wait, or a negative one, means a lone Escape press.
        if (second == null || second < 0) return key("Escape")
        if (second != '['.code && second != 'O'.code) {
            val plain = decodePlainKey(second)
            // ESC followed by an ordinary code is that key with Alt set: 27 then 'x' gives "x"
            // with alt.
            return ConsoleEvent.KeyDown(plain.key, plain.code, plain.ctrl, true, plain.shift, false)
        }

        val seq = StringBuilder().apply { append(second.toChar()) }
        // At most six more codes are read, stopping at a letter or '~', so "[1;5C" ends at 'C'.
        for (attempt in 0 until 6) {
            val next = nextCode(25) ?: break
            if (next < 0) break
            val c = next.toChar()
            seq.append(c)
            if (c.isLetter() || c == '~') break
        }
        return keyFromAnsiSequence(seq.toString()) ?: key("Escape")
    }

    private fun decodePlainKey(code: Int): ConsoleEvent.KeyDown = when (code) {
        // These cases come before the 1..26 range, so 8, 9, 10 and 13 never become Ctrl letters.
        10, 13 -> key("Enter")
        9 -> key("Tab")
        8, 127 -> key("Backspace")
        3 -> key("c", ctrl = true)
        in 1..26 -> key(('a' + (code - 1)).toString(), ctrl = true)
        32 -> key(" ")
        else -> {
            val text = code.toChar().toString()
            key(text, shift = text.length == 1 && text[0].isLetter() && text[0].isUpperCase())
        }
    }

    private fun keyFromAnsiSequence(seq: String): ConsoleEvent.KeyDown? {
        // Modifiers use the ';N' form, where 2 is Shift, 3 is Alt and 5 is Ctrl, so "[1;5A" is
        // Ctrl+ArrowUp.
        val shift = seq.contains(";2")
        val alt = seq.contains(";3")
        val ctrl = seq.contains(";5")
        val key = when {
            seq.endsWith("A") -> "ArrowUp"
            seq.endsWith("B") -> "ArrowDown"
            seq.endsWith("C") -> "ArrowRight"
            seq.endsWith("D") -> "ArrowLeft"
            seq.endsWith("H") -> "Home"
            seq.endsWith("F") -> "End"
            // The number before ';' or '~' picks the key, so "[3~" yields "3" and maps to Delete.
            seq.endsWith("~") -> when (seq.substringAfter('[').substringBefore(';').substringBefore('~')) {
                "2" -> "Insert"
                "3" -> "Delete"
                "5" -> "PageUp"
                "6" -> "PageDown"
                else -> null
            }
            else -> null
        } ?: return null
        return key(key, ctrl = ctrl, alt = alt, shift = shift)
    }

    private fun key(
        value: String,
        ctrl: Boolean = false,
        alt: Boolean = false,
        shift: Boolean = false,
    ): ConsoleEvent.KeyDown {
        require(value.isNotEmpty()) { "ConsoleEvent.KeyDown.key must never be empty" }
        return ConsoleEvent.KeyDown(value, null, ctrl, alt, shift, false)
    }
}
