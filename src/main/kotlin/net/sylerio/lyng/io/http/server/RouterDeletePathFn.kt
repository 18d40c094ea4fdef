package net.sylerio.lyng.io.http.server

import net.sylerio.lyng.ScopeFacade
import net.sylerio.lyng.obj.Obj

// Bridge that registers a DELETE template route on the router bound as `this`.
internal class RouterDeletePathFn : suspend (ScopeFacade) -> Obj {
    /**
     * Returns the router, so registrations can be chained.
     */
    override suspend fun invoke(scope: ScopeFacade): Obj =
        scope.thisAs<ObjLyngRouter>().registerTemplateRoute("DELETE", scope)
}
