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
 * In-place update for the desktop build.
 *
 * A launcher-based install keeps the launcher `Reviewer.exe` and swaps only
 * the app JAR. The downloaded JAR is SHA-256 verified against the update's
 * checksum before it is applied. Runs without a launcher next to the install
 * cannot be patched — [canPatch] returns false.
 *
 * Swap mechanics. The running process has its own jar locked, so the final copy
 * is deferred to a cmd script that waits for the PID to exit, overwrites the
 * jar, then relaunches the launcher. Only this one jar is replaced.
 */
class Patcher {

    private val stagingDir: File get() = AppPaths.dir("updates")

    /** The running desktop app jar, or null when not running packaged. */
    private fun runningJar(): File? {
        // codeSource or its location can be null, and toURI can throw; any of these means the run
        // is treated as not packaged.
        val location = runCatching {
            File(Patcher::class.java.protectionDomain.codeSource.location.toURI())
        }.getOrNull() ?: return null
        // A run from a classes directory resolves to a directory rather than a jar, so it is
        // rejected here.
        return location.takeIf { it.isFile && it.name.endsWith(".jar", ignoreCase = true) }
    }

    /** The launcher two directories above [jar], if present. */
    private fun launcher(jar: File): File? {
        // The launcher must sit in the jar's grandparent directory; a jar with no grandparent
        // cannot be patched.
        val appDir = jar.parentFile?.parentFile ?: return null
        val exe = appDir.resolve("Reviewer.exe")
        return exe.takeIf { it.isFile }
    }

    /** True only when this desktop run can be patched in place. */
    fun canPatch(): Boolean {
        val jar = runningJar() ?: return false
        if (launcher(jar) == null) return false
        // parentFile is non-null here because launcher() already resolved the grandparent.
        return jar.parentFile.canWrite() // installed somewhere we can replace the jar
    }

    /** Download + verify the patch jar. Returns the staged file. */
    suspend fun download(
        update: AppUpdate,
        baseUrl: String,
        onProgress: (Float) -> Unit,
    ): File = withContext(Dispatchers.IO) {
        // When rebase returns null, the update's own URL is used unchanged.
        val url = ImageLoader.rebase(update.downloadUrl, baseUrl) ?: update.downloadUrl

        // Clear any previous patch files before staging the new one.
        stagingDir.listFiles()?.forEach { it.delete() }
        val output = File(stagingDir, "patch-${update.versionCode}.jar")

        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 60_000
            instanceFollowRedirects = true
        }
        try {
            if (connection.responseCode !in 200..299) {
                throw ApiException(connection.responseCode, "The update failed to download. Try again later.")
            }
            val reported = connection.contentLengthLong
            // contentLengthLong is -1 when the server sends no length; sizeBytes then serves as
            // the total.
            val total = if (reported > 0) reported else update.sizeBytes
            val digest = MessageDigest.getInstance("SHA-256")
            var copied = 0L
            connection.inputStream.use { input ->
                output.outputStream().use { out ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read == -1) break
                        out.write(buffer, 0, read)
                        digest.update(buffer, 0, read)
                        copied += read
                        // -1 means the total is unknown. Example: 16 MiB copied of 64 MiB reports
                        // 0.25; the clamp keeps an undersized total from passing 1.
                        onProgress(if (total > 0) (copied.toFloat() / total).coerceIn(0f, 1f) else -1f)
                    }
                }
            }
            // Two lowercase hex digits per byte give 64 characters; the comparison ignores case.
            val actual = digest.digest().joinToString("") { "%02x".format(it) }
            if (!actual.equals(update.sha256, ignoreCase = true)) {
                output.delete()
                throw ApiException(0, "The update was incomplete or corrupted. Please try again.")
            }
            output
        } catch (e: ApiException) {
            throw e
        } catch (e: Exception) {
            output.delete()
            throw ApiException(0, "The update failed. Check your connection and try again.")
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Hand off to the swap script and exit. The script waits for this process to
     * die, replaces the jar with [patch], relaunches the installed app, then
     * deletes itself. On success this call does not return.
     */
    fun apply(patch: File) {
        val jar = runningJar() ?: throw ApiException(0, "This copy of the app cannot be patched.")
        val exe = launcher(jar) ?: throw ApiException(0, "This copy of the app cannot be patched.")
        // The script polls tasklist for this PID about once a second and gives up after 60 tries,
        // relaunching without swapping.
        val pid = ProcessHandle.current().pid()
        // Fixed name, so each apply overwrites any older script; the script deletes itself when
        // done.
        val script = File(stagingDir, "apply-patch.cmd")
        script.writeText(swapScript(pid, patch, jar, exe))
        try {
            // start takes the first quoted argument as a window title, hence the empty title
            // before the script path.
            ProcessBuilder("cmd", "/c", "start", "\"\"", "/min", script.absolutePath)
                .directory(stagingDir)
                .start()
        } catch (e: Exception) {
            throw ApiException(0, "Couldn't start the update. Please try again.")
        }
        // Give the script a moment to start, then exit so it can replace the jar.
        Thread.sleep(400)
        // Exiting releases this process's lock on the jar so the script can overwrite it.
        exitProcess(0)
    }

    /**
     * A small cmd script: wait for [pid] to exit, copy the verified patch over
     * the installed jar, relaunch the launcher, then delete itself. Kept in a
     * raw-ish triple-quoted string so the batch file's % and quotes pass through.
     */
    private fun swapScript(pid: Long, patch: File, jar: File, exe: File): String = """
        @echo off
        setlocal

        rem Wait for the running app to exit so its jar is no longer locked.
        set /a tries=0
        :wait
        tasklist /fi "PID eq $pid" 2>nul | find "$pid" >nul
        if errorlevel 1 goto ready
        set /a tries+=1
        if %tries% gtr 60 goto giveup
        timeout /t 1 /nobreak >nul
        goto wait

        :ready
        copy /y "${jar.absolutePath}" "${jar.absolutePath}.bak" >nul 2>&1
        copy /y "${patch.absolutePath}" "${jar.absolutePath}" >nul 2>&1
        if errorlevel 1 goto restore
        del "${patch.absolutePath}" >nul 2>&1
        goto relaunch

        :restore
        rem The new jar did not land; put back the one that was working.
        copy /y "${jar.absolutePath}.bak" "${jar.absolutePath}" >nul 2>&1

        :relaunch
        start "" "${exe.absolutePath}"
        goto done

        :giveup
        rem The app never exited. Leave the install exactly as it was.
        start "" "${exe.absolutePath}"

        :done
        del "%~f0" >nul 2>&1
    """.trimIndent().replace("\n", "\r\n")

}
