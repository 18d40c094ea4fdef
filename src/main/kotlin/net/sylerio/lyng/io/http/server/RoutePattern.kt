/*
 * A route pattern is either an exact path string or a regex.
 */
package net.sylerio.lyng.io.http.server

import net.sylerio.lyng.obj.ObjRegex

internal sealed interface RoutePattern {
    data class Exact(val path: String) : RoutePattern
    data class Regex(val regex: ObjRegex) : RoutePattern
}
