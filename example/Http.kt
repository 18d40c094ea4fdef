/*
 * Sets up a Lyng HTTP server from Kotlin: routes are registered by name on the server, or on a
 * Router that is then mounted, each with a handler built from a Kotlin block. Inside a handler the
 * receiver's thisObj is the request context, and page uses the same wrapper for the HTML builder,
 * so nested tag calls act on the tag being built. After listen the coroutine suspends until
 * cancelled, which keeps the server running.
 */
package net.sylerio.example

import kotlinx.coroutines.awaitCancellation
import net.sylerio.lyng.Pos
import net.sylerio.lyng.Scope
import net.sylerio.lyng.ScopeFacade
import net.sylerio.lyng.io.http.server.createHttpServerModule
import net.sylerio.lyng.obj.Obj
import net.sylerio.lyng.obj.ObjInt
import net.sylerio.lyng.obj.ObjMap
import net.sylerio.lyng.obj.ObjNativeCallable
import net.sylerio.lyng.obj.ObjNull
import net.sylerio.lyng.obj.ObjRegex
import net.sylerio.lyng.obj.ObjString
import net.sylerio.lyng.obj.ObjVoid
import net.sylerio.lyng.requireScope

/** A handler (or builder) run with the request context (or HTML tag) as its receiver. */
private fun handler(block: suspend ScopeFacade.() -> Unit) = ObjNativeCallable { block(); ObjVoid }

/**
 * Calls a member of the receiver's thisObj, which is the request context in a route handler and
 * the current tag inside an HTML builder.
 */
private suspend fun ScopeFacade.callThis(name: String, vararg args: Obj) = thisObj.call(requireScope(), name, *args)

/** Answers an HTML page with a heading and [text]. */
private suspend fun ScopeFacade.page(text: String, code: Int = 200) = callThis("respondHtml", ObjInt.of(code), handler {
    callThis("tag", ObjString("h1"), handler { callThis("addText", ObjString("lyngio")) })
    callThis("tag", ObjString("p"), handler { callThis("addText", ObjString(text)) })
})

/** Serves a few routes, a mounted router, a WebSocket echo and a fallback on 127.0.0.1:PORT until stopped. */
internal suspend fun http(args: List<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: throw IllegalArgumentException("http needs PORT")
    val scope = Scope()
    createHttpServerModule(scope.importManager)
    val module = scope.importManager.createModuleScope(Pos.builtIn, "lyng.io.http.server")
    val server = scope.call(module.get("HttpServer")!!.value)
    server.call(scope, "get", ObjString("/"), handler {
        callThis("setHeader", ObjString("X-Served-By"), ObjString("lyngio"))
        page("Hello from lyngio")
    })
    server.call(scope, "getPath", ObjString("/hello/{name}"), handler {
        page("Hello, ${(callThis("routeParams") as ObjMap).map["name"]}!")
    })
    // The route is a regular expression, so POST /items/42 matches and /items/abc does not; a
    // match is answered with 201.
    server.call(scope, "post", ObjRegex(Regex("/items/\\d+")), handler { page("item created", 201) })
    val router = scope.call(module.get("Router")!!.value)
    router.call(scope, "delete", ObjString("/api/items"), handler { page("items deleted") })
    router.call(scope, "any", ObjString("/api/ping"), handler { page("pong") })
    server.call(scope, "mount", router)
    server.call(scope, "ws", ObjString("/echo"), handler {
        val ws = this.args.list[0]
        while (true) {
            // receive returning ObjNull ends the loop; each other message is sent back with an
            // "echo: " prefix.
            val message = ws.call(requireScope(), "receive").takeIf { it != ObjNull } ?: break
            ws.call(requireScope(), "sendText", ObjString("echo: ${message.call(requireScope(), "text")}"))
        }
    })
    server.call(scope, "fallback", handler { page("nothing here", 404) })
    val handle = server.call(scope, "listen", ObjInt.of(port), ObjString("127.0.0.1"))
    println("listening on http://127.0.0.1:${handle.call(scope, "localPort")}")
    awaitCancellation()
}
