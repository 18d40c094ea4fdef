package net.sylerio.lyng.io.fs

import net.sylerio.lyng.Scope
import net.sylerio.lyng.obj.Obj
import net.sylerio.lyng.obj.ObjBuffer
import net.sylerio.lyng.obj.ObjClass
import net.sylerio.lyng.obj.ObjException
import net.sylerio.lyng.obj.ObjString
import net.sylerio.lyng.obj.toBool
import net.sylerio.lyng.requireScope
import net.sylerio.lyng.thisAs

/** A Lyng iterator over a file's content: `hasNext()`, and `next()` that raises the end of iteration when done. */
internal abstract class ObjFsIterator : Obj() {
    /**
     * All file iterators share one Lyng class, so scripts see the same hasNext/next whatever the
     * content.
     */
    override val objClass: ObjClass get() = type

    abstract suspend fun hasNext(scope: Scope): Boolean

    /** The next element; called only when [hasNext] is true. */
    protected abstract suspend fun take(scope: Scope): Obj

    companion object {
        val type = ObjClass("FsIterator").apply {
            addFn("hasNext") { Obj.from(thisAs<ObjFsIterator>().hasNext(requireScope())) }
            addFn("next") {
                val self = thisAs<ObjFsIterator>()
                // next() checks hasNext itself, so a call past the end raises IterationEnd instead
                // of reaching take.
                if (!self.hasNext(requireScope())) raiseError(ObjException(ObjException.IterationEnd, "no more elements"))
                self.take(requireScope())
            }
        }
    }
}

/** Iterates over [length] elements in pieces of [chunk], each made by [piece]. */
internal abstract class ObjFsChunksIterator(private val length: Int, private val chunk: Int) : ObjFsIterator() {
    /**
     * Start of the next piece; it equals length once every piece has been taken.
     */
    private var pos = 0

    abstract fun piece(from: Int, to: Int): Obj

    override suspend fun hasNext(scope: Scope) = pos < length

    override suspend fun take(scope: Scope): Obj {
        // The last piece may be shorter. For example, length 10 with chunk 4 gives 0..4, 4..8 and
        // 8..10. Empty content gives no pieces.
        val end = minOf(pos + chunk, length)
        return piece(pos, end).also { pos = end }
    }
}

/** A file's bytes as Buffers of up to `chunk` bytes. */
internal class ObjFsBytesIterator(private val bytes: ByteArray, chunk: Int) : ObjFsChunksIterator(bytes.size, chunk) {
    /**
     * Each Buffer gets its own copy of its byte range.
     */
    override fun piece(from: Int, to: Int) = ObjBuffer(bytes.copyOfRange(from, to))
}

/** A file's text as Strings of up to `chunk` characters. */
internal class ObjFsStringChunksIterator(private val text: String, chunk: Int) : ObjFsChunksIterator(text.length, chunk) {
    /**
     * Positions count UTF-16 chars, as String.length does.
     */
    override fun piece(from: Int, to: Int) = ObjString(text.substring(from, to))
}

/** The lines of the String chunks of [chunks], joined across chunk borders; no trailing empty line. */
internal class ObjFsLinesIterator(private val chunks: Obj) : ObjFsIterator() {
    private val lines = ArrayDeque<String>()
    /**
     * Holds the text after the last newline seen, until a later chunk completes it or the input
     * ends.
     */
    private var rest = ""
    private var done = false

    override suspend fun hasNext(scope: Scope): Boolean {
        // This loops because a chunk without a newline completes no line. For example, chunks "ab"
        // and "c\nd" give "abc", then "d" at the end.
        while (lines.isEmpty() && !done) {
            if (chunks.invokeInstanceMethod(scope, "hasNext").toBool()) {
                // The split keeps blank lines: "a\n\nb" gives "a", "" and "b". A trailing '\n'
                // leaves an empty remainder.
                val parts = (rest + (chunks.invokeInstanceMethod(scope, "next") as ObjString).value).split('\n')
                lines.addAll(parts.dropLast(1))
                rest = parts.last()
            } else {
                done = true
                // Only a non-empty remainder becomes a line, so "a\n" yields just "a".
                if (rest.isNotEmpty()) lines.add(rest)
            }
        }
        return lines.isNotEmpty()
    }

    override suspend fun take(scope: Scope): Obj = ObjString(lines.removeFirst())
}
