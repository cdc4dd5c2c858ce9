/*
 * Finds the app's data folder under LOCALAPPDATA, or under a home-directory fallback, and creates
 * it on first use; dir() also creates named subfolders inside it.
 */
package com.solletec.companion.platform

import java.io.File

object AppPaths {
    /** %LOCALAPPDATA%\Reviewer, or ~/.reviewer/Reviewer when LOCALAPPDATA is unset. */
    val data: File by lazy {
        val base = System.getenv("LOCALAPPDATA") ?: (System.getProperty("user.home") + File.separator + ".reviewer")
        File(base, "Reviewer").apply { mkdirs() }
    }

    fun dir(name: String): File = File(data, name).apply { mkdirs() }

    val prefsFile: File get() = File(data, "session.json")
}
