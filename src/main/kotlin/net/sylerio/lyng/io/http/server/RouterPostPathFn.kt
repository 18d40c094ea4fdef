package net.sylerio.lyng.io.http.server

import net.sylerio.lyng.ScopeFacade
import net.sylerio.lyng.obj.Obj

// Registers a POST template route on the router bound as `this`.
internal class RouterPostPathFn : suspend (ScopeFacade) -> Obj {
    /**
     * The template `/items/{id}` matches `/items/7` with `id` bound to "7", but does not match
     * `/items/7/x`.
     */
    override suspend fun invoke(scope: ScopeFacade): Obj {
        val obj = scope.thisObj
        return (obj as? ObjLyngRouter ?: scope.raiseClassCastError("Cannot cast ${obj.objClass.className} to ${ObjLyngRouter::class.simpleName}"))
            .registerTemplateRoute("POST", scope)
    }
}
