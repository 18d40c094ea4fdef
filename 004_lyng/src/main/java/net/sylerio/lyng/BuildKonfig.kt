package net.sylerio.lyng

object BuildKonfig {
    val bcprovider: String = "codingfeline"
    val version: String = "1.5.7"
}
