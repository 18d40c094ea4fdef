/*
 * Backs a transaction's select method the same way execute works: the query string and remaining
 * arguments go through prepareSqlClause, and the backend's select result is wrapped in a
 * SqlResultSetObj.
 */
package net.sylerio.lyng.io.db

import net.sylerio.lyng.ScopeFacade
import net.sylerio.lyng.obj.Obj
import net.sylerio.lyng.obj.ObjString
import net.sylerio.lyng.requireScope

/** Runs a select query in the transaction and wraps the resulting rows. */
internal class SqlTransactionSelectFn : suspend (ScopeFacade) -> Obj {
    override suspend fun invoke(facade: ScopeFacade): Obj {
        val self = facade.thisObj as? SqlTransactionObj ?: facade.raiseClassCastError("Cannot cast ${facade.thisObj.objClass.className} to ${SqlTransactionObj::class.simpleName}")
        self.lifetime.ensureActive(facade)
        // A missing or non-string query raises a class-cast error.
        val clause = (facade.args.list.getOrNull(0) as? ObjString)?.value ?: facade.raiseClassCastError("query must be String")
        // For select(q, a, b), drop(1) yields [a, b] as the parameters for q.
        val prepared = prepareSqlClause(facade.requireScope(), self.types, clause, facade.args.list.drop(1))

        return SqlResultSetObj(
            self.types,
            self.lifetime,
            self.backend.select(facade, prepared.clause, prepared.params)
        )
    }
}
