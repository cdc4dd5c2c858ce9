package com.solletec.companion.ui

import androidx.compose.runtime.Composable
import com.solletec.companion.net.SlideDeckSummary

/** One slide deck of a lesson: Open, save or remove the offline copy, Download PPTX. */
@Composable
fun SlideDeckRow(
    deck: SlideDeckSummary,
    isDownloaded: Boolean,
    isDownloading: Boolean,
    onOpen: () -> Unit,
    onDownload: () -> Unit,
    onDownloadPptx: () -> Unit,
) = LessonItemRow(
    deck.iconUrl, "🖼", deck.title, listOfNotNull(countOf(deck.slideCount, "slide"), deck.gradeLevel),
    isDownloaded, isDownloading, "Open", onOpen, onDownload, "Download PPTX", onDownloadPptx,
)
