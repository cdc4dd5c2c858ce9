/*
 * Draws a lesson's reviewer as a card row by mapping its fields onto LessonItemRow, the row shared
 * with slide decks. The shared row shows an icon, a title, a details line and a saved-offline
 * marker, then three buttons whose labels and callbacks come from the caller. It keeps no state
 * and shows download progress only through the isDownloading flag it is given.
 */
package com.solletec.companion.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solletec.companion.net.ReviewerSummary

/** One reviewer of a lesson: Take, save or remove the offline copy, View PDF. */
@Composable
fun ReviewerRow(
    reviewer: ReviewerSummary,
    isDownloaded: Boolean,
    isDownloading: Boolean,
    onOpen: () -> Unit,
    onDownload: () -> Unit,
    onViewPdf: () -> Unit,
) = LessonItemRow(
    reviewer.iconUrl, "📝", reviewer.title, listOfNotNull(countOf(reviewer.questionCount, "question"), reviewer.gradeLevel),
    isDownloaded, isDownloading, "Take", onOpen, onDownload, "View PDF", onViewPdf,
)

/** A reviewer's or slide deck's row: open it, save or remove the offline copy, get its document. */
@Composable
internal fun LessonItemRow(
    iconUrl: String?,
    fallbackIcon: String,
    title: String,
    details: List<String>,
    isDownloaded: Boolean,
    isDownloading: Boolean,
    openLabel: String,
    onOpen: () -> Unit,
    onDownload: () -> Unit,
    documentLabel: String,
    onDocument: () -> Unit,
) {
    Card(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)) {
        Row(
            Modifier.fillMaxWidth().padding(start = 12.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconImage(iconUrl, fallbackIcon)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f).padding(vertical = 12.dp)) {
                Text(title, style = MaterialTheme.typography.titleMedium)
                // Details are joined with " · ". listOfNotNull has already dropped a null grade
                // level, so a reviewer without one shows only its question count.
                Text(
                    details.joinToString(" · "),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // isDownloaded also switches the middle button between Download and Remove
                // offline, so onDownload is called in both cases.
                if (isDownloaded) {
                    Text("Saved offline", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
                }
            }
            // The open and document buttons stay enabled during a download.
            TextButton(onClick = onOpen) { Text(openLabel) }
            // Off while the copy is being fetched, so one click can't start a second download.
            TextButton(onClick = onDownload, enabled = !isDownloading) {
                if (isDownloading) {
                    // The spinner appears inside the disabled button, ahead of its label.
                    CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(6.dp))
                }
                Text(if (isDownloaded) "Remove offline" else "Download")
            }
            TextButton(onClick = onDocument) { Text(documentLabel) }
        }
    }
}
