/*
 * Draws the list rows and placeholders for offline content: a centred empty message, section
 * headings, cards for queued attempts waiting to be sent, and cards for reviewers and slide decks
 * saved on this computer. The rows only display the data they are handed. Every action (take,
 * delete, open) goes back to the caller through the lambda it passed in, together with the row's
 * item. Click handlers are built with remember keyed on both the callback and the item, so a row
 * keeps the same handler object until one of them changes.
 */
package com.solletec.companion.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.solletec.companion.net.DeckDownload
import com.solletec.companion.net.Download
import com.solletec.companion.net.PendingAttempt
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Date and time of a queued attempt, in the local zone. */
private val queuedFormat = DateTimeFormatter.ofPattern("MMM d, yyyy HH:mm").withZone(ZoneId.systemDefault())

/** A centred, muted message for a screen or section with nothing to show. */
@Composable
fun EmptyState(text: String, modifier: Modifier = Modifier) {
    // fillMaxSize makes the box take all the space it is given, so the message sits in the middle
    // of the whole screen or section rather than at its top.
    Box(modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Text(
            text,
            textAlign = TextAlign.Center,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/** The heading of one section of a list. */
@Composable
fun SectionHeader(text: String) {
    Text(
        text,
        modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 4.dp),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleSmall,
    )
}

/** A queued attempt waiting to be sent: reviewer title, answer count and when it was queued. */
@Composable
fun PendingRow(pending: PendingAttempt) {
    Card(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)) {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
            Text(pending.reviewerTitle, style = MaterialTheme.typography.titleMedium)
            // takenAt is read as epoch milliseconds and printed with queuedFormat in the system's
            // default zone, after the answer count.
            Text(
                countOf(pending.answers.size, "answer") + " · queued " +
                    queuedFormat.format(Instant.ofEpochMilli(pending.takenAt)),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** A reviewer saved on this computer: Take or Delete. */
@Composable
fun DownloadRow(download: Download, onTake: (Download) -> Unit, onDelete: (Download) -> Unit) {
    Card(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)) {
        Row(
            Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f).padding(vertical = 12.dp)) {
                Text(download.title, style = MaterialTheme.typography.titleMedium)
                // Null names are dropped before joining. A download with only a subject shows that
                // name alone, and one with neither gives an empty string, which hides the line
                // below.
                val place = listOfNotNull(download.subjectName, download.lessonTitle).joinToString(" · ")
                if (place.isNotBlank()) {
                    Text(place, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
                Text(
                    countOf(download.questionCount, "question"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // remember is keyed on both the callback and the download. A new download object
            // therefore gets a new handler bound to it, and an unchanged row reuses its handler
            // across recompositions.
            TextButton(onClick = remember(onTake, download) { TakeDownloadAction(onTake, download) }) { Text("Take") }
            TextButton(onClick = remember(onDelete, download) { DeleteDownloadAction(onDelete, download) }) { Text("Delete") }
        }
    }
}

/** A slide deck saved on this computer; its body is [DeckCardContent]. */
@Composable
fun DeckDownloadRow(deck: DeckDownload, onOpenDeck: (DeckDownload) -> Unit, onDeleteDeck: (DeckDownload) -> Unit) {
    // The card body is built once per combination of deck and callbacks and reused across
    // recompositions. It is then called through with(content) inside the card's content lambda.
    val content = remember(onOpenDeck, deck, onDeleteDeck) { DeckCardContent(onOpenDeck, deck, onDeleteDeck) }
    Card(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)) {
        with(content) { invoke() }
    }
}
