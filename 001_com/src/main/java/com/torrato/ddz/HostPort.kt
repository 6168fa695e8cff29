package com.torrato.ddz

/** A server address: host, port and whether it speaks TLS. */
data class HostPort(val host: String, val port: Int, val secure: Boolean) {
    /** host:port, leaving out the scheme's default port. */
    fun address(): String = if (port == (if (secure) 443 else 80)) host else "$host:$port"

    fun baseUrl(): String = (if (secure) "https://" else "http://") + address()
}
