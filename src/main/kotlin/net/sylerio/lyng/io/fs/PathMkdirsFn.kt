/*
 * Creates the receiver's directories through its secured backend, passing one optional flag. An
 * access denial becomes an illegal-operation error for the script.
 */
package net.sylerio.lyng.io.fs

import net.sylerio.lyng.ScopeFacade
import net.sylerio.lyng.obj.Obj
import net.sylerio.lyng.obj.ObjVoid
import net.sylerio.lyng.obj.raiseIllegalOperation
import net.sylerio.lyng.obj.toBool
import net.sylerio.lyngio.fs.security.AccessDeniedException

internal class PathMkdirsFn : suspend (ScopeFacade) -> Obj {
    override suspend fun invoke(scope: ScopeFacade): Obj {
        try {
            val self = scope.thisObj as ObjPath
            // If no argument is given, mustCreate is false.
            val mustCreate = scope.args.list.getOrNull(0)?.toBool() ?: false
            self.secured.createDirectories(self.path, mustCreate)
            return ObjVoid
        } catch (e: AccessDeniedException) {
            // The catch block returns no value, so this call has to end by raising the error
            // rather than returning.
            scope.raiseIllegalOperation(e.reasonDetail ?: "access denied")
        }
    }
}
