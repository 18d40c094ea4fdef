/*
 * Copies the receiver path to a destination built by parsePathArg from the first argument, using
 * its secured backend. Any access denial becomes an illegal-operation error in the script,
 * carrying the exception's detail or a fallback text.
 */
package net.sylerio.lyng.io.fs

import net.sylerio.lyng.ScopeFacade
import net.sylerio.lyng.obj.Obj
import net.sylerio.lyng.obj.ObjVoid
import net.sylerio.lyng.obj.raiseIllegalOperation
import net.sylerio.lyng.obj.toBool
import net.sylerio.lyngio.fs.security.AccessDeniedException

internal class PathCopyFn : suspend (ScopeFacade) -> Obj {
    override suspend fun invoke(scope: ScopeFacade): Obj {
        try {
            val self = scope.thisObj as ObjPath
            val toPath = parsePathArg(scope, self, scope.requiredArg<Obj>(0))
            // If no second argument is given, overwrite is false, so the copy runs without
            // overwriting.
            val overwrite = scope.args.list.getOrNull(1)?.toBool() ?: false
            self.secured.copy(self.path, toPath, overwrite)
            return ObjVoid
        } catch (e: AccessDeniedException) {
            scope.raiseIllegalOperation(e.reasonDetail ?: "access denied")
        }
    }
}
