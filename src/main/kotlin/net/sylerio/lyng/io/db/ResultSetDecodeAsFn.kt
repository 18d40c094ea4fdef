/*
 * Wraps a result set's types, lifetime and rows in an SqlDecodedIterableObj whose target type is
 * resolved from the calling scope.
 */
package net.sylerio.lyng.io.db

import net.sylerio.lyng.ScopeFacade
import net.sylerio.lyng.obj.Obj
import net.sylerio.lyng.requireScope
import net.sylerio.lyng.thisAs

internal class ResultSetDecodeAsFn : suspend (ScopeFacade) -> Obj {
    override suspend fun invoke(facade: ScopeFacade): Obj = with(facade) {
        val self = thisAs<SqlResultSetObj>()
        // Checked before wrapping, because the returned iterable holds this same lifetime object.
        self.lifetime.ensureActive(this)
        SqlDecodedIterableObj(
            self.types,
            self.lifetime,
            self.rows,
            resolveDecodeTargetType(requireScope()),
        )
    }
}
