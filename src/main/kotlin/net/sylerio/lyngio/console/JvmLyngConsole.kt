/*
 * Adapts the process's terminal to LyngConsole through JLine, and falls back to plain standard
 * output when no system terminal can be built. The terminal is built lazily on first use and
 * shared by every call, while setRawMode keeps the attributes saved on entering raw mode so that
 * it can restore them on leaving. events() feeds one unbounded channel from a key-reading daemon
 * thread, a WINCH signal handler and a size-polling heartbeat thread, and hands all that shared
 * state to JvmLyngConsoleEvents. eventsCleanup takes the same state and stops it.
 */
package net.sylerio.lyngio.console

import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import kotlinx.coroutines.channels.Channel
import org.jline.terminal.Attributes
import org.jline.terminal.Terminal
import org.jline.terminal.TerminalBuilder
import org.jline.utils.InfoCmp
import org.jline.utils.NonBlockingReader

/** The JVM's console over a JLine system terminal; without a terminal it answers as a plain output stream. */
object JvmLyngConsole : LyngConsole {
    /** The system terminal, or null when the process is not attached to one. */
    private val terminal: Terminal? by lazy {
        try {
            TerminalBuilder.builder().system(true).dumb(false).build()
        } catch (e: Exception) {
            consoleFlowDebug("no system terminal", e)
            null
        }
    }
    /**
     * This is non-null exactly while raw mode is on, so it doubles as the raw-mode flag.
     */
    private var savedAttributes: Attributes? = null

    override fun isSupported() = true

    override suspend fun isTty() = terminal != null

    /**
     * The result is null when there is no terminal or the reported width is not positive, so a 0×0
     * size gives null rather than ConsoleGeometry(0, 0).
     */
    override suspend fun geometry() = terminal?.size?.takeIf { it.columns > 0 }?.let { ConsoleGeometry(it.columns, it.rows) }

    override suspend fun ansiLevel(): ConsoleAnsiLevel {
        val term = terminal ?: return ConsoleAnsiLevel.NONE
        val colors = term.getNumericCapability(InfoCmp.Capability.max_colors) ?: 0
        return when {
            // COLORTERM is checked first, so truecolor wins even when max_colors says 256. A
            // missing capability counts as 0 colours and gives NONE, and max_colors 8 gives
            // BASIC16.
            System.getenv("COLORTERM") in setOf("truecolor", "24bit") -> ConsoleAnsiLevel.TRUECOLOR
            colors >= 256 -> ConsoleAnsiLevel.ANSI256
            colors >= 8 -> ConsoleAnsiLevel.BASIC16
            else -> ConsoleAnsiLevel.NONE
        }
    }

    override suspend fun write(text: String) {
        // The elvis branch runs only when there is no terminal, because print returns Unit and not
        // null.
        terminal?.writer()?.print(text) ?: print(text)
    }

    override suspend fun flush() {
        terminal?.flush() ?: System.out.flush()
    }

    override suspend fun setRawMode(enabled: Boolean): Boolean = synchronized(this) {
        val term = terminal ?: return false
        // A request for the mode already in effect changes nothing; for example, enabling twice
        // returns false on the second call.
        if (enabled == (savedAttributes != null)) return false
        if (enabled) savedAttributes = term.enterRawMode()
        else term.attributes = savedAttributes.also { savedAttributes = null }
        return true
    }

    /** Key presses read by a key thread, resizes from the window-change signal and a heartbeat that checks the size. */
    override fun events(): ConsoleEventSource {
        val term = terminal ?: return NoTerminalEvents()
        val running = AtomicBoolean(true)
        val keyLoopRunning = AtomicBoolean(true)
        val out = Channel<ConsoleEvent>(Channel.UNLIMITED)
        val keyEvents = AtomicLong()
        val readFailures = AtomicLong()
        val reader = AtomicReference<NonBlockingReader?>(term.reader())
        // The last size starts at the current size, so a Resize is sent only after the size really
        // changes.
        var last = term.size.let { ConsoleEvent.Resize(it.columns, it.rows) }
        // Both the signal handler and the heartbeat call this under synchronized(out), so the
        // compare-and-update of last never interleaves. Going from 80×24 to 120×40 sends one
        // Resize(120, 40), and a repeat of the same size sends nothing.
        val resized = {
            val now = term.size.let { ConsoleEvent.Resize(it.columns, it.rows) }
            if (now != last) out.trySend(now.also { last = it })
        }
        // handle returns the previous WINCH handler, which is kept so that cleanup can put it
        // back.
        val winchHandler = AtomicReference(term.handle(Terminal.Signal.WINCH) { synchronized(out) { resized() } })
        val keyThread = thread(name = "lyngio-console-keys", isDaemon = true) {
            while (keyLoopRunning.get()) {
                val r = reader.get() ?: break
                val code = try {
                    // The 100 ms timeout returns READ_EXPIRED, so the loop rechecks keyLoopRunning
                    // regularly, and this bounds how long cleanup's join waits.
                    r.read(100L)
                } catch (e: IOException) {
                    readFailures.incrementAndGet()
                    consoleFlowDebug("key read failed", e)
                    break
                }
                if (code == NonBlockingReader.READ_EXPIRED) continue
                // Any other negative code means end of input and ends the loop.
                if (code < 0) break
                // The decoder gets the first code plus a timed reader for the rest of an escape
                // sequence.
                out.trySend(JvmConsoleKeyDecoder.decode(code) { timeout -> r.read(timeout) })
                keyEvents.incrementAndGet()
            }
        }
        val heartbeatThread = thread(name = "lyngio-console-heartbeat", isDaemon = true) {
            try {
                while (running.get()) {
                    // Polling every 250 ms catches resizes that the signal does not report.
                    Thread.sleep(250)
                    synchronized(out) { resized() }
                }
            } catch (_: InterruptedException) {
            }
        }
        return JvmLyngConsoleEvents(
            running, out, keyEvents, readFailures, keyLoopRunning, reader, winchHandler,
            AtomicReference(term), AtomicReference(keyThread), AtomicReference(heartbeatThread),
        )
    }

    /** Stops the threads, restores the window-change handler and closes the channel. */
    fun eventsCleanup(
        running: AtomicBoolean,
        keyLoopRunning: AtomicBoolean,
        out: Channel<ConsoleEvent>,
        reader: AtomicReference<NonBlockingReader?>,
        winchHandler: AtomicReference<Terminal.SignalHandler?>,
        activeTerm: AtomicReference<Terminal?>,
        keyThread: AtomicReference<Thread?>,
        heartbeatThread: AtomicReference<Thread?>,
    ) {
        running.set(false)
        keyLoopRunning.set(false)
        // Closing the channel makes later trySend calls from the threads fail without throwing.
        out.close()
        // getAndSet(null) makes a repeated cleanup a no-op here, and SIG_DFL is installed when no
        // earlier handler was recorded.
        activeTerm.getAndSet(null)?.handle(Terminal.Signal.WINCH, winchHandler.getAndSet(null) ?: Terminal.SignalHandler.SIG_DFL)
        heartbeatThread.getAndSet(null)?.interrupt()
        // The join is bounded, because the key loop notices the cleared flag only after its
        // current read times out.
        keyThread.getAndSet(null)?.join(500)
        reader.set(null)
    }
}
