/*
 * Getter returning the name from the receiving SqlColumnObj's metadata, wrapped as an ObjString
 * for script code.
 */
package net.sylerio.lyng.io.db

import net.sylerio.lyng.ScopeFacade
import net.sylerio.lyng.obj.Obj
import net.sylerio.lyng.obj.ObjString
import net.sylerio.lyng.thisAs

internal class SqlColumnNameGetter : suspend (ScopeFacade) -> Obj {
    override suspend fun invoke(facade: ScopeFacade): Obj = with(facade) {
        ObjString(thisAs<SqlColumnObj>().meta.name)
    }
}
