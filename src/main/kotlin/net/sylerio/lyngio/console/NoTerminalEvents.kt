/*
 * An event source that never produces events, and whose close does nothing.
 */
package net.sylerio.lyngio.console

class NoTerminalEvents : ConsoleEventSource {
    override suspend fun nextEvent(timeoutMs: Long): ConsoleEvent? = null
    override suspend fun close() {}
}
