package net.sylerio.lyng.io.db

import net.sylerio.lyng.ScopeFacade
import net.sylerio.lyng.obj.Obj
import net.sylerio.lyng.obj.ObjString

/** Getter of a column's native database type name. */
internal class SqlColumnNativeTypeGetter : suspend (ScopeFacade) -> Obj {
    override suspend fun invoke(scope: ScopeFacade): Obj {
        val obj = scope.thisObj
        val self = obj as? SqlColumnObj
            ?: scope.raiseClassCastError("Cannot cast ${obj.objClass.className} to ${SqlColumnObj::class.simpleName}")
        // Unlike the execution-result accessors, no lifetime check is made here.
        return ObjString(self.meta.nativeType)
    }
}
