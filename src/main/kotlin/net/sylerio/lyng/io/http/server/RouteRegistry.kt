/*
 * Stores routes and turns each request into a reply. Registration writes into per-method maps
 * under a lock. dispatch looks a request up through exact routes, then regex routes, then
 * fallbacks, recursing into mounted registries at each stage, and runs the chosen script handler
 * against a new exchange. A WebSocket upgrade is tried against WS routes first, and when one
 * matches it is answered with a session handler instead of a response.
 */
package net.sylerio.lyng.io.http.server

import net.sylerio.lyng.Arguments
import net.sylerio.lyng.obj.Obj
import net.sylerio.lyng.obj.ObjClass
import net.sylerio.lyng.obj.ObjRegexMatch
import net.sylerio.lyngio.http.server.HttpReply
import net.sylerio.lyngio.http.server.HttpRequest

/** A Regex route that matched a path, with the params of its template. */
internal class MatchedRegexRoute(val handler: RegisteredCallable, val match: MatchResult, val params: Map<String, String>)

/**
 * Calls the stored callable through the scope it was registered from, with the receiver bound as
 * `this` and the args passed positionally.
 */
internal suspend fun RegisteredCallable.callWithReceiver(receiver: Obj, vararg args: Obj): Obj =
    scope.call(callable, Arguments(*args), receiver)

/**
 * The routes of a server or router by method: exact paths, then Regex paths, of the request's method and
 * then of any method; then the mounted routers' routes; then a fallback; else 404. WebSocket routes
 * answer upgrade requests.
 */
internal class RouteRegistry(val exchangeClass: ObjClass) {
    /**
     * Maps method to path to handler; adding the same method and path again replaces the handler.
     */
    private val exact = mutableMapOf<String, MutableMap<String, RegisteredCallable>>()
    /**
     * Maps method to regex routes keyed by identity. LinkedHashMap keeps insertion order, so the
     * first registered matching regex wins, and re-adding an existing identity keeps its original
     * position.
     */
    private val regex = mutableMapOf<String, LinkedHashMap<String, RegisteredRegexRoute>>()
    /**
     * Searched in mount order, after this registry's own routes, at each lookup stage.
     */
    private val mounted = mutableListOf<RouteRegistry>()
    /**
     * Consulted only when no exact or regex route in this registry or any mounted one matches.
     */
    var fallback: RegisteredCallable? = null

    @Synchronized
    fun add(method: String, pattern: RoutePattern, handler: RegisteredCallable, paramNames: List<String>) {
        when (pattern) {
            is RoutePattern.Exact -> exact.getOrPut(method) { mutableMapOf() }[pattern.path] = handler
            is RoutePattern.Regex -> RegisteredRegexRoute(pattern.regex, handler, paramNames)
                .let { regex.getOrPut(method) { LinkedHashMap() }[it.identity] = it }
        }
    }

    @Synchronized
    fun mount(other: RouteRegistry) {
        mounted += other
    }

    /**
     * A WS lookup checks only WS routes. Any other method checks its own routes and then those
     * under ANY, so GET tries [GET, *].
     */
    private fun methods(method: String) = if (method == WS) listOf(WS) else listOf(method, ANY)

    @Synchronized
    fun findExact(method: String, path: String): RegisteredCallable? =
        methods(method).firstNotNullOfOrNull { exact[it]?.get(path) } ?: mounted.firstNotNullOfOrNull { it.findExact(method, path) }

    /**
     * Each method's regexes are tried in order with matchEntire, so the whole path must match.
     * Params pair names with capture groups by position, and zip stops at the shorter list, so a
     * Regex route with no names gets empty params even when it has groups.
     */
    @Synchronized
    fun findRegex(method: String, path: String): MatchedRegexRoute? =
        methods(method).firstNotNullOfOrNull { m ->
            regex[m]?.values?.firstNotNullOfOrNull { route ->
                route.pattern.regex.matchEntire(path)?.let { MatchedRegexRoute(route.handler, it, route.paramNames.zip(it.groupValues.drop(1)).toMap()) }
            }
        } ?: mounted.firstNotNullOfOrNull { it.findRegex(method, path) }

    /**
     * This registry's fallback wins over those of mounted registries, which are tried in mount
     * order.
     */
    @Synchronized
    fun findFallback(): RegisteredCallable? = fallback ?: mounted.firstNotNullOfOrNull { it.findFallback() }

    suspend fun dispatch(request: HttpRequest): HttpReply {
        // An upgrade matching no WS route falls through to ordinary routing by its HTTP method.
        if (request.isWebSocketUpgrade) {
            findExact(WS, request.path)?.let { return HttpReply.WebSocket(ExactWsSessionHandler(request, this, it)) }
            findRegex(WS, request.path)?.let { return HttpReply.WebSocket(RegexWsSessionHandler(request, it, this)) }
        }
        // Exact lookup already covers mounted registries, so a mounted router's exact route beats
        // this registry's regex route for the same path.
        val exactRoute = findExact(request.method, request.path)
        // Regex lookup runs only when no exact route exists, which leaves match null and params
        // empty for exact hits.
        val matched = if (exactRoute == null) findRegex(request.method, request.path) else null
        // With no route and no fallback anywhere, a plain-text 404 is returned without creating an
        // exchange.
        val handler = exactRoute ?: matched?.handler ?: findFallback()
            ?: return HttpReply.Response(404, mapOf("Content-Type" to listOf("text/plain")), "Not Found".encodeToByteArray())
        // Every handler, including mounted and fallback ones, gets an exchange of this registry's
        // class.
        val exchange = ObjServerExchange(request, matched?.let { ObjRegexMatch(it.match) }, matched?.params ?: emptyMap(), exchangeClass)
        // The handler's return value is ignored; the reply comes only from what the handler stored
        // on the exchange.
        handler.callWithReceiver(exchange)
        return exchange.finish()
    }

    companion object {
        /**
         * Method key for routes that match every non-WebSocket method.
         */
        const val ANY = "*"
        const val WS = "WS"
    }
}
