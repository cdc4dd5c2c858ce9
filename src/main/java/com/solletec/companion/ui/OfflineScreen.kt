/*
 * Draws the offline screen and a separate offline banner purely from the values passed in,
 * reporting every user action back through callbacks rather than holding any state of its own.
 * OfflineScreen picks one of two layouts: a single empty-state message when nothing is queued or
 * downloaded, or a scrolling column of up to three sections. Those sections appear in a fixed
 * order (pending attempts with their sync bar, then slide decks, then reviewers), and any section
 * whose list is empty is left out entirely. OfflineBanner is an independent card whose wording
 * depends only on a pending count.
 */
package com.solletec.companion.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solletec.companion.net.DeckDownload
import com.solletec.companion.net.Download
import com.solletec.companion.net.PendingAttempt

/** Offline screen:
 *   - a sync-status bar (sync now) above the pending list,
 *   - Pending (queued attempts awaiting upload),
 *   - Slide decks (downloaded offline):    Open / Delete,
 *   - Saved reviewers:                     Take / Delete.
 *  With nothing queued and nothing downloaded it shows an [EmptyState] instead.
 */
@Composable
fun OfflineScreen(
    downloads: List<Download>,
    deckDownloads: List<DeckDownload>,
    pending: List<PendingAttempt>,
    online: Boolean,
    syncing: Boolean,
    onTake: (Download) -> Unit,
    onDelete: (Download) -> Unit,
    onOpenDeck: (DeckDownload) -> Unit,
    onDeleteDeck: (DeckDownload) -> Unit,
    onSyncNow: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The early return means the LazyColumn is built only when at least one list has items, so a
    // screen holding just one deck still gets the column layout rather than the empty message.
    if (downloads.isEmpty() && deckDownloads.isEmpty() && pending.isEmpty()) {
        EmptyState("Nothing saved yet. Open a reviewer or slide deck and click Download " +
            "to keep it on this computer, then you can use it with no connection.", modifier)
        return
    }
    // The caller's modifier goes on the outer column only; the cards inside start from a fresh
    // Modifier, so the caller's sizing or padding is not applied a second time to each row.
    LazyColumn(modifier = modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 8.dp)) {
        // The sync bar lives inside this branch, so with nothing pending there is no Sync now
        // button at all, even when online.
        if (pending.isNotEmpty()) {
            // The "sync now" bar: syncing (disabled), waiting for a connection, or ready.
            item {
                Card(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerHigh),
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.surfaceVariant),
                ) {
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        val tone = MaterialTheme.colorScheme
                        // The status pill uses tertiary container colours when online and
                        // secondary ones when offline, pairing each container with its matching
                        // content colour.
                        Surface(
                            shape = CircleShape,
                            color = if (online) tone.tertiaryContainer else tone.secondaryContainer,
                            contentColor = if (online) tone.onTertiaryContainer else tone.onSecondaryContainer,
                        ) {
                            Text(
                                if (online) "Online" else "Offline",
                                modifier = Modifier.padding(horizontal = 10.dp, vertical = 3.dp),
                                style = MaterialTheme.typography.labelMedium,
                            )
                        }
                        // The branches are checked in order, so syncing wins over the offline
                        // case: syncing true with online false still reads "syncing…". With 1
                        // pending item this shows "1 attempt ready to sync" and with 3 it shows "3
                        // attempts…". The weight(1f) lets this text take the leftover width, which
                        // pushes the button to the row's end.
                        Text(
                            when {
                                syncing -> "  — syncing…"
                                !online -> "  — waiting for a connection"
                                else -> "  — ${pending.size} attempt${if (pending.size == 1) "" else "s"} ready to sync"
                            },
                            modifier = Modifier.padding(start = 4.dp).weight(1f),
                            color = tone.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // The button is disabled while a sync runs or while offline, so repeated
                        // taps cannot call onSyncNow again mid-sync.
                        Button(onClick = onSyncNow, enabled = online && !syncing) {
                            Text(if (syncing) "Syncing…" else "Sync now")
                        }
                    }
                }
            }
            item { SectionHeader("Pending") }
            // Keys must be unique across the whole column, and Compose throws on a duplicate.
            // Keying by pending id, deck id and reviewer id keeps each row's state with its item
            // when the lists change, rather than with its position.
            items(pending, key = { it.id }) { p -> PendingRow(p) }
        }

        if (deckDownloads.isNotEmpty()) {
            item { SectionHeader("Slide decks (offline)") }
            // Deck keys are the strings "deck-<deckId>", so a deck and a pending attempt that
            // share a bare id value still get different keys.
            items(deckDownloads, key = { "deck-${it.deckId}" }) { d -> DeckDownloadRow(d, onOpenDeck, onDeleteDeck) }
        }

        if (downloads.isNotEmpty()) {
            item { SectionHeader("Saved reviewers") }
            // The onTake and onDelete callbacks are passed unchanged to every reviewer row.
            items(downloads, key = ReviewerIdSelector) { d -> DownloadRow(d, onTake, onDelete) }
        }
    }
}

/** A banner for when the app has no connection. [pendingCount] is the number of cached
 *  attempts waiting to upload (0 → a plainer message). */
@Composable
fun OfflineBanner(pendingCount: Int) {
    // Any count above zero gets the count message, for example 2 gives "Offline — 2 attempts will
    // send when you reconnect."; zero or a negative value falls through to the plainer text.
    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer),
    ) {
        Text(
            if (pendingCount > 0)
                "Offline — $pendingCount attempt${if (pendingCount == 1) "" else "s"} will send when you reconnect."
            else
                "Offline — you can still take anything you have downloaded.",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
