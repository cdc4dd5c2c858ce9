package com.solletec.companion.net

import com.solletec.companion.platform.AppPaths
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlin.system.exitProcess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Streams the update installer to the app's `updates` directory (re-basing the download URL onto [baseUrl]),
 * verifies SHA-256, and launches it.
 *
 * MSI installers are started through `msiexec`; anything else is executed directly. We never elevate — a failed
 * launch still leaves the verified file on disk.
 */
class Updater {

    private val downloadDir: File get() = AppPaths.dir("updates")

    /** No "install unknown apps" gate is needed here; always false. */
    fun needsInstallPermission(): Boolean = false

    /**
     * @param update the offered update (uses its [AppUpdate.downloadUrl], [AppUpdate.sha256],
     *               [AppUpdate.sizeBytes] as the progress fallback, and [AppUpdate.versionName] for the name)
     * @param baseUrl origin to re-base the absolute [AppUpdate.downloadUrl] onto
     * @param onProgress called with a 0..1 fraction (or -1 when indeterminate) as bytes arrive
     */
    suspend fun download(update: AppUpdate, baseUrl: String, onProgress: (Float) -> Unit): File =
        withContext(Dispatchers.IO) {
            // When rebase yields null, the download URL is used as given.
            val url = ImageLoader.rebase(update.downloadUrl, baseUrl) ?: update.downloadUrl
            // Remove any installer left over from a previous download.
            downloadDir.listFiles()?.forEach { it.delete() }
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 15_000
            conn.readTimeout = 60_000
            conn.instanceFollowRedirects = true
            val out = File(downloadDir, "reviewer-${update.versionName}.${extensionFor(conn, url)}")
            try {
                if (conn.responseCode !in 200..299) throw ApiException(conn.responseCode, "The download failed. Try again later.")
                // Content-Length is -1 when unknown, so the offered sizeBytes serves as the total
                // instead.
                val total = conn.contentLengthLong.takeIf { it > 0 } ?: update.sizeBytes
                val md = MessageDigest.getInstance("SHA-256")
                var downloaded = 0L
                conn.inputStream.use { input ->
                    out.outputStream().use { output ->
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            val n = input.read(buf)
                            if (n == -1) break
                            output.write(buf, 0, n); md.update(buf, 0, n)
                            downloaded += n
                            // Coerced so a body larger than total still reports 1; e.g. 32 of 64
                            // MiB gives 0.5. Without any total, -1 marks indeterminate.
                            onProgress(if (total > 0) (downloaded.toFloat() / total).coerceIn(0f, 1f) else -1f)
                        }
                    }
                }
                // Two lowercase hex digits per byte, 64 characters; the comparison ignores case.
                val got = md.digest().joinToString("") { "%02x".format(it) }
                if (!got.equals(update.sha256, ignoreCase = true)) {
                    out.delete()
                    throw ApiException(0, "The download was incomplete or corrupted. Please try again.")
                }
                out
            } catch (e: ApiException) {
                throw e
            } catch (e: Exception) {
                // Any other failure, such as a read timeout, discards the partial file.
                out.delete()
                throw ApiException(0, "The download failed. Check your connection and try again.")
            } finally {
                conn.disconnect()
            }
        }

    /**
     * Launches the downloaded installer (MSI through `msiexec`) and then exits the app. A failed launch
     * surfaces as an [ApiException].
     */
    fun install(installer: File) {
        val command = when (installer.extension.lowercase()) {
            "msi" -> listOf("msiexec", "/i", installer.absolutePath)
            else -> listOf(installer.absolutePath)
        }
        try {
            ProcessBuilder(command).directory(installer.parentFile).start()
        } catch (e: Exception) {
            throw ApiException(0, "Couldn't start the installer. It was saved to ${installer.parent}.")
        }
        // Reached only after start() succeeded; a failed launch throws above and the app keeps
        // running.
        Thread.sleep(600)
        exitProcess(0)
    }

    private fun extensionFor(conn: HttpURLConnection, url: String): String {
        // Accepts both filename= and filename*=UTF-8'' forms, with or without quotes.
        val fromHeader = conn.getHeaderField("Content-Disposition")
            ?.let { Regex("filename\\*?=(?:UTF-8'')?\"?([^\\\";]+)").find(it) }
            ?.groupValues?.get(1)
            ?.substringAfterLast('.')
        val ext = (fromHeader ?: url.substringBefore('?').substringAfterLast('.')).lowercase()
        // Only msi or exe are kept; anything else, e.g. "zip", becomes exe and is executed
        // directly.
        return if (ext == "msi" || ext == "exe") ext else "exe"
    }
}
