/*
 * Closes the backend of the receiving SqlDatabaseObj and returns ObjNull, so the script-level
 * close call yields no value.
 */
package net.sylerio.lyng.io.db

import net.sylerio.lyng.ScopeFacade
import net.sylerio.lyng.obj.Obj
import net.sylerio.lyng.obj.ObjNull
import net.sylerio.lyng.thisAs

internal class DatabaseCloseFn : suspend (ScopeFacade) -> Obj {
    override suspend fun invoke(facade: ScopeFacade): Obj = with(facade) {
        thisAs<SqlDatabaseObj>().backend.close()
        ObjNull
    }
}
