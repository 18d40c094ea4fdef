/*
 * Exposes a running key stream as a pull-based event source, where callers receive events from a
 * shared channel, with or without a timeout, until the shared running flag is cleared. Closing
 * hands all shared atomics to JvmLyngConsole.eventsCleanup and logs the key and read-failure
 * counts.
 */
package net.sylerio.lyngio.console

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import org.jline.terminal.Terminal
import org.jline.utils.NonBlockingReader

class JvmLyngConsoleEvents(
    private val running: AtomicBoolean,
    private val out: Channel<ConsoleEvent>,
    private val keyEvents: AtomicLong,
    private val readFailures: AtomicLong,
    private val keyLoopRunning: AtomicBoolean,
    private val reader: AtomicReference<NonBlockingReader?>,
    private val winchHandler: AtomicReference<Terminal.SignalHandler?>,
    private val activeTerm: AtomicReference<Terminal?>,
    private val keyThread: AtomicReference<Thread?>,
    private val heartbeatThread: AtomicReference<Thread?>,
) : ConsoleEventSource {
    override suspend fun nextEvent(timeoutMs: Long): ConsoleEvent? {
        // Once stopped, this returns null at once without touching the channel.
        if (!running.get()) return null
        // A non-positive timeout waits without limit, and a closed channel yields null through
        // receiveCatching instead of throwing.
        return if (timeoutMs <= 0) out.receiveCatching().getOrNull()
        else withTimeoutOrNull(timeoutMs.milliseconds) { out.receiveCatching().getOrNull() }
    }

    override suspend fun close() {
        consoleFlowDebug("jline-events: collector close requested", Throwable("collector close caller"))
        JvmLyngConsole.eventsCleanup(running, keyLoopRunning, out, reader, winchHandler, activeTerm, keyThread, heartbeatThread)
        consoleFlowDebug("jline-events: collector ended keys=${keyEvents.get()} readFailures=${readFailures.get()}")
    }
}
