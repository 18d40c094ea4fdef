package net.sylerio.lyng

object BuildKonfig {
    val version: String = "1.5.9"

    val bcprovider: String = "codingfeline"
}
