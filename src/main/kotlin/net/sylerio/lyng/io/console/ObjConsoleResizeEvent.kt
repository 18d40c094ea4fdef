/*
 * Wraps a console resize as an event object whose class exposes the new column and row counts.
 */
package net.sylerio.lyng.io.console

import net.sylerio.lyng.obj.ObjClass
import net.sylerio.lyng.obj.toObj

internal class ObjConsoleResizeEvent(val columns: Int, val rows: Int) : ObjConsoleEventBase(ConsoleEnums.RESIZE, type) {

    companion object {
        val type = ObjClass("ConsoleResizeEvent", ObjConsoleEvent.type).apply {
            // Each getter casts its receiver, so it assumes the receiver is this class.
            addProperty("columns", { (this.thisObj as ObjConsoleResizeEvent).columns.toObj() })
            addProperty("rows", { (this.thisObj as ObjConsoleResizeEvent).rows.toObj() })
        }
    }
}
