/*
 * Holds a regex route with its handler; identity defaults to the pattern text prefixed with "re:".
 */
package net.sylerio.lyng.io.http.server

import net.sylerio.lyng.obj.ObjRegex

internal data class RegisteredRegexRoute(
    val pattern: ObjRegex,
    val handler: RegisteredCallable,
    val paramNames: List<String> = emptyList(),
    val identity: String = "re:${pattern.regex.pattern}",
)
