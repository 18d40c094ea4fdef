package net.dorlelor.diwan.tools

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Class to handle individual lock on a set of key. A mutex is applied special key,
 * but other keys won't be blocked.
 */
class IndividualLock<K> {
    private val access: Mutex = Mutex()
    private val locks: MutableMap<K, Mutex> = mutableMapOf()

    suspend inline fun <T> withLock(key: K, block: () -> T): T =
        lock(key).use {
            block()
        }

    suspend fun lock(key: K): AutoCloseable {
        val m = access.withLock {
            locks.getOrPut(key) { Mutex() }
        }
        // The map mutex is released before waiting here, so a held key never blocks lookups for
        // other keys.
        m.lock()
        return AutoCloseable { m.unlock() }
    }
}
