/*
 * Builds the script-facing HTTP server objects. An HttpServer inherits route registration from
 * ObjRoutes; on listen it hands its registry's dispatch to the engine and wraps the running engine
 * as an HttpServerHandle. For each dispatched request the registry creates an ObjServerExchange.
 * The RequestContext methods respondHtml and setHeader fill in its status, headers and body until
 * finish marks it sent, after which they raise. WebSocket routes receive an ObjServerWebSocket,
 * whose receive yields WsMessage values, and createHttpServerModule installs the classes into a
 * package.
 */
package net.sylerio.lyng.io.http.server

import net.sylerio.lyng.ImportManager
import net.sylerio.lyng.ScopeFacade
import net.sylerio.lyng.io.html.createHtmlModule
import net.sylerio.lyng.obj.Obj
import net.sylerio.lyng.obj.ObjClass
import net.sylerio.lyng.obj.ObjMap
import net.sylerio.lyng.obj.ObjNull
import net.sylerio.lyng.obj.ObjRegexMatch
import net.sylerio.lyng.obj.ObjString
import net.sylerio.lyng.obj.ObjVoid
import net.sylerio.lyng.obj.raiseIllegalOperation
import net.sylerio.lyng.obj.toObj
import net.sylerio.lyng.thisAs
import net.sylerio.lyngio.http.server.HttpReply
import net.sylerio.lyngio.http.server.HttpRequest
import net.sylerio.lyngio.http.server.HttpServerEngine
import net.sylerio.lyngio.http.server.HttpWebSocketSession
import net.sylerio.lyngio.net.security.NetAccessPolicy

/** An HTTP/WebSocket server with its own routes; `listen` serves them. */
internal class ObjLyngHttpServer(
    private val netPolicy: NetAccessPolicy,
    requestContextClass: ObjClass,
) : ObjRoutes(requestContextClass) {
    /**
     * Every instance reports the shared companion class, so member lookup resolves through the
     * functions registered in `type`.
     */
    override val objClass: ObjClass get() = type

    suspend fun listen(scope: ScopeFacade): Obj {
        // The port must be an ObjInt and is narrowed with toInt, so an out-of-range Long is
        // truncated: 4294967376 becomes 80.
        val port = objToInt(scope, scope.requiredArg(0), "port")
        val host = ((scope.args.named["host"] ?: scope.args.list.getOrNull(1)) as? ObjString)?.value ?: "0.0.0.0"
        // The policy returns a denial message or null. A message aborts with an IllegalOperation
        // error before the engine is started.
        netPolicy.checkListen(host, port)?.let { scope.raiseIllegalOperation(it) }
        // The engine gets a bound reference to this server's own registry, so routes registered
        // after listen are seen by later requests.
        return ObjHttpServerHandle(HttpServerEngine.start(host, port, registry::dispatch))
    }

    companion object {
        /**
         * These are the script-visible members of every HttpServer instance. Each register entry
         * forwards to an ObjRoutes method that returns the server, so registrations can be
         * chained.
         */
        val type = ObjClass("HttpServer").apply {
            addFn("get", HttpServerGetFn)
            addFn("getPath", HttpServerGetPathFn())
            addFn("post", HttpServerPostFn())
            addFn("postPath", HttpServerPostPathFn())
            addFn("put", HttpServerPutFn())
            addFn("putPath", HttpServerPutPathFn())
            addFn("anyPath", HttpServerAnyPathFn)
            addFn("ws", HttpServerWsFn)
            addFn("wsPath", HttpServerWsPathFn)
            addFn("fallback", HttpServerFallbackFn)
            addFn("mount", HttpServerMountFn)
            addFn("listen", HttpServerListenFn())
        }
    }
}

/** A running listener: `localPort()` and `close()`. */
internal class ObjHttpServerHandle(val engine: HttpServerEngine) : Obj() {
    override val objClass: ObjClass get() = type

    companion object {
        val type = ObjClass("HttpServerHandle").apply {
            addFn("localPort") { thisAs<ObjHttpServerHandle>().engine.localPort().toObj() }
            // close returns void once the engine's close returns; the handle keeps no open or
            // closed state of its own.
            addFn("close") { thisAs<ObjHttpServerHandle>().engine.close(); ObjVoid }
        }
    }
}

