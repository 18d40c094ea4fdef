/*
 * Registers a POST route on the HttpServer bound as receiver. The path argument may be an exact
 * String or a Regex, and the server is returned for chaining.
 */
package net.sylerio.lyng.io.http.server

import net.sylerio.lyng.ScopeFacade
import net.sylerio.lyng.obj.Obj

internal class HttpServerPostFn : suspend (ScopeFacade) -> Obj {
    override suspend fun invoke(scope: ScopeFacade): Obj {
        val obj = scope.thisObj
        val self = obj as? ObjLyngHttpServer
            ?: scope.raiseClassCastError("Cannot cast ${obj.objClass.className} to ${ObjLyngHttpServer::class.simpleName}")
        return self.registerRoute("POST", scope)
    }
}
