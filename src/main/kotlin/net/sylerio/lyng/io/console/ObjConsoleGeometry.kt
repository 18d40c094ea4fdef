/*
 * Exposes a console's column and row counts to scripts as properties of one shared class.
 */
package net.sylerio.lyng.io.console

import net.sylerio.lyng.obj.Obj
import net.sylerio.lyng.obj.ObjClass
import net.sylerio.lyng.obj.toObj

/** Console grid geometry (`columns` × `rows`). */
internal class ObjConsoleGeometry(val columns: Int, val rows: Int) : Obj() {
    override val objClass: ObjClass get() = type

    companion object {
        val type = ObjClass("ConsoleGeometry").apply {
            // Each getter casts thisObj to ObjConsoleGeometry and converts the Int field with
            // toObj.
            addProperty("columns", { (thisObj as ObjConsoleGeometry).columns.toObj() })
            addProperty("rows", { (thisObj as ObjConsoleGeometry).rows.toObj() })
        }
    }
}
