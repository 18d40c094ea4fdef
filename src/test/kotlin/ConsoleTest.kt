/*
 * Tests the console module: the key decoder that turns raw codes and escape sequences into KeyDown
 * events, codeFrom's mapping of key names to codes, and the events iterator fed by a
 * JvmLyngConsoleEvents over a prefilled channel. It also tests what the default console answers
 * when no terminal is attached. Module objects are reached by invoking Lyng instance methods on a
 * shared Scope.
 */
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertSame
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import net.sylerio.lyng.Arguments
import net.sylerio.lyng.ExecutionError
import net.sylerio.lyng.Pos
import net.sylerio.lyng.Scope
import net.sylerio.lyng.io.console.codeFrom
import net.sylerio.lyng.io.console.createConsoleModule
import net.sylerio.lyng.obj.Obj
import net.sylerio.lyng.obj.ObjBool
import net.sylerio.lyng.obj.ObjException
import net.sylerio.lyng.obj.ObjString
import net.sylerio.lyngio.console.ConsoleAnsiLevel
import net.sylerio.lyngio.console.ConsoleEvent
import net.sylerio.lyngio.console.ConsoleEventSource
import net.sylerio.lyngio.console.ConsoleGeometry
import net.sylerio.lyngio.console.JvmConsoleKeyDecoder
import net.sylerio.lyngio.console.JvmLyngConsoleEvents
import net.sylerio.lyngio.console.LyngConsole

class ConsoleTest {
    private val scope = Scope()

    private fun Obj.call(name: String, vararg args: Obj) = runBlocking { invokeInstanceMethod(scope, name, Arguments(*args)) }

    /**
     * The module is registered with the given console or the default one, and then the Console
     * object is read from the module scope.
     */
    private fun consoleOf(console: LyngConsole? = null): Obj {
        if (console == null) createConsoleModule(scope.importManager) else createConsoleModule(scope.importManager, console)
        return scope.importManager.createModuleScope(Pos.builtIn, "lyng.io.console").get("Console")!!.value
    }

    /**
     * The first code is passed directly and the rest come from the follow-up reader, which returns
     * null once they run out, so decode(27) alone is a bare Escape.
     */
    private fun decode(vararg codes: Int): ConsoleEvent.KeyDown {
        val rest = codes.drop(1).iterator()
        return JvmConsoleKeyDecoder.decode(codes[0]) { if (rest.hasNext()) rest.next() else null }
    }

    private fun key(name: String, ctrl: Boolean = false, alt: Boolean = false, shift: Boolean = false) =
        ConsoleEvent.KeyDown(name, null, ctrl, alt, shift, false)

    @Test
    fun keyDecoder() {
        assertEquals(key("a"), decode('a'.code))
        assertEquals(key("Q", shift = true), decode('Q'.code))
        assertEquals(key("Enter"), decode(13))
        assertEquals(key("Backspace"), decode(127))
        // Codes 3 and 24 are control characters for c and x.
        assertEquals(key("c", ctrl = true), decode(3))
        assertEquals(key("x", ctrl = true), decode(24))
        assertEquals(key("ArrowUp"), decode(27, '['.code, 'A'.code))
        // In "[1;5D" the modifier 5 means Ctrl and D means left; in the next line, modifier 2
        // means Shift and C means right.
        assertEquals(key("ArrowLeft", ctrl = true), decode(27, *"[1;5D".map { it.code }.toIntArray()))
        assertEquals(key("ArrowRight", shift = true), decode(27, *"[1;2C".map { it.code }.toIntArray()))
        assertEquals(key("Delete"), decode(27, *"[3~".map { it.code }.toIntArray()))
        assertEquals(key("PageUp"), decode(27, *"[5~".map { it.code }.toIntArray()))
        assertEquals(key("Escape"), decode(27))
        // ESC followed by a plain character reads as Alt with that character.
        assertEquals(key("x", alt = true), decode(27, 'x'.code))
    }

    @Test
    fun codeFromKeyNames() {
        val codes = listOf("a", " ", "ArrowDown", "PageDown", "Enter", "Escape", "F13").map { codeFrom(it, null).name }
        // A single space gets SPACE rather than CHARACTER, and an unknown name such as F13 gets
        // UNKNOWN.
        assertEquals(listOf("CHARACTER", "SPACE", "ARROW_DOWN", "PAGE_DOWN", "ENTER", "ESCAPE", "UNKNOWN"), codes)
    }

    @Test
    fun iteratorTurnsChannelEventsIntoObjectsUntilCancelled() {
        // Both events are queued before iteration, so next returns them in order without any
        // threads.
        val out = Channel<ConsoleEvent>(Channel.UNLIMITED)
        out.trySend(key("ArrowUp", ctrl = true))
        out.trySend(ConsoleEvent.Resize(120, 40))
        val running = AtomicBoolean(true)
        // Every terminal, thread, reader and handler reference is null, so this source has only
        // flags and the channel behind it.
        val source = JvmLyngConsoleEvents(
            running, out, AtomicLong(), AtomicLong(), AtomicBoolean(true),
            AtomicReference(null), AtomicReference(null), AtomicReference(null), AtomicReference(null), AtomicReference(null),
        )
        val console = consoleOf(object : LyngConsole {
            override fun isSupported() = true
            override suspend fun isTty() = true
            override suspend fun geometry(): ConsoleGeometry? = null
            override suspend fun ansiLevel(): ConsoleAnsiLevel? = null
            override suspend fun write(text: String) {}
            override suspend fun flush() {}
            override fun events(): ConsoleEventSource = source
            override suspend fun setRawMode(enabled: Boolean): Boolean? = null
        })
        val events = console.call("events").call("iterator")
        val keyEvent = events.call("next")
        // The key event reports ARROW_UP as its code even though the KeyDown was built with a null
        // code.
        assertEquals(listOf("KEY_DOWN", "ArrowUp", "ARROW_UP", "true", "false"), listOf("type", "key", "code", "ctrl", "shift").map { keyEvent.call(it).toString() })
        val resize = events.call("next")
        assertEquals(listOf("RESIZE", "120", "40"), listOf("type", "columns", "rows").map { resize.call(it).toString() })
        // Cancelling clears the running flag, so hasNext turns false and next raises IterationEnd.
        events.call("cancelIteration")
        assertEquals(false, running.get())
        assertEquals("false", events.call("hasNext").toString())
        val end = assertFailsWith<ExecutionError> { events.call("next") }
        assertSame(ObjException.IterationEnd, end.errorObject.objClass)
    }

    @Test
    fun consoleWithoutTerminalAnswers() {
        // This expects the test process to have no terminal attached.
        val console = consoleOf()
        assertEquals("true", console.call("isSupported").toString())
        assertEquals("false", console.call("isTty").toString())
        assertEquals("NONE", console.call("ansiLevel").toString())
        assertEquals("null", console.call("geometry").toString())
        console.call("write", ObjString(""))
        console.call("flush")
        // Raw mode cannot be switched without a terminal, so the call returns false.
        assertEquals("false", console.call("setRawMode", ObjBool(true)).toString())
        val events = console.call("events").call("iterator")
        // Without a terminal, the event stream ends at once.
        assertSame(ObjException.IterationEnd, assertFailsWith<ExecutionError> { events.call("next") }.errorObject.objClass)
    }
}
