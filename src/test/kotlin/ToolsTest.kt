/*
 * Checks the concurrency helpers `Expiring`, `IndividualLock`, `OncePer` and `RateLimiter` with
 * real short delays inside `runBlocking`. Timings leave margins, such as a 30 ms lifetime checked
 * at 60 ms and a 50 ms interval checked at 80 ms. All coroutines share `runBlocking`'s single
 * thread, so the plain counters need no synchronisation.
 */
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import net.dorlelor.diwan.tools.Expiring
import net.dorlelor.diwan.tools.IndividualLock
import net.dorlelor.diwan.tools.OncePer
import net.dorlelor.diwan.tools.RateLimiter

class ToolsTest {
    @Test
    fun expiringValueGoesAway() = runBlocking {
        val e = Expiring("v", 30.milliseconds)
        assertEquals("v", e.valueOrNull())
        delay(60)
        // After 60 ms, twice the 30 ms lifetime, the value must be gone.
        assertNull(e.valueOrNull())
    }

    @Test
    fun individualLockSerializesOneKeyOnly() = runBlocking {
        val lock = IndividualLock<String>()
        val inside = mutableMapOf<String, Int>()
        var maxSameKey = 0
        var maxAll = 0
        // Two tasks compete for `a` and one for `b`, all started at once.
        listOf("a", "a", "b").map { key ->
            async {
                lock.withLock(key) {
                    inside[key] = (inside[key] ?: 0) + 1
                    maxSameKey = maxOf(maxSameKey, inside.values.max())
                    maxAll = maxOf(maxAll, inside.values.sum())
                    delay(30)
                    inside[key] = inside[key]!! - 1
                }
            }
        }.awaitAll()
        assertEquals(1, maxSameKey)
        // The two `a` holders never overlap, giving a maximum of 1 per key, while `b` runs
        // alongside one of them, giving a total of 2.
        assertEquals(2, maxAll)
    }

    @Test
    fun oncePerRunsOncePerKey() = runBlocking {
        val once = OncePer<String>()
        var runs = 0
        // Three concurrent calls for `k` share one run, so each gets `r1`.
        val results = listOf("k", "k", "k").map { key -> async { once(key) { runs++; delay(30); "r$runs" } } }.awaitAll()
        assertEquals(listOf("r1", "r1", "r1"), results)
        assertEquals(1, runs)
        val failed = listOf("f", "f").map { key -> async { runCatching { once(key) { delay(30); error("boom") } } } }
        // Both concurrent callers see the same `boom` failure. `withTimeout` stops the test from
        // hanging if a waiter is never released.
        assertEquals(listOf("boom", "boom"), withTimeout(1000) { failed.awaitAll() }.map { it.exceptionOrNull()?.message })
        // A failure is not remembered: the next call for `f` runs its block again.
        assertEquals("again", withTimeout(1000) { once("f") { "again" } })
    }

    @Test
    fun rateLimiterSkipsWithinInterval() = runBlocking {
        val limiter = RateLimiter(50.milliseconds)
        assertEquals(1, limiter { 1 })
        // A second call within the 50 ms interval returns null without running its block.
        assertNull(limiter { 2 })
        delay(80)
        // After 80 ms the interval has passed, so the block runs again.
        assertEquals(3, limiter { 3 })
    }
}
