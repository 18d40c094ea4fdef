package net.sylerio.lyng.io.http.server

import net.sylerio.lyng.obj.ObjRegexMatch
import net.sylerio.lyngio.http.server.HttpRequest
import net.sylerio.lyngio.http.server.HttpWebSocketSession

/**
 * WebSocket session handler for a regex route: calls the matched handler with an exchange
 * carrying the regex match and extracted params as receiver and the wrapped session as argument.
 */
internal class RegexWsSessionHandler(
    private val request: HttpRequest,
    private val matched: MatchedRegexRoute,
    private val registry: RouteRegistry,
) : suspend (HttpWebSocketSession) -> Unit {
    override suspend fun invoke(session: HttpWebSocketSession) {
        // Built per session, so `routeParams` reads the params of this request's match.
        val exchange = ObjServerExchange(
            request = request,
            match = ObjRegexMatch(matched.match),
            params = matched.params,
            exchangeClass = registry.exchangeClass,
        )
        // The exchange is the receiver and the session is the only argument. The handler's result
        // is ignored.
        matched.handler.callWithReceiver(exchange, ObjServerWebSocket(session))
    }
}
