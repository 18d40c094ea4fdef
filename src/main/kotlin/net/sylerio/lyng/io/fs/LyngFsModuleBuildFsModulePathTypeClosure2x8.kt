package net.sylerio.lyng.io.fs

import kotlin.time.Instant
import net.sylerio.lyng.ScopeFacade
import net.sylerio.lyng.obj.Obj
import net.sylerio.lyng.obj.ObjInstant
import net.sylerio.lyng.obj.ObjNull
import net.sylerio.lyng.obj.raiseIllegalOperation
import net.sylerio.lyngio.fs.security.AccessDeniedException

// Path creation time as an Instant, or null when the filesystem does not report it.
internal class LyngFsModuleBuildFsModulePathTypeClosure2x8 : suspend (ScopeFacade) -> Obj {
    override suspend fun invoke(scope: ScopeFacade): Obj = try {
        val self = scope.thisObj as ObjPath
        val m = self.ensureMetadata()
        m.createdAtMillis?.let { ObjInstant(Instant.fromEpochMilliseconds(it)) } ?: ObjNull
    } catch (e: AccessDeniedException) {
        scope.raiseIllegalOperation(e.reasonDetail ?: "access denied")
    }
}
