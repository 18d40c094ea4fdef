/*
 * Runs the `lyng.io.http.server` module's `HttpServer` on a loopback port and checks its answers
 * with the JDK `HttpClient`. Routes get handlers written as `ObjNativeCallable`s. Inside a
 * handler, methods such as `setHeader`, `respondHtml` and `routeParams` are called by name on
 * `thisObj`. HTML content comes from nested handlers whose `thisObj` accepts `tag`, `attr` and
 * `addText`. `listen` remembers the server handle so that `close` can shut it after each test. The
 * tests cover exact, template and regex routes, mounted routers, WebSocket echo, fallback handling
 * and a denying network policy.
 */
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.WebSocket
import java.util.concurrent.CompletableFuture
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertSame
import kotlinx.coroutines.runBlocking
import net.sylerio.lyng.Arguments
import net.sylerio.lyng.ExecutionError
import net.sylerio.lyng.Pos
import net.sylerio.lyng.Scope
import net.sylerio.lyng.ScopeFacade
import net.sylerio.lyng.io.http.server.createHttpServerModule
import net.sylerio.lyng.obj.Obj
import net.sylerio.lyng.obj.ObjException
import net.sylerio.lyng.obj.ObjInt
import net.sylerio.lyng.obj.ObjMap
import net.sylerio.lyng.obj.ObjNativeCallable
import net.sylerio.lyng.obj.ObjNull
import net.sylerio.lyng.obj.ObjRegex
import net.sylerio.lyng.obj.ObjString
import net.sylerio.lyng.obj.ObjVoid
import net.sylerio.lyng.requireScope
import net.sylerio.lyngio.net.security.NetAccessPolicy

class HttpTest {
    /**
     * The module is registered here without a policy argument; only the denial test builds a scope
     * with its own `NetAccessPolicy`.
     */
    private val scope = Scope().also { createHttpServerModule(it.importManager) }
    /**
     * Holds the handle returned by the last successful `listen`; it stays null if the test never
     * listened.
     */
    private var handle: Obj? = null
    private val client = HttpClient.newHttpClient()

    /**
     * Fetches a class by name from the server module as registered in `s`. The `!!` throws if the
     * name is absent.
     */
    private fun cls(name: String, s: Scope = scope) = s.importManager.createModuleScope(Pos.builtIn, "lyng.io.http.server").get(name)!!.value

    private fun Obj.call(name: String, vararg args: Obj) = runBlocking { invokeInstanceMethod(scope, name, Arguments(*args)) }

    /**
     * Calls the class with no arguments, constructing an instance.
     */
    private fun new(cls: Obj) = runBlocking { scope.call(cls) }

    /**
     * Wraps a suspend block as a native callable that always returns `ObjVoid`. The block sees the
     * `ScopeFacade`, including `thisObj` and `args`.
     */
    private fun handler(block: suspend ScopeFacade.() -> Unit) = ObjNativeCallable { block(); ObjVoid }

    /** A handler answering an HTML page with [text], and [code] when given. */
    private fun page(text: String, code: Int? = null) = handler {
        val builder = handler { thisObj.invokeInstanceMethod(requireScope(), "addText", Arguments(ObjString(text))) }
        // `listOfNotNull` drops a missing code, so `respondHtml` receives either `(builder)` or
        // `(code, builder)`.
        thisObj.invokeInstanceMethod(requireScope(), "respondHtml", Arguments(listOfNotNull(code?.let { ObjInt.of(it) }, builder)))
    }

    private fun listen(server: Obj): Int {
        // Port 0 lets the OS pick a free port; `localPort` reads back the port actually bound.
        handle = server.call("listen", ObjInt(0), ObjString("127.0.0.1"))
        return (handle!!.call("localPort") as ObjInt).value.toInt()
    }

    /**
     * Sends the request synchronously with an empty body and reads the whole body as a string.
     */
    private fun send(port: Int, method: String, path: String): HttpResponse<String> = client.send(
        HttpRequest.newBuilder(URI("http://127.0.0.1:$port$path")).method(method, HttpRequest.BodyPublishers.noBody()).build(),
        HttpResponse.BodyHandlers.ofString(),
    )

    /**
     * Formats the response as `"<status> <body>"`, so status and body are checked in one
     * assertion.
     */
    private fun bodyOf(port: Int, method: String, path: String) = send(port, method, path).let { "${it.statusCode()} ${it.body()}" }

    @AfterTest
    fun close() {
        // Runs after every test; the safe call skips it when no handle was stored.
        handle?.call("close")
    }

    @Test
    fun exactRouteAnswersHtmlWithHeader() {
        val server = new(cls("HttpServer"))
        server.call("get", ObjString("/"), handler {
            thisObj.invokeInstanceMethod(requireScope(), "setHeader", Arguments(ObjString("X-Lyng"), ObjString("yes")))
            val h1 = handler { thisObj.invokeInstanceMethod(requireScope(), "addText", Arguments(ObjString("a<b & c"))) }
            val builder = handler {
                thisObj.invokeInstanceMethod(requireScope(), "attr", Arguments(ObjString("lang"), ObjString("\"en\"")))
                thisObj.invokeInstanceMethod(requireScope(), "tag", Arguments(ObjString("h1"), h1))
            }
            thisObj.invokeInstanceMethod(requireScope(), "respondHtml", Arguments(builder))
        })
        val response = send(listen(server), "GET", "/")
        assertEquals(200, response.statusCode())
        // The page is wrapped in `<!doctype html><html>`. An `attr` set in the builder lands on
        // `<html>` with its quotes escaped as `&quot;`, and `<` and `&` in the text become `&lt;`
        // and `&amp;`.
        assertEquals("<!doctype html><html lang=\"&quot;en&quot;\"><h1>a&lt;b &amp; c</h1></html>", response.body())
        assertEquals("yes", response.headers().firstValue("X-Lyng").get())
        // `respondHtml` sets the UTF-8 HTML content type alongside the custom header.
        assertEquals("text/html; charset=utf-8", response.headers().firstValue("Content-Type").get())
    }

