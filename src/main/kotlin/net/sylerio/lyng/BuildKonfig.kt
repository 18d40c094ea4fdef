/*
 * Exposes two build-time string constants through a module-internal singleton object.
 */
package net.sylerio.lyng

internal object BuildKonfig {
    val bcprovider: String = "codingfeline"
    val version: String = "1.5.10-SNAPSHOT"
}
