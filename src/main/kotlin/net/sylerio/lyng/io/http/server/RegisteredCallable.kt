/*
 * Bundles a callable object with a scope into one data value.
 */
package net.sylerio.lyng.io.http.server

import net.sylerio.lyng.Scope
import net.sylerio.lyng.obj.Obj

internal data class RegisteredCallable(
    val callable: Obj,
    val scope: Scope,
)
