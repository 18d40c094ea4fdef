package net.sylerio.lyngio.console

/** A console event: a key press or a terminal resize. */
sealed class ConsoleEvent {
    /**
     * key names the key, for example "a", "Q" or "ArrowUp"; ctrl, alt, shift and meta carry the
     * modifiers separately.
     */
    data class KeyDown(
        val key: String,
        val code: String?,
        val ctrl: Boolean,
        val alt: Boolean,
        val shift: Boolean,
        val meta: Boolean,
    ) : ConsoleEvent()

    data class Resize(val columns: Int, val rows: Int) : ConsoleEvent()
}

/** Where console events come from: the next one (null once closed), and closing. */
interface ConsoleEventSource {
    suspend fun nextEvent(timeoutMs: Long): ConsoleEvent?
    suspend fun close()
}

/** Terminal size in character cells. */
data class ConsoleGeometry(val columns: Int, val rows: Int)

/** How many colors the terminal shows. */
enum class ConsoleAnsiLevel { NONE, BASIC16, ANSI256, TRUECOLOR }

/** Traces the console event flow to stderr when the system property `lyngio.console.debug` is true. */
internal fun consoleFlowDebug(message: String, cause: Throwable? = null) {
    // The property is read on every call, so tracing can be turned on while the process runs.
    if (System.getProperty("lyngio.console.debug") != "true") return
    System.err.println("[lyngio console] $message")
    cause?.printStackTrace()
}
