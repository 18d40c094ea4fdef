/*
 * Represents one console key press as a script object: the Kotlin fields hold the key text, an
 * optional code name and four modifier flags, and one shared class object exposes each as a
 * read-only property.
 */
package net.sylerio.lyng.io.console

import net.sylerio.lyng.obj.Obj
import net.sylerio.lyng.obj.ObjClass
import net.sylerio.lyng.obj.ObjEnumEntry
import net.sylerio.lyng.obj.ObjNull
import net.sylerio.lyng.obj.ObjString

class ObjConsoleKeyEvent(
    type: ObjEnumEntry,
    val key: String,
    val codeName: String?,
    val ctrl: Boolean,
    val alt: Boolean,
    val shift: Boolean,
    val meta: Boolean,
) : ObjConsoleEventBase(type, typeObj) {

    init {
        // Fails construction on an empty key, so the key property never yields an empty string.
        require(key.isNotEmpty()) { "ConsoleKeyEvent.key must never be empty" }
    }

    companion object {
        /**
         * Each getter casts thisObj, so it works only when the receiver is a key event.
         */
        val typeObj: ObjClass = ObjClass("ConsoleKeyEvent", ObjConsoleEvent.type).apply {
            addProperty("key") { ObjString((thisObj as ObjConsoleKeyEvent).key) }
            addProperty("code") { codeFrom((thisObj as ObjConsoleKeyEvent).key, (thisObj as ObjConsoleKeyEvent).codeName) }
            // A null codeName becomes the script null object.
            addProperty("codeName") { (thisObj as ObjConsoleKeyEvent).codeName?.let { ObjString(it) } ?: ObjNull }
            addProperty("ctrl") { Obj.from((thisObj as ObjConsoleKeyEvent).ctrl) }
            addProperty("alt") { Obj.from((thisObj as ObjConsoleKeyEvent).alt) }
            addProperty("shift") { Obj.from((thisObj as ObjConsoleKeyEvent).shift) }
            addProperty("meta") { Obj.from((thisObj as ObjConsoleKeyEvent).meta) }
        }
    }
}
