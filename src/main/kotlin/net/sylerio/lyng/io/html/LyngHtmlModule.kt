/*
 * Builds HTML from script builder closures. html(builder) makes the root tag, runs the builder
 * with that tag as both its receiver and its only argument, and renders it after a doctype. Inside
 * a builder, attr adds escaped attributes, addText adds escaped text, raw adds text as is, and tag
 * builds a child the same way and appends its rendered HTML.
 */
package net.sylerio.lyng.io.html

import net.sylerio.lyng.Arguments
import net.sylerio.lyng.ImportManager
import net.sylerio.lyng.ScopeFacade
import net.sylerio.lyng.obj.Obj
import net.sylerio.lyng.obj.ObjClass
import net.sylerio.lyng.obj.ObjNativeCallable
import net.sylerio.lyng.obj.ObjString
import net.sylerio.lyng.obj.ObjVoid
import net.sylerio.lyng.thisAs

/**
 * & is replaced first, so the entities added for < and > are not escaped again; for example "a<b"
 * becomes "a&lt;b".
 */
internal fun escapeHtml(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

/**
 * Quotes are escaped as well, so a"b'c becomes a&quot;b&#39;c.
 */
internal fun escapeHtmlAttr(text: String) = escapeHtml(text).replace("\"", "&quot;").replace("'", "&#39;")

/** An HTML element being built, as htmlLyng's HtmlTag: attributes, inner HTML and its rendering. */
internal class ObjHtmlTag(private val name: String) : Obj() {
    override val objClass: ObjClass get() = type
    private val attributes = StringBuilder()
    private val inner = StringBuilder()

    fun render() = "<$name$attributes>$inner</$name>"

    companion object {
        /** Runs [builder] with a new tag [name] as its receiver and returns the tag. */
        suspend fun build(scope: ScopeFacade, name: String, builder: Obj) =
            ObjHtmlTag(name).also { scope.call(builder, Arguments(it), it) }

        val type = ObjClass("HtmlTag").apply {
            addFn("attr") {
                thisAs<ObjHtmlTag>().also {
                    // The value may be any object and is written through its toString with
                    // attribute escaping. attr returns the tag, so calls can be chained.
                    it.attributes.append(" ${requiredArg<ObjString>(0).value}=\"${escapeHtmlAttr(requiredArg<Obj>(1).toString())}\"")
                }
            }
            addFn("addText") { thisAs<ObjHtmlTag>().inner.append(escapeHtml(requiredArg<ObjString>(0).value)); ObjVoid }
            addFn("raw") { thisAs<ObjHtmlTag>().inner.append(requiredArg<ObjString>(0).value); ObjVoid }
            addFn("tag") {
                // The child's builder runs to completion and the child is rendered before its HTML
                // is appended, so nesting depth follows the nesting of builders.
                val child = build(this, requiredArg<ObjString>(0).value, requiredArg(1))
                thisAs<ObjHtmlTag>().inner.append(child.render())
                ObjVoid
            }
        }
    }
}

/** Installs package `lyng.io.html` in its native form: `html(builder)` renders a page. */
fun createHtmlModule(importManager: ImportManager) = importManager.addPackage("lyng.io.html") { module ->
    module.addConst("html", ObjNativeCallable {
        ObjString("<!doctype html>" + ObjHtmlTag.build(this, "html", requiredArg(0)).render())
    })
}
