package com.solletec.companion.net

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.solletec.companion.platform.AppPaths
import java.io.File
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.Codec
import org.jetbrains.skia.Data
import org.jetbrains.skia.Image

/**
 * Loads icon URLs into memory as decoded frames plus per-frame delays, so an animated icon
 * can animate instead of showing only its first frame, and persists the raw source bytes,
 * keyed by a URL hash, to an on-disk cache so icons are not re-downloaded on every start.
 * Decodes via Skia's multi-frame Codec; any fetch or decode failure yields null.
 */
object IconCache {
    /** Upper bound on entries kept in the in-memory LRU cache. */
    private const val MAX_ENTRIES = 256

    /**
     * Access order makes each get move its entry to the tail, so reads change the map too and need
     * the lock. Past 256 entries the least recently read one is evicted.
     */
    private val memory = object : LinkedHashMap<String, AnimatedIcon>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, AnimatedIcon>): Boolean =
            size > MAX_ENTRIES
    }
    private val lock = Mutex()

    private val diskDir get() = AppPaths.dir("icons")

    /**
     * Returns the cached or decoded icon for [url], or null if it cannot be loaded.
     * Checks the in-memory cache first. On a miss, tries the raw-bytes disk cache, then falls
     * back to a network fetch that writes the raw bytes to disk, then decodes and caches the
     * result in memory.
     *
     * The fetch, cache write and decode run on Dispatchers.IO. The mutex is held only for the
     * memory-cache reads and writes, not for the network fetch, so one slow host cannot block
     * other icon loads.
     */
    suspend fun load(url: String): AnimatedIcon? {
        // Check memory under the lock only, so it doesn't serialize behind network I/O.
        val cached = lock.withLock { memory[url] }
        if (cached != null) return cached
        // Network + decode: no mutex held here so slow fetches never block other URL loads.
        return withContext(Dispatchers.IO) {
            // Errors from store are swallowed, so freshly fetched bytes are decoded even if the
            // disk write fails.
            val bytes = cachedBytes(url) ?: fetch(url)?.also { store(url, it) } ?: return@withContext null
            // A failed decode is not cached in memory, so the next load for this URL decodes the
            // disk bytes again.
            decode(bytes)
        }?.also { decoded ->
            lock.withLock { memory[url] = decoded }
        }
    }

    /** Decodes every frame of [bytes]; null on failure or when there are no frames. */
    private fun decode(bytes: ByteArray): AnimatedIcon? = runCatching {
        val codec = Codec.makeFromData(Data.makeFromBytes(bytes))
        val bitmap = Bitmap()
        bitmap.allocPixels(codec.imageInfo)
        // Only codecs with more than one frame are treated as animated.
        val isAnimated = codec.frameCount > 1
        val frames = ArrayList<ImageBitmap>(codec.frameCount)
        val delaysMs = ArrayList<Int>(codec.frameCount)
        repeat(codec.frameCount) { i ->
            codec.readPixels(bitmap, i)
            frames.add(Image.makeFromBitmap(bitmap).toComposeImageBitmap())
            // Unreadable frame delays, or delays of 10ms or less, fall back to 100ms.
            delaysMs.add(
                if (isAnimated) {
                    // Example: a duration of 0 or 10 becomes 100, while 40 stays 40.
                    runCatching { codec.getFrameInfo(i).duration }.getOrNull()?.takeIf { d -> d > 10 } ?: 100
                } else 100
            )
        }
        // A codec reporting zero frames yields null instead of an empty icon.
        if (frames.isEmpty()) null else AnimatedIcon(frames, delaysMs)
    }.getOrNull()


    private fun fetch(url: String): ByteArray? = runCatching {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 20_000
            instanceFollowRedirects = true
            setRequestProperty("Accept", "image/*")
        }
        try {
            // A non-2xx status gives null, and disconnect still runs in the finally block.
            if (conn.responseCode !in 200..299) return@runCatching null
            conn.inputStream.use { it.readBytes() }
        } finally { conn.disconnect() }
    }.getOrNull()

    private fun cacheFile(url: String): File {
        val hash = MessageDigest.getInstance("SHA-256").digest(url.toByteArray())
        // BigInteger(1, hash) reads the digest as unsigned, and toString(16) drops leading zeros.
        // Padding keeps every name at 64 hex characters; a digest whose first byte is 0x00 would
        // otherwise give 62.
        return File(diskDir, BigInteger(1, hash).toString(16).padStart(64, '0'))
    }

    private fun cachedBytes(url: String): ByteArray? {
        val f = cacheFile(url)
        // A zero-length file counts as a miss, so the icon is fetched again.
        return if (f.isFile && f.length() > 0) runCatching { f.readBytes() }.getOrNull() else null
    }

    /** Atomic write: write to a `.tmp` sibling, then rename so half-written files are never committed. */
    private fun store(url: String, bytes: ByteArray) {
        runCatching {
            val dest = cacheFile(url)
            val tmp = File(dest.parentFile, dest.name + ".tmp")
            tmp.writeBytes(bytes)
            // If the rename fails, the existing file is deleted and the rename retried. If that
            // also fails, the next load refetches.
            if (!tmp.renameTo(dest)) {
                dest.delete()
                tmp.renameTo(dest)
            }
        }
    }
}
