/*
 * Implements ResultSet.toList. It raises SqlUsageException if the result set's transaction has
 * ended, and otherwise returns the rows already wrapped at construction as an immutable list.
 */
package net.sylerio.lyng.io.db

import net.sylerio.lyng.ScopeFacade
import net.sylerio.lyng.obj.Obj
import net.sylerio.lyng.obj.ObjImmutableList
import net.sylerio.lyng.thisAs

internal class ResultSetToListFn : suspend (ScopeFacade) -> Obj {
    override suspend fun invoke(facade: ScopeFacade): Obj = with(facade) {
        val self = thisAs<SqlResultSetObj>()
        self.lifetime.ensureActive(this)
        ObjImmutableList(self.rows)
    }
}
