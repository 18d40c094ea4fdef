/*
 * Declares the console operations a platform supplies: capability queries, text output, an event
 * source and raw-mode switching.
 */
package net.sylerio.lyngio.console

/**
 * Async char-oriented console facade for Lyng modules.
 */
interface LyngConsole {
    fun isSupported(): Boolean

    suspend fun isTty(): Boolean?

    suspend fun geometry(): ConsoleGeometry?

    suspend fun ansiLevel(): ConsoleAnsiLevel?

    suspend fun write(text: String)

    suspend fun flush()

    fun events(): ConsoleEventSource

    suspend fun setRawMode(enabled: Boolean): Boolean?
}
