package net.sylerio.lyng.io.db

import net.sylerio.lyng.ScopeFacade
import net.sylerio.lyng.obj.Obj

/** Returns the generated keys of an execution as a result set. */
internal class ExecutionResultGetGeneratedKeysFn : suspend (ScopeFacade) -> Obj {
    override suspend fun invoke(scope: ScopeFacade): Obj {
        val obj = scope.thisObj
        val self = obj as? SqlExecutionResultObj
            ?: scope.raiseClassCastError("Cannot cast ${obj.objClass.className} to ${SqlExecutionResultObj::class.simpleName}")
        // ensureActive runs before generatedKeys is read.
        self.lifetime.ensureActive(scope)
        return SqlResultSetObj(self.types, self.lifetime, self.result.generatedKeys)
    }
}
