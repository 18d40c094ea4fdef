package net.sylerio.lyng.io.fs

import net.sylerio.lyng.ScopeFacade
import net.sylerio.lyng.obj.Obj
import net.sylerio.lyng.obj.toObj

/** Returns the last component of the path. */
internal class PathNameGetter : suspend (ScopeFacade) -> Obj {
    override suspend fun invoke(facade: ScopeFacade): Obj {
        // Taken from the path text alone, with no file system access and no policy check.
        return facade.thisAs<ObjPath>().path.name.toObj()
    }
}
