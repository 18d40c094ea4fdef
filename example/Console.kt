/*
 * Runs an interactive terminal demo through the Lyng console module: it installs the module into a
 * fresh scope's import manager, fetches the Console object and calls its members by name. It
 * prints the TTY, ANSI and geometry status first, then turns raw mode on and reads the events
 * iterator until it ends, and turns raw mode off last.
 */
package net.sylerio.example

import net.sylerio.lyng.ExecutionError
import net.sylerio.lyng.Pos
import net.sylerio.lyng.Scope
import net.sylerio.lyng.io.console.createConsoleModule
import net.sylerio.lyng.obj.Obj
import net.sylerio.lyng.obj.ObjBool
import net.sylerio.lyng.obj.ObjException
import net.sylerio.lyng.obj.ObjNull
import net.sylerio.lyng.obj.ObjString
import net.sylerio.lyng.obj.toBool

/** In a terminal: prints what the console is, then each key and resize in raw mode until `q`. */
internal suspend fun console(args: List<String>) {
    val scope = Scope()
    createConsoleModule(scope.importManager)
    val console = scope.importManager.createModuleScope(Pos.builtIn, "lyng.io.console").get("Console")!!.value
    // Ends each line with \r\n because in raw mode a bare line feed need not return to column one,
    // and flushes so each line shows before the next blocking event read.
    suspend fun write(text: String) {
        console.call(scope, "write", ObjString("$text\r\n"))
        console.call(scope, "flush")
    }
    val geometry = console.call(scope, "geometry")
    val size = if (geometry == ObjNull) "none" else "${geometry.call(scope, "columns")}x${geometry.call(scope, "rows")}"
    write("isTty=${console.call(scope, "isTty")} ansiLevel=${console.call(scope, "ansiLevel")} geometry=$size")
    write("rawMode on: ${console.call(scope, "setRawMode", ObjBool(true))}; press keys, resize the window, q quits")
    val events = console.call(scope, "events").call(scope, "iterator")
    // The try sits inside the loop, so an IterationEnd raised after q calls cancelIteration is
    // reported and the loop asks hasNext again; any other ExecutionError is rethrown.
    while (events.call(scope, "hasNext").toBool()) try {
        val event = events.call(scope, "next")
        val line = when (event.call(scope, "type").toString()) {
            "RESIZE" -> "resize ${event.call(scope, "columns")}x${event.call(scope, "rows")}"
            else -> "key ${event.call(scope, "key")} code=${event.call(scope, "code")}" +
                " ctrl=${event.call(scope, "ctrl")} alt=${event.call(scope, "alt")} shift=${event.call(scope, "shift")}"
        }
        write(line)
        if (event.call(scope, "type").toString() == "KEY_DOWN" && event.call(scope, "key").toString() == "q") events.call(scope, "cancelIteration")
    } catch (e: ExecutionError) {
        if (e.errorObject.objClass !== ObjException.IterationEnd) throw e
        write("no more events")
    }
    write("rawMode off: ${console.call(scope, "setRawMode", ObjBool(false))}")
}
