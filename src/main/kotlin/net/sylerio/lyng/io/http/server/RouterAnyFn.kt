package net.sylerio.lyng.io.http.server

import net.sylerio.lyng.ScopeFacade
import net.sylerio.lyng.obj.Obj

// Bridge that registers a route for any method on the router bound as `this`.
internal class RouterAnyFn : suspend (ScopeFacade) -> Obj {
    /**
     * Stored under "*". A route registered for the request's own method on the same path wins.
     */
    override suspend fun invoke(scope: ScopeFacade): Obj =
        scope.thisAs<ObjLyngRouter>().registerAny(scope)
}
