/*
 * Backs the next method of a decoded row iterator: after the lifetime check it pulls one raw row
 * and converts it with decodeSqlRow using the iterator's target type.
 */
package net.sylerio.lyng.io.db

import net.sylerio.lyng.ScopeFacade
import net.sylerio.lyng.obj.Obj
import net.sylerio.lyng.requireScope

/** Takes the next row and decodes it into the iterator's target type. */
internal class DecodedIteratorNextFn : suspend (ScopeFacade) -> Obj {
    override suspend fun invoke(facade: ScopeFacade): Obj {
        val self = facade.thisObj as? SqlDecodedIteratorObj ?: facade.raiseClassCastError("Cannot cast ${facade.thisObj.objClass.className} to ${SqlDecodedIteratorObj::class.simpleName}")
        self.lifetime.ensureActive(facade)
        // Each call consumes exactly one row.
        return decodeSqlRow(facade.requireScope(), self.rows.next(), self.targetType)
    }
}
