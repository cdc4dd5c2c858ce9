package com.solletec.companion.net

import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI

// Plain TCP reachability check against the server, with a short-lived cache of the last result.
object Connectivity {
    // Connect timeout for a single probe.
    private const val TIMEOUT_MS = 2000
    // How long the last probe result is reused; invalidate() forces a fresh probe.
    private const val CACHE_MS = 5000L

    /**
     * lastCheckedAt starting at 0 makes the first isOnline() call always probe.
     */
    @Volatile private var lastResult: Boolean = false
    @Volatile private var lastCheckedAt: Long = 0L

    // True when a TCP connection to the server's host and port opens within TIMEOUT_MS. Within
    // CACHE_MS of the last probe the previous answer is returned without probing again.
    fun isOnline(baseUrl: String = "https://study-server.example"): Boolean {
        val now = System.currentTimeMillis()
        if (now - lastCheckedAt < CACHE_MS) return lastResult
        val result = probe(baseUrl)
        lastResult = result
        // The timestamp is taken before probing, so a 2000 ms timeout leaves about 3000 ms of
        // cache.
        lastCheckedAt = now
        return result
    }

    // Drop the cached answer so the next isOnline() call redials.
    fun invalidate() {
        lastCheckedAt = 0L
    }

    private fun probe(baseUrl: String): Boolean = try {
        val uri = URI(baseUrl)
        // URI.port is -1 when no port is written; http then uses 80, anything else 443.
        val port = uri.port.takeIf { it > 0 } ?: if (uri.scheme == "http") 80 else 443
        Socket().use { it.connect(InetSocketAddress(uri.host, port), TIMEOUT_MS) }
        true
    } catch (e: Throwable) {
        // A malformed URL, missing host, refusal or timeout all count as offline.
        false
    }
}
