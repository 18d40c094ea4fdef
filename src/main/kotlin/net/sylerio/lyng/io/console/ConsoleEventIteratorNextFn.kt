/*
 * Script-callable function value that hands off to the receiver iterator's next method and returns
 * the event it yields.
 */
package net.sylerio.lyng.io.console

import net.sylerio.lyng.ScopeFacade
import net.sylerio.lyng.obj.Obj
import net.sylerio.lyng.requireScope
import net.sylerio.lyng.thisAs

/** Reads the next event from the receiver iterator. */
internal class ConsoleEventIteratorNextFn : suspend (ScopeFacade) -> Obj {
    override suspend fun invoke(facade: ScopeFacade): Obj {
        // next takes the underlying scope, so requireScope is called on the facade first.
        return facade.thisAs<ObjConsoleEventIterator>().next(facade.requireScope())
    }
}
