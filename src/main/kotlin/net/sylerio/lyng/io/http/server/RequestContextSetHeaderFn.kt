/*
 * Sets one response header on the exchange bound as receiver from a String name and a String
 * value, replacing any values already stored under that exact name.
 */
package net.sylerio.lyng.io.http.server

import net.sylerio.lyng.ScopeFacade
import net.sylerio.lyng.obj.Obj
import net.sylerio.lyng.obj.ObjString
import net.sylerio.lyng.obj.ObjVoid

internal class RequestContextSetHeaderFn : suspend (ScopeFacade) -> Obj {
    override suspend fun invoke(scope: ScopeFacade): Obj {
        with(scope) {
            val self = thisObj as? ObjServerExchange ?: raiseClassCastError("Cannot cast ${this.thisObj.objClass.className} to ${ObjServerExchange::class.simpleName}")
            // Arguments are checked one at a time, so a non-String name raises before the second
            // argument is counted.
            if (this.args.list.size <= 0) raiseError("Expected at least 1 argument, got ${this.args.list.size}")
            val name = (this.args.list[0].byValueCopy() as? ObjString ?: raiseClassCastError("Expected type ${ObjString::class.simpleName}, got ${this.args.list[0]::class.simpleName}")).value
            if (this.args.list.size <= 1) raiseError("Expected at least 2 argument, got ${this.args.list.size}")
            val value = (this.args.list[1].byValueCopy() as? ObjString ?: raiseClassCastError("Expected type ${ObjString::class.simpleName}, got ${this.args.list[1]::class.simpleName}")).value
            self.ensureMutable(this)
            // Assigning a fresh one-element list drops earlier values, so two calls with the same
            // name keep only the second value.
            self.responseHeaders[name] = mutableListOf(value)
            return ObjVoid
        }
    }
}
