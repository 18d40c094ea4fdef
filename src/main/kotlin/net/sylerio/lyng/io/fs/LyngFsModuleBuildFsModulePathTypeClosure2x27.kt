package net.sylerio.lyng.io.fs

import net.sylerio.lyng.ScopeFacade
import net.sylerio.lyng.obj.Obj
import net.sylerio.lyng.obj.raiseIllegalOperation
import net.sylerio.lyng.requireScope
import net.sylerio.lyngio.fs.security.AccessDeniedException

// Iterates over the file's lines, built on top of its readUtf8Chunks iterator.
internal class LyngFsModuleBuildFsModulePathTypeClosure2x27 : suspend (ScopeFacade) -> Obj {
    override suspend fun invoke(facade: ScopeFacade): Obj = with(facade) {
        try {
            val self = thisObj
            val scope = requireScope()
            val utf8It = self.invokeInstanceMethod(scope, "readUtf8Chunks")
            ObjFsLinesIterator(utf8It)
        } catch (e: AccessDeniedException) {
            raiseIllegalOperation(e.reasonDetail ?: "access denied")
        }
    }
}
