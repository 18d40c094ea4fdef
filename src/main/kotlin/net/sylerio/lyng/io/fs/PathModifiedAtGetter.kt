/*
 * A getter that reads the modification time from the path's metadata via ensureMetadata and
 * returns it as a script Instant. A missing time gives Null, and an access denial becomes an
 * illegal-operation error.
 */
package net.sylerio.lyng.io.fs

import kotlin.time.Instant

import net.sylerio.lyng.ScopeFacade
import net.sylerio.lyng.obj.Obj
import net.sylerio.lyng.obj.ObjInstant
import net.sylerio.lyng.obj.ObjNull
import net.sylerio.lyng.obj.raiseIllegalOperation
import net.sylerio.lyngio.fs.security.AccessDeniedException

/** Returns the modification time as Instant, or Null when it is unknown. */
internal class PathModifiedAtGetter : suspend (ScopeFacade) -> Obj {
    override suspend fun invoke(facade: ScopeFacade): Obj {
        return try {
            val ms = (facade.thisObj as ObjPath).ensureMetadata().modifiedAtMillis
            // For example, 1000 ms becomes an Instant one second after the epoch.
            if (ms != null) ObjInstant(Instant.fromEpochMilliseconds(ms)) else ObjNull
        } catch (e: AccessDeniedException) {
            facade.raiseIllegalOperation(e.reasonDetail ?: "access denied")
        }
    }
}
