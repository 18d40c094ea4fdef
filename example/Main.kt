/*
 * Dispatches the first command-line word to one of the demo functions and passes on the remaining
 * words, printing usage for an unknown word or after an IllegalArgumentException from the demo.
 * The two Obj extensions here are used by the other demos: call invokes a member by name and drain
 * empties a Lyng iterator. tools and bytes drive helpers directly from Kotlin instead of through a
 * Lyng module.
 */
package net.sylerio.example

import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import net.dorlelor.diwan.tools.Expiring
import net.dorlelor.diwan.tools.IndividualLock
import net.dorlelor.diwan.tools.OncePer
import net.dorlelor.diwan.tools.RateLimiter
import net.sylerio.lyng.Arguments
import net.sylerio.lyng.BuildKonfig
import net.sylerio.lyng.Scope
import net.sylerio.lyng.obj.Obj
import net.sylerio.lyng.obj.CreateBufferFromFlow
import net.sylerio.lyng.obj.ObjInt
import net.sylerio.lyng.obj.PlusBufferFlow
import net.sylerio.lyng.obj.toBool

// The example host: installs the lyngio modules, calls them with its command line and prints what comes back.

/** Calls the member [name] of this value. */
internal suspend fun Obj.call(scope: Scope, name: String, vararg args: Obj) = invokeInstanceMethod(scope, name, Arguments(*args))

/** All elements of a Lyng iterator. */
internal suspend fun Obj.drain(scope: Scope): List<Obj> = buildList {
    while (call(scope, "hasNext").toBool()) add(call(scope, "next"))
}

/**
 * Keys are the first argument; `fs /tmp *.txt` runs fs with [/tmp, *.txt].
 */
private val parts = mapOf<String, suspend (List<String>) -> Unit>(
    "tools" to ::tools,
    "bytes" to ::bytes,
    "fs" to ::fs,
    "db" to ::db,
    "http" to ::http,
    "console" to ::console,
)

/**
 * With no arguments firstOrNull is null, the lookup finds nothing and usage is printed; exceptions
 * other than IllegalArgumentException are not caught here.
 */
fun main(args: Array<String>) = runBlocking {
    val part = parts[args.firstOrNull()]
    if (part == null) usage() else try {
        part(args.drop(1))
    } catch (e: IllegalArgumentException) {
        println("error: ${e.message}")
        usage()
    }
}

private fun usage() {
    println("lyngio example ${BuildKonfig.version}")
    println("usage: tools MILLIS KEY... | bytes INT... | fs DIR [PATTERN] | db FILE NAME... | http PORT | console")
}

/** Drives the four tools with the keys and interval given. */
private suspend fun tools(args: List<String>) = coroutineScope {
    val millis = args.firstOrNull()?.toLongOrNull() ?: throw IllegalArgumentException("tools needs MILLIS")
    val keys = args.drop(1).ifEmpty { throw IllegalArgumentException("tools needs at least one KEY") }
    val interval = millis.milliseconds

    val expiring = keys.map { Expiring(it, interval) }
    println("expiring: ${expiring.map { it.valueOrNull() }}")
    // Waits 10ms past the interval so the second print comes after it.
    delay(interval + 10.milliseconds)
    println("after ${millis}ms: ${expiring.map { it.valueOrNull() }}")

    val lock = IndividualLock<String>()
    val counts = mutableMapOf<String, Int>()
    // Each key gets its own coroutine; with keys a a b the map ends as {a=2, b=1}, one entry per
    // distinct key.
    keys.map { key -> async { lock.withLock(key) { counts[key] = (counts[key] ?: 0) + 1 } } }.awaitAll()
    println("individual lock, calls per key: $counts")

    val oncePer = OncePer<String>()
    val runs = mutableMapOf<String, Int>()
    // All calls start before any is awaited and each body waits one interval, so runs shows how
    // often the body actually ran per key.
    val results = keys.map { key ->
        async { oncePer(key) { runs[key] = (runs[key] ?: 0) + 1; delay(interval); key.uppercase() } }
    }.awaitAll()
    println("once per key: results $results, runs $runs")

    val limiter = RateLimiter(interval)
    val passed = keys.map { key -> limiter { key } }
    println("rate limiter every ${millis}ms: $passed")
}

/** Integers through both byte flows. */
private suspend fun bytes(args: List<String>) {
    // Parsing comes first, so `bytes 1 x` reports x; only an empty argument list reaches the next
    // check.
    val ints = args.map { it.toLongOrNull() ?: throw IllegalArgumentException("not an integer: $it") }
    if (ints.isEmpty()) throw IllegalArgumentException("bytes needs at least one INT")
    val objs = ints.map { ObjInt(it) }
    println("CreateBufferFromFlow: ${CreateBufferFromFlow(objs.asFlow()).toList()}")
    println("PlusBufferFlow: ${PlusBufferFlow(objs.asFlow()).toList()}")
}
