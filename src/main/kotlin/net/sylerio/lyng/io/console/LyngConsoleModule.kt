/*
 * Exposes a LyngConsole to scripts as the one `Console` constant of package `lyng.io.console`.
 * createConsoleModule only registers an installer, so the ObjConsole over the console is made when
 * the import manager first builds that package's module scope. Each script function reads its
 * receiver as an ObjConsole, forwards to the wrapped console and turns the answer into a Lyng
 * value: booleans through Obj.from, a missing ANSI level into NONE and a missing geometry into
 * null.
 */
package net.sylerio.lyng.io.console

import net.sylerio.lyng.ImportManager
import net.sylerio.lyng.obj.Obj
import net.sylerio.lyng.obj.ObjClass
import net.sylerio.lyng.obj.ObjNull
import net.sylerio.lyng.obj.ObjString
import net.sylerio.lyng.obj.ObjVoid
import net.sylerio.lyng.obj.toBool
import net.sylerio.lyng.thisAs
import net.sylerio.lyngio.console.ConsoleAnsiLevel
import net.sylerio.lyngio.console.JvmLyngConsole
import net.sylerio.lyngio.console.LyngConsole

/** The `Console` object of scripts: each function calls the [console]. */
internal class ObjConsole(val console: LyngConsole) : Obj() {
    override val objClass: ObjClass get() = type

    companion object {
        val type = ObjClass("Console").apply {
            addFn("isSupported") { Obj.from(thisAs<ObjConsole>().console.isSupported()) }
            // Comparing with true makes a null answer read as false; setRawMode below does the
            // same.
            addFn("isTty") { Obj.from(thisAs<ObjConsole>().console.isTty() == true) }
            // The Kotlin enum name is looked up in ConsoleEnums.ansiLevels, and getValue throws
            // for any name that is not NONE, BASIC16, ANSI256 or TRUECOLOR.
            addFn("ansiLevel") { ConsoleEnums.ansiLevels.getValue((thisAs<ObjConsole>().console.ansiLevel() ?: ConsoleAnsiLevel.NONE).name) }
            addFn("geometry") { thisAs<ObjConsole>().console.geometry()?.let { ObjConsoleGeometry(it.columns, it.rows) } ?: ObjNull }
            addFn("write") { thisAs<ObjConsole>().console.write(requiredArg<ObjString>(0).value); ObjVoid }
            addFn("flush") { thisAs<ObjConsole>().console.flush(); ObjVoid }
            addFn("setRawMode") { Obj.from(thisAs<ObjConsole>().console.setRawMode(requiredArg<Obj>(0).toBool()) == true) }
            addFn("events") { thisAs<ObjConsole>().console.let { c -> ObjConsoleEventStream { c.events() } } }
        }
    }
}

/** Installs package `lyng.io.console` with the `Console` object over [console]. */
fun createConsoleModule(importManager: ImportManager, console: LyngConsole = JvmLyngConsole) =
    importManager.addPackage("lyng.io.console") { module ->
        module.addConst("Console", ObjConsole(console))
    }
