/*
 * Script-callable function value that resolves the receiver as ObjConsoleEventIterator and closes
 * its source.
 */
package net.sylerio.lyng.io.console

import net.sylerio.lyng.ScopeFacade
import net.sylerio.lyng.obj.Obj
import net.sylerio.lyng.obj.ObjVoid
import net.sylerio.lyng.thisAs

/** Closes the event source of the receiver iterator. */
internal class ConsoleEventIteratorCancelIterationFn : suspend (ScopeFacade) -> Obj {
    override suspend fun invoke(facade: ScopeFacade): Obj {
        facade.thisAs<ObjConsoleEventIterator>().closeSource()
        // Cancelling produces no value, so the script receives ObjVoid.
        return ObjVoid
    }
}
