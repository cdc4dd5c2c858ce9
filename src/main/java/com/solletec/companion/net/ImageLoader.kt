package com.solletec.companion.net

import java.net.URL

/**
 * Rewrites an absolute icon URL whose host or port differs from [baseUrl] onto the base URL,
 * keeping its path and query. Returns null for blank or malformed input.
 */
object ImageLoader {
    fun rebase(iconUrl: String?, baseUrl: String?): String? {
        if (iconUrl.isNullOrBlank() || baseUrl.isNullOrBlank()) return null
        return runCatching {
            // Without an explicit port, the port is -1, so "host" and "host:80" count as
            // different.
            val u = URL(iconUrl); val base = URL(baseUrl.trimEnd('/'))
            // The rebased URL takes the base's scheme and drops the icon's fragment.
            if (u.host == base.host && u.port == base.port) iconUrl
            else baseUrl.trimEnd('/') + u.path + (u.query?.let { "?$it" } ?: "")
        }.getOrNull()
    }
}
