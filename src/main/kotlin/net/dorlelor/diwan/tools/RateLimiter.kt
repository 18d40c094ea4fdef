/*
 * Runs f only if more than minimalInterval has passed since the previous run finished; otherwise
 * it returns null without calling f.
 */
package net.dorlelor.diwan.tools

import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Instant

class RateLimiter(
    val minimalInterval: Duration,
) {
    var lastExecutedAt: Instant = Instant.DISTANT_PAST
        private set

    suspend operator fun <T> invoke(f: suspend () -> T): T? {
        return if (Clock.System.now() - lastExecutedAt > minimalInterval) {
            val r = f()
            lastExecutedAt = Clock.System.now()
            r
        } else null
    }
}
