package net.sylerio.lyng.io.fs

import net.sylerio.lyng.ScopeFacade
import net.sylerio.lyng.obj.Obj
import net.sylerio.lyng.obj.raiseIllegalOperation
import net.sylerio.lyng.obj.toInt
import net.sylerio.lyngio.fs.security.AccessDeniedException

// Reads the whole file as UTF-8 and iterates over the text in chunks of the given size (64 KiB by default).
internal class PathReadUtf8ChunksFn : suspend (ScopeFacade) -> Obj {
    override suspend fun invoke(facade: ScopeFacade): Obj = with(facade) {
        try {
            val self = this.thisObj as ObjPath
            // The default chunk is 65536 chars.
            val chunk = args.list.getOrNull(0)?.toInt() ?: 64 * 1024
            // The whole file is decoded before the iterator exists, so errors surface here, not on
            // next().
            val text = self.secured.readUtf8(self.path)
            ObjFsStringChunksIterator(text, chunk)
        } catch (e: AccessDeniedException) {
            raiseIllegalOperation(e.reasonDetail ?: "access denied")
        }
    }
}
