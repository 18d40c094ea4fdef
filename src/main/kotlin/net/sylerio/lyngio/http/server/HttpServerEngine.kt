/*
 * Runs Ktor's CIO server so that one suspending handler turns each HttpRequest into an HttpReply.
 * start installs WebSockets and intercepts the Call phase. reply then builds the request from the
 * call, runs the handler, and either writes the body with its status and headers or answers with a
 * WebSocket upgrade whose session is wrapped in HttpWebSocketSession. That wrapper hides frame
 * handling: receive yields only text or binary messages and answers pings itself, and isOpen makes
 * close take effect only once.
 */
package net.sylerio.lyngio.http.server

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.httpMethod
import io.ktor.server.request.path
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.websocket.WebSocketUpgrade
import io.ktor.server.websocket.WebSockets
import io.ktor.util.toMap
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.close
import io.ktor.websocket.readBytes
import io.ktor.websocket.readText
import kotlinx.coroutines.channels.ClosedReceiveChannelException

/** An incoming request as the engine read it. */
class HttpRequest(
    val method: String,
    val path: String,
    val headers: Map<String, List<String>>,
) {
    /**
     * Both the header name and its values are compared ignoring case, so "upgrade: WebSocket"
     * counts.
     */
    val isWebSocketUpgrade: Boolean get() = headers.entries.any { it.key.equals("Upgrade", true) && it.value.any { v -> v.equals("websocket", true) } }
}

/** What a request is answered with: a response, or the handler of the WebSocket it is upgraded to. */
sealed interface HttpReply {
    /**
     * Header names may use any case; reply pulls out Content-Type separately from the rest.
     */
    class Response(val status: Int, val headers: Map<String, List<String>>, val body: ByteArray) : HttpReply
    class WebSocket(val handler: suspend (HttpWebSocketSession) -> Unit) : HttpReply
}

/** A received WebSocket message. */
class HttpWsMessage(val isText: Boolean, val text: String?)

/** A WebSocket connection: send, receive (null once closed) and close. */
class HttpWebSocketSession internal constructor(private val session: WebSocketSession) {
    /**
     * The field is volatile so that a close from one coroutine is seen by a receive loop running
     * in another.
     */
    @Volatile
    var isOpen = true
        private set

    suspend fun sendText(text: String) = session.send(Frame.Text(text))

    /**
     * Control frames do not return. A ping is answered with a pong and the loop goes on, while a
     * Close frame or a closed channel calls close, which clears isOpen, ends the loop and yields
     * null. Binary payloads are not read, so their text is null.
     */
    suspend fun receive(): HttpWsMessage? {
        while (isOpen) {
            val frame = try {
                session.incoming.receive()
            } catch (_: ClosedReceiveChannelException) {
                null
            }
            when (frame) {
                is Frame.Text -> return HttpWsMessage(true, frame.readText())
                is Frame.Binary -> return HttpWsMessage(false, null)
                is Frame.Ping -> session.send(Frame.Pong(frame.readBytes()))
                is Frame.Close, null -> close(CloseReason.Codes.NORMAL.code.toInt(), "")
                else -> {}
            }
        }
        return null
    }

    suspend fun close(code: Int, reason: String) {
        // After the first call, isOpen is false and later calls send no second close frame.
        if (!isOpen) return
        isOpen = false
        session.close(CloseReason(code.toShort(), reason))
    }
}

/** The listening server: Ktor's CIO engine with WebSockets, every request handed to one handler. */
class HttpServerEngine private constructor(private val server: EmbeddedServer<*, *>) {
    /**
     * The port is read from the resolved connector, so it gives the bound port when the server was
     * started with port 0.
     */
    suspend fun localPort(): Int = server.engine.resolvedConnectors().first().port

    /**
     * The server stops with a 100 ms grace period and a 1000 ms hard timeout.
     */
    fun close() = server.stop(100, 1000)

    companion object {
        suspend fun start(host: String, port: Int, handler: suspend (HttpRequest) -> HttpReply): HttpServerEngine {
            val server = embeddedServer(CIO, port = port, host = host) {
                install(WebSockets)
                // Intercepting the Call phase sends every request to reply, whatever its path or
                // method.
                intercept(ApplicationCallPipeline.Call) { reply(context, handler) }
            }
            // With wait = false, start returns once the server is running instead of blocking
            // until it stops.
            server.startSuspend(wait = false)
            return HttpServerEngine(server)
        }

        private suspend fun reply(call: ApplicationCall, handler: suspend (HttpRequest) -> HttpReply) {
            val request = HttpRequest(call.request.httpMethod.value, call.request.path(), call.request.headers.toMap())
            when (val reply = handler(request)) {
                is HttpReply.WebSocket -> call.respond(WebSocketUpgrade(call) { reply.handler(HttpWebSocketSession(this)) })
                is HttpReply.Response -> {
                    var contentType: ContentType? = null
                    for ((name, values) in reply.headers) {
                        // Content-Type goes to respondBytes as a parsed ContentType, using only
                        // its first value; every other header is appended once per value.
                        if (name.equals(HttpHeaders.ContentType, true)) contentType = ContentType.parse(values.first())
                        else values.forEach { call.response.headers.append(name, it) }
                    }
                    call.respondBytes(reply.body, contentType, HttpStatusCode.fromValue(reply.status))
                }
            }
        }
    }
}
