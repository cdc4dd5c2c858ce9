package com.solletec.companion.net

import com.solletec.companion.platform.AppPaths
import java.awt.Desktop
import java.io.File

/** Saves generated-file bytes to the OS Downloads folder and opens them
 *  with the native app for their type. */
object FileOpener {

    /**
     * Each of \ / : * ? " < > | becomes "-" ("a/b:c.pdf" is saved as "a-b-c.pdf"), and a name that
     * is blank after trimming becomes "download".
     */
    private fun sanitize(filename: String): String =
        filename.replace(Regex("[\\\\/:*?\"<>|]"), "-").trim().ifBlank { "download" }

    /** A Reviewer/ subfolder of the OS Downloads folder, or this app's own
     *  downloads dir if Downloads can't be resolved/created. */
    private fun downloadDir(): File {
        val home = File(System.getProperty("user.home"), "Downloads")
        // Falls back only when Downloads is neither an existing folder nor creatable.
        val target = if (home.isDirectory || home.mkdirs()) File(home, "Reviewer") else AppPaths.dir("downloads")
        return target.apply { mkdirs() }
    }

    fun save(filename: String, bytes: ByteArray): File {
        val file = File(downloadDir(), sanitize(filename))
        // Any existing file with the same sanitized name is overwritten.
        file.writeBytes(bytes)
        return file
    }

    /** Opens [file] with the OS default app for its type. Throws [ApiException]
     *  with a user-facing message when this machine can't open it. */
    fun open(file: File) {
        // isDesktopSupported is checked first because getDesktop throws where the desktop is
        // unsupported.
        val desktop = if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
            Desktop.getDesktop()
        } else null

        if (desktop == null) {
            throw ApiException(0, "The file was saved to ${file.parent}, but this machine can't open it automatically.")
        }
        try {
            desktop.open(file)
        } catch (_: Exception) {
            throw ApiException(0, "The file was saved to ${file.parent}, but there's no app installed to open it.")
        }
    }

    /** Opens the file's folder in the OS file manager; failures are ignored. */
    fun reveal(file: File) {
        runCatching { Desktop.getDesktop().open(file.parentFile) }
    }
}
