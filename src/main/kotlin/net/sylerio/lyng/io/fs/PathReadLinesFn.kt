/*
 * Implements Path.readLines by calling the receiver's own readUtf8Chunks and wrapping that chunk
 * iterator in ObjFsLinesIterator, which splits it into lines as it is read. An
 * AccessDeniedException thrown while getting the chunks becomes a Lyng illegal-operation error.
 */
package net.sylerio.lyng.io.fs

import net.sylerio.lyng.ScopeFacade
import net.sylerio.lyng.obj.Obj
import net.sylerio.lyng.obj.raiseIllegalOperation
import net.sylerio.lyng.requireScope
import net.sylerio.lyngio.fs.security.AccessDeniedException

// Iterates over the file's lines, built on top of its readUtf8Chunks iterator.
internal class PathReadLinesFn : suspend (ScopeFacade) -> Obj {
    override suspend fun invoke(facade: ScopeFacade): Obj = with(facade) {
        try {
            ObjFsLinesIterator(thisObj.invokeInstanceMethod(requireScope(), "readUtf8Chunks"))
        } catch (e: AccessDeniedException) {
            raiseIllegalOperation(e.reasonDetail ?: "access denied")
        }
    }
}
