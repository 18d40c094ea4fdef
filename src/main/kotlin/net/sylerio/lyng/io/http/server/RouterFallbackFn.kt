/*
 * Sets the receiver Router's fallback from the first argument. Once mounted, it serves only when
 * the mounting registry has no fallback set.
 */
package net.sylerio.lyng.io.http.server

import net.sylerio.lyng.ScopeFacade
import net.sylerio.lyng.obj.Obj

internal class RouterFallbackFn : suspend (ScopeFacade) -> Obj {
    override suspend fun invoke(scope: ScopeFacade): Obj {
        val router = scope.thisAs<ObjLyngRouter>()
        return router.registerFallback(scope)
    }
}
