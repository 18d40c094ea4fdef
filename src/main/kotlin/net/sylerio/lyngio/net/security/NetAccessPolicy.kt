package net.sylerio.lyngio.net.security

/** One check of listening on host:port: null allows it, a string is the reason it is denied. */
fun interface NetAccessPolicy {
    fun checkListen(host: String, port: Int): String?

    companion object {
        // Allows listening on any host and port.
        val PermitAll = NetAccessPolicy { _, _ -> null }
    }
}
