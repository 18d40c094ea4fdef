package net.sylerio.lyng.io.db

import net.sylerio.lyng.ScopeFacade
import net.sylerio.lyng.obj.Obj

/** Getter of a column's SQL type. */
internal class SqlColumnSqlTypeGetter : suspend (ScopeFacade) -> Obj {
    override suspend fun invoke(scope: ScopeFacade): Obj {
        val obj = scope.thisObj
        val self = obj as? SqlColumnObj
            ?: scope.raiseClassCastError("Cannot cast ${obj.objClass.className} to ${SqlColumnObj::class.simpleName}")
        // sqlType is already an Obj, so it is returned as is, with no lifetime check.
        return self.meta.sqlType
    }
}
