/*
 * Draws one downloaded deck as a full-width row, with the title and a detail line on the left,
 * then Open and Delete offline buttons that pass the same deck to the callbacks given to the
 * constructor. The row is emitted by the ColumnScope extension invoke, so a caller runs it from
 * inside a Column's content; the class keeps no state beyond the deck and the two callbacks.
 */
package com.solletec.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.solletec.companion.net.DeckDownload

internal class DeckCardContent(
    private val onOpenDeck: (DeckDownload) -> Unit,
    private val deck: DeckDownload,
    private val onDeleteDeck: (DeckDownload) -> Unit,
) {
    @Composable @JvmName("ColumnScopeInvoke")
    operator fun ColumnScope.invoke() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 0.dp, end = 8.dp, bottom = 0.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 0.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // For the detail line below, subject "Biology" with no lesson shows "Biology", and
                // both present shows "Biology · Cells"; both null join to an empty string, so a
                // 12-slide deck shows "12 slides".
                Text(
                    text = deck.title,
                    style = MaterialTheme.typography.titleMedium,
                )
                // Falls back to the slide count when neither subject nor lesson is known
                Text(
                    text = listOfNotNull(deck.subjectName, deck.lessonTitle)
                        .joinToString(" · ")
                        .ifBlank { "${deck.slideCount} slides" },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The keyed remember reuses one click lambda until either the callback or the deck
            // changes.
            TextButton(
                onClick = remember(onOpenDeck, deck) { { onOpenDeck(deck) } },
            ) { Text("Open") }
            TextButton(
                onClick = remember(onDeleteDeck, deck) { { onDeleteDeck(deck) } },
            ) { Text("Delete offline") }
        }
    }
}
