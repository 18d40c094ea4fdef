/*
 * Shares one run of f among concurrent callers with the same key: the first caller runs it and
 * completes a deferred that the others await, exceptions included. The entry is dropped
 * afterwards, so later calls run f anew.
 */
package net.dorlelor.diwan.tools

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Invoke a suspended lambda once,
 * then every other invocations with same key will wait for the same result.
 */
class OncePer<K> {
    private val access = Mutex()
    private val queue = mutableMapOf<K, CompletableDeferred<Any?>>()

    @Suppress("UNCHECKED_CAST")
    suspend operator fun <R : Any> invoke(key: K, f: suspend () -> R): R {
        var mustStart = false
        val d = access.withLock {
            queue.getOrPut(key) {
                mustStart = true
                CompletableDeferred()
            }
        }
        if (mustStart) {
            try {
                d.complete(f())
            } catch (e: Throwable) {
                d.completeExceptionally(e)
            }
            // NonCancellable ensures the removal happens even if the starter is cancelled.
            withContext(NonCancellable) { access.withLock { queue.remove(key) } }
        }
        return d.await() as R
    }
}
