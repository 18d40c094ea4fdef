/*
 * Constructs a Router when scripts call Router() with no arguments. Each new router starts with
 * its own empty registry and the module's RequestContext class.
 */
package net.sylerio.lyng.io.http.server

import net.sylerio.lyng.Scope
import net.sylerio.lyng.obj.Obj
import net.sylerio.lyng.obj.ObjClass

class RouterClass internal constructor(
    private val requestContextClass: ObjClass,
    vararg parents: ObjClass,
) : ObjClass("Router", *parents) {
    override suspend fun callOn(scope: Scope): Obj {
        if (scope.args.list.isNotEmpty()) {
            scope.raiseError("Router() does not accept arguments")
        }
        return ObjLyngRouter(requestContextClass)
    }
}
