/*
 * Backs a method on a decoded row iterator that only checks the iterator's lifetime; it does not
 * advance or read the rows.
 */
package net.sylerio.lyng.io.db

import net.sylerio.lyng.ScopeFacade
import net.sylerio.lyng.obj.Obj
import net.sylerio.lyng.obj.ObjVoid

/** Checks that the iterator's lifetime is still active; returns void. */
internal class DecodedIteratorCancelIterationFn : suspend (ScopeFacade) -> Obj {
    override suspend fun invoke(facade: ScopeFacade): Obj {
        // Any receiver other than a SqlDecodedIteratorObj raises a class-cast error.
        val self = facade.thisObj as? SqlDecodedIteratorObj ?: facade.raiseClassCastError("Cannot cast ${facade.thisObj.objClass.className} to ${SqlDecodedIteratorObj::class.simpleName}")
        self.lifetime.ensureActive(facade)
        return ObjVoid
    }
}
