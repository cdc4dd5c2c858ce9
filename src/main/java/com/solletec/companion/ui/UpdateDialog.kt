/*
 * Shows an update prompt for an AppUpdate, driven entirely by state the caller passes in. A
 * non-null progress means a download is running; update.mandatory and installRefused decide
 * whether the dialog can be dismissed at all. The caller does the download and install; this code
 * only reports clicks through onInstall and onDismiss and redraws when the caller passes new
 * progress. While a download runs, every way out and the install button are disabled.
 */
package com.solletec.companion.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.solletec.companion.net.AppUpdate

/**
 * Update prompt. Blocking for a mandatory release — there is no way to dismiss it
 * unless an install has already been refused.
 *
 * [installRefused] adds a line explaining that this update was already downloaded
 * once and did not install, with what to try next.
 */
@Composable
fun UpdateDialog(
    update: AppUpdate,
    /** Download progress 0f..1f, negative when unknown, or null if no download is running. */
    progress: Float?,
    installRefused: Boolean,
    onInstall: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Any non-null value counts as downloading, including a negative one for unknown progress;
    // only null means idle.
    val downloading = progress != null
    // A mandatory release can only be dismissed once an install has actually been
    // refused — until then there's no off-ramp but updating.
    val blocking = update.mandatory && !installRefused

    // The dismiss request, back press and click outside share one condition, so none of them
    // closes the dialog while it is blocking or a download is running.
    AlertDialog(
        onDismissRequest = { if (!blocking && !downloading) onDismiss() },
        properties = DialogProperties(
            dismissOnBackPress = !blocking && !downloading,
            dismissOnClickOutside = !blocking && !downloading,
        ),
        title = { Text(if (update.mandatory) "Update required" else "Update available") },
        text = {
            Column {
                Text(
                    "Version ${update.versionName} · ${formatSize(update.sizeBytes)}",
                    style = MaterialTheme.typography.labelLarge,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    if (update.isPatch) "Quick update — just the changed parts of the app."
                    else "Full installer — replaces the whole app.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Null, empty or whitespace-only notes add nothing, not even the spacer.
                update.notes?.takeIf { it.isNotBlank() }?.let {
                    Spacer(Modifier.height(12.dp))
                    Text(it, style = MaterialTheme.typography.bodyMedium)
                }

                // The refused message takes precedence over the mandatory hint. With both set,
                // only the refused text shows, and because blocking is then false the Later button
                // also appears.
                if (installRefused) {
                    Spacer(Modifier.height(12.dp))
                    Text(
                        "This update was already downloaded once and it did not install. " +
                            "If the installer asked for permission and was cancelled, try " +
                            "again and allow it. Otherwise uninstall Reviewer first, then " +
                            "install the new one.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                    )
                } else if (update.mandatory) {
                    Spacer(Modifier.height(12.dp))
                    Text(
                        "This update has to be installed before you can carry on.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }

                if (downloading) {
                    Spacer(Modifier.height(16.dp))
                    // A negative progress means the total size is unknown.
                    if (progress != null && progress >= 0f) {
                        // The null check is repeated because downloading is a separate Boolean and
                        // does not smart-cast progress to Float.
                        LinearProgressIndicator(
                            progress = { progress },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Spacer(Modifier.height(4.dp))
                        // toInt truncates, so 0.999f shows 99% and only 1f shows 100%.
                        Text(
                            "${(progress * 100).toInt()}%",
                            style = MaterialTheme.typography.labelSmall,
                        )
                    } else {
                        // With no progress argument the bar is indeterminate, matching the
                        // negative, unknown-size case.
                        LinearProgressIndicator(Modifier.fillMaxWidth())
                    }
                }
            }
        },
        confirmButton = {
            // Disabled while a download is running.
            TextButton(onClick = onInstall, enabled = !downloading) {
                Text(if (downloading) "Working…" else "Update")
            }
        },
        dismissButton = {
            if (!blocking) {
                // When blocking, the Later button is left out entirely. Otherwise it is shown but
                // disabled during a download.
                TextButton(onClick = onDismiss, enabled = !downloading) {
                    Text("Later")
                }
            }
        },
    )
}

/**
 * Divides by 1024 until the value is under 1024, then uses the unit reached. For example,
 * 1,572,864 bytes becomes 1536 KB and then 1.5, giving "1.5 MB", while 500 bytes gives "500 B".
 * Zero or negative sizes read "unknown size".
 */
private fun formatSize(bytes: Long): String {
    if (bytes <= 0) return "unknown size"
    var value = bytes.toDouble()
    for (unit in listOf("B", "KB", "MB", "GB")) {
        if (value < 1024) {
            // String.format uses the default locale, so the decimal separator can be a comma.
            return if (unit == "B") "${value.toInt()} B" else "%.1f %s".format(value, unit)
        }
        value /= 1024
    }
    // Only values of 1024 GB or more reach this line, and they are divided once more and shown in
    // TB with no larger unit.
    return "%.1f TB".format(value)
}
