package com.solletec.companion

/**
 * BuildInfo — the app's version, declared in one place.
 */
object BuildInfo {
    const val VERSION_CODE = 12
    const val VERSION_NAME = "4.5.0"

    /** The installed patch level. */
    const val PATCH_CODE = 0
    const val PATCH_NAME = "4.5.0"

    /** The effective version: the higher of the release and any applied patch. */
    val currentCode: Int get() = maxOf(VERSION_CODE, PATCH_CODE)
    /**
     * Shows VERSION_NAME only, whatever PATCH_CODE or PATCH_NAME hold.
     */
    val displayVersion: String get() = VERSION_NAME
}
