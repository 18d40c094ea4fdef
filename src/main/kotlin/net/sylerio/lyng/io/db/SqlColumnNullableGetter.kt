package net.sylerio.lyng.io.db

import net.sylerio.lyng.ScopeFacade
import net.sylerio.lyng.obj.Obj
import net.sylerio.lyng.obj.ObjBool

/** Getter telling whether a column is nullable. */
internal class SqlColumnNullableGetter : suspend (ScopeFacade) -> Obj {
    override suspend fun invoke(scope: ScopeFacade): Obj {
        val obj = scope.thisObj
        val self = obj as? SqlColumnObj
            ?: scope.raiseClassCastError("Cannot cast ${obj.objClass.className} to ${SqlColumnObj::class.simpleName}")
        // The flag comes as the backend reported it in SqlColumnMeta. No transaction check is
        // made.
        return ObjBool(self.meta.nullable)
    }
}
