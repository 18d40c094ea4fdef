/*
 * Defines the script-visible Path class: calling it parses its single string argument with okio's
 * toPath and wraps the result in an ObjPath.
 */
package net.sylerio.lyng.io.fs

import net.sylerio.lyng.Scope
import net.sylerio.lyng.obj.Obj
import net.sylerio.lyng.obj.ObjClass
import net.sylerio.lyng.obj.ObjString
import net.sylerio.lyngio.fs.security.LyngFsSecured

import okio.Path.Companion.toPath

/**
 * Path(String) class constructor.
 */
class PathClass internal constructor(
    private val secured: LyngFsSecured,
    vararg parents: ObjClass,
) : ObjClass("Path", *parents) {
    override suspend fun callOn(scope: Scope): Obj {
        // Each new ObjPath gets this class's LyngFsSecured instance, so its later file operations
        // go through that wrapper.
        return ObjPath(this, secured, scope.requireOnlyArg<ObjString>().value.toPath())
    }
}
