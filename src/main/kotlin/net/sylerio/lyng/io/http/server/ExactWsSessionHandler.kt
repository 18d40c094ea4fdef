package net.sylerio.lyng.io.http.server

import net.sylerio.lyngio.http.server.HttpRequest
import net.sylerio.lyngio.http.server.HttpWebSocketSession

/**
 * WebSocket session handler for an exact-path route: calls the route with a fresh
 * exchange (no regex match, no params) as receiver and the wrapped session as argument.
 */
internal class ExactWsSessionHandler(
    private val request: HttpRequest,
    private val registry: RouteRegistry,
    private val route: RegisteredCallable,
) : suspend (HttpWebSocketSession) -> Unit {
    override suspend fun invoke(session: HttpWebSocketSession) {
        // A new exchange is built for each session, so nothing carries over between sessions.
        val exchange = ObjServerExchange(
            request = request,
            match = null,
            params = emptyMap(),
            exchangeClass = registry.exchangeClass,
        )
        route.callWithReceiver(exchange, ObjServerWebSocket(session))
    }
}
