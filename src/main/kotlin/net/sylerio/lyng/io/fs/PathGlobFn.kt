/*
 * Implements Path.glob: checks for one string pattern, asks the secured filesystem for matches
 * under the receiver's path, and returns them as path objects, turning access denials into
 * illegal-operation errors.
 */
package net.sylerio.lyng.io.fs

import net.sylerio.lyng.ScopeFacade
import net.sylerio.lyng.obj.Obj
import net.sylerio.lyng.obj.ObjList
import net.sylerio.lyng.obj.ObjString
import net.sylerio.lyng.obj.raiseIllegalOperation
import net.sylerio.lyngio.fs.security.AccessDeniedException

// Path.glob(pattern): the paths under this one that match the pattern, as Path objects.
internal class PathGlobFn : suspend (ScopeFacade) -> Obj {
    override suspend fun invoke(facade: ScopeFacade): Obj = with(facade) {
        try {
            val self = this.thisObj as ObjPath
            // Zero arguments and two or more arguments are both rejected here.
            if (args.list.size != 1) raiseError("Expected exactly 1 argument, got ${args.list.size}")
            if (args.list.size <= 0) raiseError("Expected at least 1 argument, got ${args.list.size}")
            val pattern = (args.list[0].byValueCopy() as? ObjString
                ?: raiseClassCastError(
                    "Expected type ${ObjString::class.simpleName}, got ${args.list[0]::class.simpleName}"
                )).value
            val matches = self.secured.glob(self.path, pattern)
            // Each match reuses the receiver's class and secured object, so the resulting paths
            // use the same secured object.
            ObjList(matches.map { ObjPath(self.objClass, self.secured, it) })
        } catch (e: AccessDeniedException) {
            // A denial with no reason detail gets the generic message.
            raiseIllegalOperation(e.reasonDetail ?: "access denied")
        }
    }
}
