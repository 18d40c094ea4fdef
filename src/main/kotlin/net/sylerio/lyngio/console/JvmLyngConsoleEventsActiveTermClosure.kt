package net.sylerio.lyngio.console

class JvmLyngConsoleEventsActiveTermClosure : ConsoleEventSource {
    override suspend fun nextEvent(timeoutMs: Long): ConsoleEvent? = null
    override suspend fun close() {}
}
