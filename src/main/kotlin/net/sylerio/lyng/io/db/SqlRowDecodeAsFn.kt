/*
 * Decodes the receiving SqlRowObj into the target type resolved from the calling scope, with
 * decodeSqlRow doing the conversion.
 */
package net.sylerio.lyng.io.db

import net.sylerio.lyng.ScopeFacade
import net.sylerio.lyng.obj.Obj
import net.sylerio.lyng.requireScope
import net.sylerio.lyng.thisAs

internal class SqlRowDecodeAsFn : suspend (ScopeFacade) -> Obj {
    override suspend fun invoke(facade: ScopeFacade): Obj = with(facade) {
        decodeSqlRow(requireScope(), thisAs<SqlRowObj>(), resolveDecodeTargetType(requireScope()))
    }
}
