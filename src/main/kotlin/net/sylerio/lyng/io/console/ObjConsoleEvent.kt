/*
 * Turns console events into Lyng objects and gives scripts a pull iterator over them. ConsoleEnums
 * builds each Lyng enum once, under its own class, and codeFrom maps key names onto ConsoleKeyCode
 * entries. ObjConsoleEventIterator creates its event source lazily when next() first needs it. It
 * converts each KeyDown or Resize event, and on a null event it marks itself closed and raises
 * IterationEnd. closeSource marks it closed and closes the source.
 */
package net.sylerio.lyng.io.console

import net.sylerio.lyng.Scope
import net.sylerio.lyng.obj.Obj
import net.sylerio.lyng.obj.ObjClass
import net.sylerio.lyng.obj.ObjEnumEntry
import net.sylerio.lyng.obj.ObjException
import net.sylerio.lyng.thisAs
import net.sylerio.lyngio.console.ConsoleEvent
import net.sylerio.lyngio.console.ConsoleEventSource

/** A console event object: its kind and its class. */
open class ObjConsoleEventBase(val eventType: ObjEnumEntry, override val objClass: ObjClass) : Obj()

/** The base class of console events, with the `type` property. */
internal object ObjConsoleEvent {
    val type = ObjClass("ConsoleEvent").apply {
        addProperty("type") { thisAs<ObjConsoleEventBase>().eventType }
    }
}

/** The entries of the console enums: ConsoleEventType, ConsoleKeyCode and ConsoleAnsiLevel. */
internal object ConsoleEnums {
    /**
     * Ordinals follow the order of the names, so KEY_DOWN gets 2 in ConsoleEventType and ESCAPE
     * gets 12 in ConsoleKeyCode.
     */
    private fun entries(className: String, vararg names: String) =
        ObjClass(className).let { cls -> names.mapIndexed { i, name -> name to ObjEnumEntry(cls, name, i) }.toMap() }

    val eventTypes = entries("ConsoleEventType", "UNKNOWN", "RESIZE", "KEY_DOWN", "KEY_UP")
    val keyCodes = entries(
        "ConsoleKeyCode", "UNKNOWN", "CHARACTER", "ARROW_UP", "ARROW_DOWN", "ARROW_LEFT", "ARROW_RIGHT", "HOME", "END",
        "INSERT", "DELETE", "PAGE_UP", "PAGE_DOWN", "ESCAPE", "ENTER", "TAB", "BACKSPACE", "SPACE",
    )
    val ansiLevels = entries("ConsoleAnsiLevel", "NONE", "BASIC16", "ANSI256", "TRUECOLOR")

    val RESIZE = eventTypes.getValue("RESIZE")
    val KEY_DOWN = eventTypes.getValue("KEY_DOWN")
}

/** The ConsoleKeyCode of a key name such as "ArrowUp", "PageDown", "Enter", " " or "a". */
internal fun codeFrom(key: String, codeName: String?): ObjEnumEntry = when {
    key == " " -> ConsoleEnums.keyCodes.getValue("SPACE")
    // Any other one-character key, such as a letter or digit, is CHARACTER. Longer names are split
    // at lower-to-upper case changes and uppercased, so "ArrowUp" becomes ARROW_UP and "PageDown"
    // becomes PAGE_DOWN. A name missing from keyCodes falls back to UNKNOWN.
    key.length == 1 -> ConsoleEnums.keyCodes.getValue("CHARACTER")
    else -> ConsoleEnums.keyCodes[key.replace(Regex("([a-z])([A-Z])"), "$1_$2").uppercase()] ?: ConsoleEnums.keyCodes.getValue("UNKNOWN")
}

/** A pull iterator over console events; the source is opened on first use and closed by cancelIteration. */
internal class ObjConsoleEventIterator(sourceFactory: () -> ConsoleEventSource) : Obj() {
    override val objClass: ObjClass get() = type
    private val source by lazy(sourceFactory)

    /**
     * Volatile, so a close done on another thread is seen by hasNext and next.
     */
    @Volatile
    private var closed = false

    fun hasNext() = !closed

    suspend fun next(scope: Scope): Obj {
        // Once closed, the source is not read again; the null then takes the end-of-stream branch
        // below.
        val event = if (closed) null else source.nextEvent(0)
        return when (event) {
            is ConsoleEvent.KeyDown ->
                ObjConsoleKeyEvent(ConsoleEnums.KEY_DOWN, event.key, event.code, event.ctrl, event.alt, event.shift, event.meta)
            is ConsoleEvent.Resize -> ObjConsoleResizeEvent(event.columns, event.rows)
            null -> {
                // Set before raising, so hasNext reports false after the end has been reached.
                closed = true
                scope.raiseError(ObjException(ObjException.IterationEnd, "the console event stream has ended"))
            }
        }
    }

    suspend fun closeSource() {
        closed = true
        source.close()
    }

    companion object {
        val type = ObjClass("ConsoleEventIterator").apply {
            addFn("hasNext") { Obj.from(thisAs<ObjConsoleEventIterator>().hasNext()) }
            addFn("next", ConsoleEventIteratorNextFn())
            addFn("cancelIteration", ConsoleEventIteratorCancelIterationFn())
        }
    }
}
