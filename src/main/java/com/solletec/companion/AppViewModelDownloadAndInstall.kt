package com.solletec.companion

import com.solletec.companion.net.ApiException
import com.solletec.companion.net.AppUpdate

import kotlinx.coroutines.flow.update

/**
 * Download the update (a full APK, or a differential patch) and hand it to
 * the installer.
 */
internal suspend fun AppViewModel.downloadAndInstall(update: AppUpdate, base: String) {
    // Each progress report from either downloader replaces downloadProgress in the state.
    val progress = { f: Float -> _state.update { it.copy(downloadProgress = f) } }
    try {
        if (update.isPatch) {
            val patch = patcher.download(update, baseUrl = base, onProgress = progress)
            // Record the attempted version before handing off to the installer.
            session.attemptedUpdateVersion = update.versionCode
            patcher.apply(patch)
        } else {
            val apk = updater.download(update, baseUrl = base, onProgress = progress)
            // As in the patch branch, the version is recorded only after a successful download,
            // before install.
            session.attemptedUpdateVersion = update.versionCode
            updater.install(apk)
        }
    } catch (e: ApiException) {
        // Only ApiException is shown as an error; other exceptions propagate after the finally
        // block runs.
        _state.update { it.copy(error = e.message) }
    } finally {
        // Clears progress on success, on failure and on cancellation alike.
        _state.update { it.copy(downloadProgress = null) }
    }
}
