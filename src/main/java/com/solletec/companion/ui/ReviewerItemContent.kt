/*
 * Renders one reviewer row for a lazy list from an index: it looks up the reviewer, derives
 * downloaded and downloading flags from the id set and single id, and binds each callback to that
 * reviewer.
 */
package com.solletec.companion.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.solletec.companion.net.ReviewerSummary

internal class ReviewerItemContent(
    private val items: List<ReviewerSummary>,
    private val downloadedIds: Set<Int>,
    private val downloadingId: Int?,
    private val onOpenReviewer: (ReviewerSummary) -> Unit,
    private val onDownload: (ReviewerSummary) -> Unit,
    private val onViewPdf: (ReviewerSummary) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val reviewer = items[index]
        val isDownloaded = reviewer.id in downloadedIds
        // When downloadingId is null, no reviewer row is marked as downloading.
        val isDownloading = reviewer.id == downloadingId
        // Keyed on both callback and reviewer, so recompositions reuse the same lambda until
        // either changes.
        val openAction = remember(onOpenReviewer, reviewer) {
            { onOpenReviewer(reviewer) }
        }
        val downloadAction = remember(onDownload, reviewer) {
            { onDownload(reviewer) }
        }
        val viewPdfAction = remember(onViewPdf, reviewer) {
            { onViewPdf(reviewer) }
        }
        ReviewerRow(
            reviewer,
            isDownloaded,
            isDownloading,
            openAction,
            downloadAction,
            viewPdfAction,
        )
    }
}
