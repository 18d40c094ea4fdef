package net.sylerio.lyng.io.db

import net.sylerio.lyng.ScopeFacade
import net.sylerio.lyng.obj.Obj
import net.sylerio.lyng.obj.ObjInt

/** Getter of the number of rows affected by an execution. */
internal class ExecutionResultAffectedRowsCountGetter : suspend (ScopeFacade) -> Obj {
    override suspend fun invoke(scope: ScopeFacade): Obj {
        val obj = scope.thisObj
        val self = obj as? SqlExecutionResultObj
            ?: scope.raiseClassCastError("Cannot cast ${obj.objClass.className} to ${SqlExecutionResultObj::class.simpleName}")
        // The count is already in memory, yet reading it after the transaction ends raises
        // SqlUsageException.
        self.lifetime.ensureActive(scope)
        return ObjInt.of(self.result.affectedRowsCount)
    }
}
