/*
 * Getter returning the number of values the receiving SqlRowObj holds, as an ObjInt, so a row with
 * no values yields 0.
 */
package net.sylerio.lyng.io.db

import net.sylerio.lyng.ScopeFacade
import net.sylerio.lyng.obj.Obj
import net.sylerio.lyng.obj.ObjInt
import net.sylerio.lyng.thisAs

internal class SqlRowSizeGetter : suspend (ScopeFacade) -> Obj {
    override suspend fun invoke(facade: ScopeFacade): Obj = with(facade) {
        ObjInt.of(thisAs<SqlRowObj>().values.size)
    }
}
