/*
 * Renders an HTML builder through the lyng.io.html `html` function and stores the result, UTF-8
 * encoded, as the exchange's response with an HTML content type and a chosen status.
 */
package net.sylerio.lyng.io.http.server

import net.sylerio.lyng.Arguments
import net.sylerio.lyng.Pos
import net.sylerio.lyng.ScopeFacade
import net.sylerio.lyng.obj.Obj
import net.sylerio.lyng.obj.ObjInt
import net.sylerio.lyng.obj.ObjString
import net.sylerio.lyng.obj.ObjVoid
import net.sylerio.lyng.requireScope

internal class RequestContextRespondHtmlFn : suspend (ScopeFacade) -> Obj {
    override suspend fun invoke(scope: ScopeFacade): Obj {
        with(scope) {
            val self = thisObj as? ObjServerExchange ?: raiseClassCastError("Cannot cast ${this.thisObj.objClass.className} to ${ObjServerExchange::class.simpleName}")
            val first = this.args.list.getOrNull(0)
            val second = this.args.list.getOrNull(1)
            // The status comes from a named `code` first, else a leading Int when a builder
            // follows it, else an Int second argument, else 200. So respondHtml(404, b) gives 404,
            // respondHtml(b, 201) gives 201 and respondHtml(b) gives 200.
            val status = this.args.named["code"]?.let { objToInt(this, it, "code") }
                ?: when {
                    first is ObjInt && second != null -> first.value.toInt()
                    second is ObjInt -> second.value.toInt()
                    else -> 200
                }
            // The builder is whichever argument is not the leading Int, so a lone Int argument
            // leaves no builder and raises.
            val builder = (if (first is ObjInt) second else first)
                ?: raiseIllegalArgument("respondHtml requires a builder")
            val htmlModule = this.requireScope().importManager.createModuleScope(Pos.builtIn, "lyng.io.html")
            val htmlFn = htmlModule.get("html")?.value
                ?: raiseIllegalState("lyng.io.html.html is not available")
            val rendered = call(htmlFn, Arguments(listOf(builder))) as ObjString
            // The mutability check comes after rendering, so headers and body are set only once
            // the check passes.
            self.ensureMutable(this)
            self.responseHeaders["Content-Type"] = mutableListOf("text/html; charset=utf-8")
            self.setHttpResponse(status, rendered.value.encodeToByteArray())
            return ObjVoid
        }
    }
}
