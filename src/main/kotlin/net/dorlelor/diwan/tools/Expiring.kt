/*
 * Pairs a value with a deadline, checked against the system clock on each call.
 */
package net.dorlelor.diwan.tools

import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Instant

class Expiring<T>(
    val value: T,
    val expiresAt: Instant,
) {
    constructor(value: T, expiresIn: Duration) : this(value, Clock.System.now() + expiresIn)

    fun valueOrNull(): T? =
        if (isExpired()) null else value

    /**
     * Strict check: the value is still valid at exactly expiresAt.
     */
    fun isExpired() =
        expiresAt < Clock.System.now()

    fun isOk() =
        !isExpired()
}
