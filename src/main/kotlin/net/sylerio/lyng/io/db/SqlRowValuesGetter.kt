/*
 * Getter exposing the receiving SqlRowObj's values as an ObjImmutableList built over that row's
 * values.
 */
package net.sylerio.lyng.io.db

import net.sylerio.lyng.ScopeFacade
import net.sylerio.lyng.obj.Obj
import net.sylerio.lyng.obj.ObjImmutableList
import net.sylerio.lyng.thisAs

internal class SqlRowValuesGetter : suspend (ScopeFacade) -> Obj {
    override suspend fun invoke(facade: ScopeFacade): Obj = with(facade) {
        ObjImmutableList(thisAs<SqlRowObj>().values)
    }
}
