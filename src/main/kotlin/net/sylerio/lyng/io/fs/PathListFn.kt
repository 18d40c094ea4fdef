/*
 * Lists a directory for scripts by asking the secured file-system wrapper for the receiver's
 * entries and wrapping each one as a Path; access denials become script-level illegal-operation
 * errors.
 */
package net.sylerio.lyng.io.fs

import net.sylerio.lyng.ScopeFacade
import net.sylerio.lyng.obj.Obj
import net.sylerio.lyng.obj.ObjList
import net.sylerio.lyng.obj.raiseIllegalOperation
import net.sylerio.lyngio.fs.security.AccessDeniedException

/** Lists the directory entries as a List of Path objects. */
internal class PathListFn : suspend (ScopeFacade) -> Obj {
    override suspend fun invoke(facade: ScopeFacade): Obj {
        return try {
            val self = facade.thisObj as ObjPath
            // Each child path keeps the receiver's class and security wrapper.
            ObjList(self.secured.list(self.path).map { ObjPath(self.objClass, self.secured, it) })
        } catch (e: AccessDeniedException) {
            // Uses a fixed message when the exception gives no detail.
            facade.raiseIllegalOperation(e.reasonDetail ?: "access denied")
        }
    }
}
