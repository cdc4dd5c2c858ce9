/*
 * Renders one slide deck row for a lazy list from an index: it looks up the deck, derives
 * downloaded and downloading flags from the id set and single id, and binds each callback to that
 * deck.
 */
package com.solletec.companion.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.solletec.companion.net.SlideDeckSummary

internal class SlideDeckItemContent(
    private val items: List<SlideDeckSummary>,
    private val downloadedDeckIds: Set<Int>,
    private val downloadingDeckId: Int?,
    private val onOpenDeck: (SlideDeckSummary) -> Unit,
    private val onDownloadDeck: (SlideDeckSummary) -> Unit,
    private val onDownloadPptx: (SlideDeckSummary) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val deck = items[index]
        val isDownloaded = deck.id in downloadedDeckIds
        // When downloadingDeckId is null, no deck row is marked as downloading.
        val isDownloading = deck.id == downloadingDeckId
        // Keyed on both callback and deck, so recompositions reuse the same lambda until either
        // changes.
        val openAction = remember(onOpenDeck, deck) {
            { onOpenDeck(deck) }
        }
        val downloadAction = remember(onDownloadDeck, deck) {
            { onDownloadDeck(deck) }
        }
        val pptxAction = remember(onDownloadPptx, deck) {
            { onDownloadPptx(deck) }
        }
        SlideDeckRow(
            deck,
            isDownloaded,
            isDownloading,
            openAction,
            downloadAction,
            pptxAction,
        )
    }
}
