/*
 * Backs the hasNext method of a decoded row iterator, wrapping the rows iterator's answer in
 * ObjBool after the lifetime check.
 */
package net.sylerio.lyng.io.db

import net.sylerio.lyng.ScopeFacade
import net.sylerio.lyng.obj.Obj
import net.sylerio.lyng.obj.ObjBool

/** Reports whether the decoded row iterator has more rows. */
internal class DecodedIteratorHasNextFn : suspend (ScopeFacade) -> Obj {
    override suspend fun invoke(facade: ScopeFacade): Obj {
        val self = facade.thisObj as? SqlDecodedIteratorObj ?: facade.raiseClassCastError("Cannot cast ${facade.thisObj.objClass.className} to ${SqlDecodedIteratorObj::class.simpleName}")
        self.lifetime.ensureActive(facade)
        // The rows iterator is read only after the lifetime check, the same order next uses.
        return ObjBool(self.rows.hasNext())
    }
}
