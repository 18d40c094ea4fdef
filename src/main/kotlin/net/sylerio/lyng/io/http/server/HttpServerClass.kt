/*
 * Makes HttpServer callable as a constructor. Each call with no arguments builds a new server that
 * shares this class's access policy and RequestContext class.
 */
package net.sylerio.lyng.io.http.server

import net.sylerio.lyng.Scope
import net.sylerio.lyng.obj.Obj
import net.sylerio.lyng.obj.ObjClass
import net.sylerio.lyngio.net.security.NetAccessPolicy

class HttpServerClass internal constructor(
    private val netPolicy: NetAccessPolicy,
    private val requestContextClass: ObjClass,
    superClasses: Array<ObjClass>
) : ObjClass("HttpServer", *superClasses) {
    override suspend fun callOn(scope: Scope): Obj {
        // Only positional arguments are rejected here; named arguments are not checked.
        if (scope.args.list.isNotEmpty()) scope.raiseError("HttpServer() does not accept arguments")
        return ObjLyngHttpServer(netPolicy, requestContextClass)
    }
}