    @Test
    fun templateRouteGivesItsParams() {
        val server = new(cls("HttpServer"))
        server.call("getPath", ObjString("/users/{id}/posts/{post}"), handler {
            // `routeParams` yields a map of the `{...}` placeholders. `callOn(requireScope())`
            // runs the inner page handler in this handler's scope.
            page(((thisObj.invokeInstanceMethod(requireScope(), "routeParams")) as ObjMap).map.toString()).callOn(requireScope())
        })
        // A placeholder takes a whole segment, dots included: `x.y` is one value.
        assertEquals("200 <!doctype html><html>{id=7, post=x.y}</html>", bodyOf(listen(server), "GET", "/users/7/posts/x.y"))
    }

    @Test
    fun regexRouteMatchesItsMethodOnly() {
        val server = new(cls("HttpServer"))
        // The regex route is registered for POST only and answers with status 201.
        server.call("post", ObjRegex(Regex("/items/\\d+")), page("created", 201))
        val port = listen(server)
        assertEquals("201 <!doctype html><html>created</html>", bodyOf(port, "POST", "/items/12"))
        // The same path with GET finds no route, so the route is method-specific.
        assertEquals(404, send(port, "GET", "/items/12").statusCode())
        // `x` fails `\d+`, so there is no match.
        assertEquals(404, send(port, "POST", "/items/x").statusCode())
    }

    @Test
    fun mountedRouterServesRoutesAddedAfterTheMount() {
        val server = new(cls("HttpServer"))
        val router = new(cls("Router"))
        router.call("delete", ObjString("/r"), page("deleted"))
        router.call("any", ObjString("/any"), page("any"))
        server.call("mount", router)
        // This route is added after `mount`, and the last assertion shows the server still serves
        // it.
        router.call("deletePath", ObjString("/late/{n}"), page("late"))
        val port = listen(server)
        assertEquals("200 <!doctype html><html>deleted</html>", bodyOf(port, "DELETE", "/r"))
        // A route registered with `any` answers a PUT request.
        assertEquals("200 <!doctype html><html>any</html>", bodyOf(port, "PUT", "/any"))
        assertEquals("200 <!doctype html><html>late</html>", bodyOf(port, "DELETE", "/late/3"))
    }

    @Test
    fun webSocketEchoes() {
        val server = new(cls("HttpServer"))
        server.call("ws", ObjString("/echo"), handler {
            // The WebSocket object arrives as the handler's first argument. `receive` returning
            // `ObjNull` ends the loop.
            val ws = args.list[0]
            while (true) {
                val message = ws.invokeInstanceMethod(requireScope(), "receive")
                if (message == ObjNull) break
                val text = message.invokeInstanceMethod(requireScope(), "text")
                ws.invokeInstanceMethod(requireScope(), "sendText", Arguments(ObjString("echo: $text")))
            }
        })
        val received = CompletableFuture<String>()
        val ws = client.newWebSocketBuilder().buildAsync(URI("ws://127.0.0.1:${listen(server)}/echo"), object : WebSocket.Listener {
            // Completes the future with the first text frame. Returning null tells the JDK
            // listener there is no completion stage to wait for.
            override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean) = null.also { received.complete(data.toString()) }
        }).get()
        ws.sendText("hi", true).get()
        assertEquals("echo: hi", received.get())
        ws.sendClose(WebSocket.NORMAL_CLOSURE, "").get()
    }

    @Test
    fun fallbackElse404() {
        val server = new(cls("HttpServer"))
        val port = listen(server)
        // With no routes and no fallback, an unmatched path gets 404.
        assertEquals(404, send(port, "GET", "/nowhere").statusCode())
        // A fallback set after `listen` already applies to the running server and keeps its own
        // 404 code.
        server.call("fallback", page("fallback page", 404))
        assertEquals("404 <!doctype html><html>fallback page</html>", bodyOf(port, "GET", "/nowhere"))
    }

    @Test
    fun deniedListenAndArgumentsToHttpServerAreRefused() {
        // This policy refuses every host and port. The message reports the requested port 0, not
        // the one the OS would assign.
        val denying = Scope().also { createHttpServerModule(it.importManager, NetAccessPolicy { host, port -> "no listening on $host:$port" }) }
        val server = new(cls("HttpServer", denying))
        val e = assertFailsWith<ExecutionError> { server.call("listen", ObjInt(0), ObjString("127.0.0.1")) }
        assertSame(ObjException.IllegalOperation, e.errorObject.objClass)
        assertEquals("no listening on 127.0.0.1:0", e.message)
        // Constructing `HttpServer` with an unexpected integer argument fails as an
        // `ExecutionError`.
        assertFailsWith<ExecutionError> { runBlocking { scope.call(cls("HttpServer"), Arguments(ObjInt(1))) } }
    }
}
