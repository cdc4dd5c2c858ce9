/*
 * Loads the JSON file once into memory and rewrites the whole file after every change; each
 * accessor locks on the instance.
 */
package com.solletec.companion.platform

import java.io.File
import org.json.JSONObject

/** Tiny JSON preference store backed by a file. */
class Preferences(private val file: File = AppPaths.prefsFile) {
    /**
     * A missing or unparsable file starts an empty store.
     */
    private var cache: JSONObject = runCatching { JSONObject(file.readText()) }.getOrElse { JSONObject() }

    /**
     * A stored empty string counts as absent and gives the fallback.
     */
    @Synchronized fun getString(key: String, fallback: String?): String? =
        if (cache.isNull(key)) fallback else cache.optString(key).takeIf { it.isNotEmpty() } ?: fallback

    @Synchronized fun getInt(key: String, fallback: Int): Int =
        if (cache.isNull(key)) fallback else cache.optInt(key, fallback)

    @Synchronized fun getBoolean(key: String, fallback: Boolean): Boolean =
        if (cache.isNull(key)) fallback else cache.optBoolean(key, fallback)

    @Synchronized fun put(key: String, value: Any?) {
        if (value == null) cache.remove(key) else cache.put(key, value)
        flush()
    }

    @Synchronized fun remove(key: String) {
        cache.remove(key)
        flush()
    }

    @Synchronized fun edit(block: MutableMap<String, Any?>.() -> Unit) {
        // apply all changes, then write the file once
        val batch = mutableMapOf<String, Any?>()
        batch.block()
        // A null value deletes the key instead of storing it.
        batch.forEach { (k, v) -> if (v == null) cache.remove(k) else cache.put(k, v) }
        flush()
    }

    private fun flush() {
        runCatching {
            file.parentFile?.mkdirs()
            val tmp = File(file.parentFile, file.name + ".tmp")
            tmp.writeText(cache.toString())
            // If the rename over the old file fails, that file is deleted and the rename retried;
            // flush ignores any error.
            if (!tmp.renameTo(file)) { file.delete(); tmp.renameTo(file) }
        }
    }
}
