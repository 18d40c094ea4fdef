package net.sylerio.lyng.io.console

import net.sylerio.lyng.obj.Obj
import net.sylerio.lyng.obj.ObjClass
import net.sylerio.lyng.obj.objIterable
import net.sylerio.lyng.thisAs
import net.sylerio.lyngio.console.ConsoleEventSource

/**
 * An iterable stream of console events; each `iterator()` call creates a new
 * [ObjConsoleEventIterator] over the [sourceFactory].
 */
internal class ObjConsoleEventStream(
    internal val sourceFactory: () -> ConsoleEventSource,
) : Obj() {
    override val objClass: ObjClass get() = type

    companion object {
        val type = ObjClass("ConsoleEventStream", objIterable).apply {
            // The factory, not a source, is handed over, so every iteration gets a fresh source
            // and the stream can be iterated repeatedly.
            addFn("iterator") { ObjConsoleEventIterator(thisAs<ObjConsoleEventStream>().sourceFactory) }
        }
    }
}
