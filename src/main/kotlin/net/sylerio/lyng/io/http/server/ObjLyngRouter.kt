/*
 * Holds the route registration shared by HttpServer and Router. Each register method reads the
 * path from the first script argument and the handler from the second, pairs the handler with the
 * caller's scope, and stores it in this object's RouteRegistry. Templates become regex routes
 * here, and mount links another router's registry by reference. ObjLyngRouter supplies the Router
 * member table, and objToInt converts Lyng Int arguments for this package.
 */
package net.sylerio.lyng.io.http.server

import net.sylerio.lyng.ScopeFacade
import net.sylerio.lyng.io.http.server.RouteRegistry.Companion.ANY
import net.sylerio.lyng.io.http.server.RouteRegistry.Companion.WS
import net.sylerio.lyng.obj.Obj
import net.sylerio.lyng.obj.ObjClass
import net.sylerio.lyng.obj.ObjInt
import net.sylerio.lyng.obj.ObjRegex
import net.sylerio.lyng.obj.ObjString
import net.sylerio.lyng.requireScope

/** What routes are registered on: a Router or an HttpServer. Each register method returns the receiver. */
internal abstract class ObjRoutes(requestContextClass: ObjClass) : Obj() {
    /**
     * This registry is shared with the engine through dispatch once listening, and with any server
     * or router this one is mounted into.
     */
    val registry = RouteRegistry(requestContextClass)

    private fun add(scope: ScopeFacade, method: String, pattern: RoutePattern, paramNames: List<String> = emptyList()): Obj {
        // The handler is the second argument, stored with the current Scope that later calls go
        // through. paramNames defaults to empty, so exact and plain Regex routes expose no
        // routeParams.
        registry.add(method, pattern, RegisteredCallable(scope.requiredArg(1), scope.requireScope()), paramNames)
        return this
    }

    /**
     * A String path becomes an exact match and a Regex is stored as given. Any other first
     * argument, including none at all, raises IllegalArgument.
     */
    fun registerRoute(method: String, scope: ScopeFacade): Obj = add(
        scope, method,
        when (val path = scope.args.list.getOrNull(0)) {
            is ObjString -> RoutePattern.Exact(path.value)
            is ObjRegex -> RoutePattern.Regex(path)
            else -> scope.raiseIllegalArgument("path must be a String or a Regex")
        },
    )

    /** A template such as `/users/{id}` becomes a Regex route whose params are named by the braces. */
    fun registerTemplateRoute(method: String, scope: ScopeFacade): Obj {
        val template = scope.requiredArg<ObjString>(0).value
        // Collects each placeholder's name in order, so `/users/{id}/posts/{pid}` gives [id, pid].
        // Duplicate names are kept, and the later toMap keeps the value of the last one.
        val names = PARAM.findAll(template).map { it.groupValues[1] }.toList()
        // Each literal piece is escaped, so dots and other regex characters stay literal, and one
        // non-slash capture group goes in place of each placeholder. `/users/{id}` therefore
        // matches `/users/42` with group 1 = 42, but not `/users/4/2`.
        val regex = template.split(PARAM).joinToString("([^/]+)") { Regex.escape(it) }
        // The group order follows `names`, which findRegex zips with the captured groups by
        // position to build params.
        return add(scope, method, RoutePattern.Regex(ObjRegex(Regex(regex))), names)
    }

    /**
     * Routes under ANY are consulted for every non-WebSocket method after that method's own
     * routes. WS routes answer only upgrade requests.
     */
    fun registerAny(scope: ScopeFacade) = registerRoute(ANY, scope)
    fun registerTemplateAny(scope: ScopeFacade) = registerTemplateRoute(ANY, scope)
    fun registerWs(scope: ScopeFacade) = registerRoute(WS, scope)
    fun registerTemplateWs(scope: ScopeFacade) = registerTemplateRoute(WS, scope)

    fun registerFallback(scope: ScopeFacade): Obj {
        // This replaces any earlier fallback. Here the handler is the first argument, unlike
        // routes, where it is the second.
        registry.fallback = RegisteredCallable(scope.requiredArg(0), scope.requireScope())
        return this
    }

    fun mount(scope: ScopeFacade): Obj {
        // Only a Router may be mounted, and its registry is linked by reference, so routes added
        // to it after mounting are still served. Mounting the same router twice adds it twice.
        registry.mount(scope.requiredArg<ObjLyngRouter>(0).registry)
        return this
    }

    private companion object {
        /**
         * Matches `{name}` where name is one or more word characters; braces around any other text
         * stay literal.
         */
        val PARAM = Regex("\\{(\\w+)}")
    }
}

/** A reusable route collection, mounted into an HttpServer or another Router. */
internal class ObjLyngRouter(requestContextClass: ObjClass) : ObjRoutes(requestContextClass) {
    override val objClass: ObjClass get() = type

    companion object {
        /**
         * Router's members match HttpServer's, plus delete, deletePath and any, and without
         * listen.
         */
        val type = ObjClass("Router").apply {
            addFn("get", RouterGetFn())
            addFn("getPath", RouterGetPathFn())
            addFn("post", RouterPostFn())
            addFn("postPath", RouterPostPathFn())
            addFn("put", RouterPutFn())
            addFn("putPath", RouterPutPathFn())
            addFn("delete", RouterDeleteFn())
            addFn("deletePath", RouterDeletePathFn())
            addFn("any", RouterAnyFn())
            addFn("anyPath", RouterAnyPathFn())
            addFn("ws", RouterWsFn())
            addFn("wsPath", RouterWsPathFn())
            addFn("fallback", RouterFallbackFn())
            addFn("mount", RouterMountFn())
        }
    }
}

/**
 * Accepts only an ObjInt and narrows its Long with toInt. Any other class, Real included, raises
 * IllegalArgument naming the parameter and the class given.
 */
internal fun objToInt(scope: ScopeFacade, obj: Obj, name: String): Int =
    (obj as? ObjInt)?.value?.toInt() ?: scope.raiseIllegalArgument("$name must be an Int, got ${obj.objClass.className}")
