package net.sylerio.lyng.io.fs

import net.sylerio.lyng.ScopeFacade
import net.sylerio.lyng.obj.Obj
import net.sylerio.lyng.obj.ObjInt
import net.sylerio.lyng.obj.ObjNull
import net.sylerio.lyng.obj.raiseIllegalOperation
import net.sylerio.lyngio.fs.security.AccessDeniedException

// Path creation time in epoch milliseconds, or null when the filesystem does not report it.
internal class PathCreatedAtMillisGetter : suspend (ScopeFacade) -> Obj {
    /**
     * Shares createdAt's cached metadata, so both always agree for one Path object.
     */
    override suspend fun invoke(scope: ScopeFacade): Obj = try {
        (scope.thisObj as ObjPath).ensureMetadata().createdAtMillis?.let { ObjInt(it) } ?: ObjNull
    } catch (e: AccessDeniedException) {
        scope.raiseIllegalOperation(e.reasonDetail ?: "access denied")
    }
}
