package net.sylerio.lyng.io.fs

import kotlin.time.Instant
import net.sylerio.lyng.ScopeFacade
import net.sylerio.lyng.obj.Obj
import net.sylerio.lyng.obj.ObjInstant
import net.sylerio.lyng.obj.ObjNull
import net.sylerio.lyng.obj.raiseIllegalOperation
import net.sylerio.lyngio.fs.security.AccessDeniedException

// Path creation time as an Instant, or null when the filesystem does not report it.
internal class PathCreatedAtGetter : suspend (ScopeFacade) -> Obj {
    /**
     * Uses the Path's cached metadata, so repeated reads return the first value. A policy refusal
     * becomes IllegalOperation.
     */
    override suspend fun invoke(scope: ScopeFacade): Obj = try {
        (scope.thisObj as ObjPath).ensureMetadata().createdAtMillis?.let { ObjInstant(Instant.fromEpochMilliseconds(it)) } ?: ObjNull
    } catch (e: AccessDeniedException) {
        scope.raiseIllegalOperation(e.reasonDetail ?: "access denied")
    }
}