/** The RequestContext of one request: its route params and the response being built. */
internal class ObjServerExchange(
    val request: HttpRequest,
    val match: ObjRegexMatch?,
    val params: Map<String, String>,
    exchangeClass: ObjClass,
) : Obj() {
    /**
     * The class comes from the module's RequestContext rather than a companion type, so
     * respondHtml, setHeader and routeParams resolve on this object.
     */
    override val objClass = exchangeClass
    /**
     * Maps a header name to its values, handed to the reply by finish. Keys are case-sensitive, so
     * `content-type` and `Content-Type` are separate entries.
     */
    val responseHeaders = mutableMapOf<String, MutableList<String>>()
    /**
     * Together with the empty body below, a handler that never responds yields an empty 200 reply.
     */
    private var status = 200
    private var body = ByteArray(0)

    /**
     * Volatile so that the write made by finish is visible to ensureMutable calls made on other
     * threads.
     */
    @Volatile
    private var sent = false

    /**
     * respondHtml and setHeader call this before changing anything. setHttpResponse does no check
     * of its own, so any new mutator must call this first.
     */
    fun ensureMutable(scope: ScopeFacade) {
        if (sent) scope.raiseIllegalState("the response has already been sent")
    }

    fun setHttpResponse(status: Int, body: ByteArray) {
        this.status = status
        this.body = body
    }

    /**
     * The registry calls this after the handler returns. Once the exchange is marked sent, later
     * respondHtml or setHeader calls on a retained context raise.
     */
    fun finish(): HttpReply.Response {
        sent = true
        return HttpReply.Response(status, responseHeaders, body)
    }
}

/** A server-side WebSocket session as scripts see it. */
internal class ObjServerWebSocket(val session: HttpWebSocketSession) : Obj() {
    override val objClass: ObjClass get() = type

    companion object {
        val type = ObjClass("ServerWebSocket").apply {
            addFn("isOpen") { Obj.from(thisAs<ObjServerWebSocket>().session.isOpen) }
            addFn("sendText") { thisAs<ObjServerWebSocket>().session.sendText(requiredArg<ObjString>(0).value); ObjVoid }
            // When the session yields no message, scripts get null; otherwise the message is
            // wrapped with its text flag and text.
            addFn("receive") { thisAs<ObjServerWebSocket>().session.receive()?.let { ObjWsMessage(it.isText, it.text) } ?: ObjNull }
            addFn("close") {
                // The optional first argument is the close code, defaulting to 1000, the WebSocket
                // normal-closure code, and a non-Int code raises. The optional second argument is
                // the reason; a non-String reason is sent as an empty reason.
                val code = args.list.getOrNull(0)?.let { objToInt(this, it, "code") } ?: 1000
                thisAs<ObjServerWebSocket>().session.close(code, (args.list.getOrNull(1) as? ObjString)?.value ?: "")
                ObjVoid
            }
        }
    }
}

/** A received WebSocket message: `isText` and `text`. */
internal class ObjWsMessage(val isText: Boolean, val text: String?) : Obj() {
    override val objClass: ObjClass get() = type
    /**
     * A null text prints as the `(binary)` placeholder.
     */
    override fun toString() = text ?: "(binary)"

    companion object {
        val type = ObjClass("WsMessage").apply {
            addProperty("isText") { Obj.from(thisAs<ObjWsMessage>().isText) }
            // A null text reaches scripts as ObjNull rather than as an empty String.
            addProperty("text") { thisAs<ObjWsMessage>().text?.toObj() ?: ObjNull }
        }
    }
}

/** Installs packages `lyng.io.http.server` (HttpServer, Router, RequestContext) and `lyng.io.html`. */
fun createHttpServerModule(importManager: ImportManager, netPolicy: NetAccessPolicy = NetAccessPolicy.PermitAll) {
    // respondHtml looks up `html` in lyng.io.html when it runs, so that package is registered
    // alongside this one.
    createHtmlModule(importManager)
    // Each run of this block builds new RequestContext, HttpServer and Router classes. The one
    // RequestContext class is given to both the HttpServer and the Router classes.
    importManager.addPackage("lyng.io.http.server") { module ->
        val requestContext = ObjClass("RequestContext").apply {
            addFn("respondHtml", RequestContextRespondHtmlFn())
            addFn("setHeader", RequestContextSetHeaderFn())
            // Each read copies the exchange's params into a new Lyng Map of Strings; exact routes
            // give an empty map.
            addProperty("routeParams") { ObjMap(thisAs<ObjServerExchange>().params.mapValues { it.value.toObj() }) }
        }
        module.addConst("RequestContext", requestContext)
        // The constructor class takes the shared HttpServer member class as parent and the policy
        // given here. Every server it builds therefore checks listen against that policy.
        module.addConst("HttpServer", HttpServerClass(netPolicy, requestContext, arrayOf(ObjLyngHttpServer.type)))
        // Router instances get the same RequestContext class and report ObjLyngRouter.type as
        // their class.
        module.addConst("Router", RouterClass(requestContext, ObjLyngRouter.type))
    }
}
