/*
 * Script-callable function that builds a fresh iterator over a decoded iterable's rows, after a
 * receiver type check and a lifetime check.
 */
package net.sylerio.lyng.io.db

import net.sylerio.lyng.ScopeFacade
import net.sylerio.lyng.obj.Obj

/** Creates an iterator over decoded rows. */
internal class DecodedIterableIteratorFn : suspend (ScopeFacade) -> Obj {
    override suspend fun invoke(scope: ScopeFacade): Obj {
        val obj = scope.thisObj
        // A receiver of any other class raises a class cast error naming both classes.
        val self = obj as? SqlDecodedIterableObj
            ?: scope.raiseClassCastError("Cannot cast ${obj.objClass.className} to ${SqlDecodedIterableObj::class.simpleName}")
        self.lifetime.ensureActive(scope)
        // Each call starts a new row iterator, sharing types, lifetime and target type with the
        // iterable.
        return SqlDecodedIteratorObj(self.types, self.lifetime, self.rows.iterator(), self.targetType)
    }
}
