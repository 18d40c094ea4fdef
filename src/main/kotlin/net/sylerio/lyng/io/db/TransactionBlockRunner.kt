/*
 * Callback that, given a transaction backend, wraps it with a fresh lifetime into a transaction
 * object and calls the user's block with that object as its only argument.
 */
package net.sylerio.lyng.io.db

import net.sylerio.lyng.Arguments
import net.sylerio.lyng.ScopeFacade
import net.sylerio.lyng.obj.Obj
import net.sylerio.lyng.obj.ObjNull

/** Runs the user block inside a transaction, closing the transaction lifetime afterwards. */
internal class TransactionBlockRunner(
    private val runtimeTypes: SqlRuntimeTypes,
    private val facade: ScopeFacade,
    private val block: Obj,
) : suspend (SqlTransactionBackend) -> Obj {
    override suspend fun invoke(backend: SqlTransactionBackend): Obj {
        // Each invocation gets its own lifetime.
        val lifetime = SqlTransactionLifetime(runtimeTypes.core)
        return try {
            facade.call(block, Arguments(SqlTransactionObj(runtimeTypes, backend, lifetime)), ObjNull)
        } finally {
            // The finally closes the lifetime whether the block returns or throws, and the block's
            // result passes through unchanged.
            lifetime.close()
        }
    }
}
