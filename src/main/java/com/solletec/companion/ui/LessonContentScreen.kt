package com.solletec.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solletec.companion.net.Lesson
import com.solletec.companion.net.ReviewerSummary
import com.solletec.companion.net.SlideDeckSummary

/**
 * A lesson's page: its details and actions, then its reviewers and slide decks.
 * The author's actions (rename, visibility, materials, new reviewer or slides, delete, answer keys)
 * show only where [Lesson.canEdit].
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun LessonContentScreen(
    lesson: Lesson,
    reviewers: List<ReviewerSummary>,
    slideDecks: List<SlideDeckSummary>,
    downloadedReviewerIds: Set<Int>,
    downloadingReviewerId: Int?,
    downloadedDeckIds: Set<Int>,
    downloadingDeckId: Int?,
    onOpenReviewer: (ReviewerSummary) -> Unit,
    onOpenDeck: (SlideDeckSummary) -> Unit,
    onDownloadReviewer: (ReviewerSummary) -> Unit,
    onDownloadDeck: (SlideDeckSummary) -> Unit,
    onRemoveDownload: (ReviewerSummary) -> Unit,
    onRemoveDeckDownload: (SlideDeckSummary) -> Unit,
    onAnswerKey: (ReviewerSummary) -> Unit,
    onTogglePin: () -> Unit,
    onNewReviewer: () -> Unit,
    onNewSlides: () -> Unit,
    onRename: (String) -> Unit,
    onDelete: () -> Unit,
    onRefresh: () -> Unit,
    onViewPdf: (ReviewerSummary) -> Unit,
    onDownloadPptx: (SlideDeckSummary) -> Unit,
    onToggleVisibility: () -> Unit,
    onUploadMaterials: () -> Unit,
) {
    var renaming by remember { mutableStateOf(false) }
    val titleState = remember { mutableStateOf(lesson.title) }
    // A saved copy is removed, anything else is saved.
    val reviewerContent = remember(
        reviewers, downloadedReviewerIds, downloadingReviewerId, onOpenReviewer, onDownloadReviewer,
        onRemoveDownload, onViewPdf,
    ) {
        ReviewerItemContent(
            reviewers, downloadedReviewerIds, downloadingReviewerId, onOpenReviewer,
            { r -> if (r.id in downloadedReviewerIds) onRemoveDownload(r) else onDownloadReviewer(r) },
            onViewPdf,
        )
    }
    val deckContent = remember(
        slideDecks, downloadedDeckIds, downloadingDeckId, onOpenDeck, onDownloadDeck,
        onRemoveDeckDownload, onDownloadPptx,
    ) {
        SlideDeckItemContent(
            slideDecks, downloadedDeckIds, downloadingDeckId, onOpenDeck,
            { d -> if (d.id in downloadedDeckIds) onRemoveDeckDownload(d) else onDownloadDeck(d) },
            onDownloadPptx,
        )
    }

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 8.dp)) {
        item {
            Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconImage(lesson.iconUrl, lesson.icon ?: "📘", size = 56.dp)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(lesson.title, style = MaterialTheme.typography.headlineSmall)
                        val details = listOfNotNull(lesson.subjectName, lesson.termName, lesson.gradeLevelName)
                            .joinToString(" · ")
                        if (details.isNotBlank()) {
                            Text(details, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                        }
                        if (lesson.isPrivate) {
                            Text("Private", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
                if (!lesson.notes.isNullOrBlank()) {
                    Spacer(Modifier.height(8.dp))
                    Text(lesson.notes, style = MaterialTheme.typography.bodyMedium)
                }
                Spacer(Modifier.height(12.dp))
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    OutlinedButton(onClick = onTogglePin) { Text(if (lesson.isPinned) "Unpin" else "Pin") }
                    OutlinedButton(onClick = onRefresh) { Text("Refresh") }
                    if (lesson.canEdit) {
                        OutlinedButton(onClick = { titleState.value = lesson.title; renaming = true }) { Text("Rename") }
                        OutlinedButton(onClick = onToggleVisibility) {
                            Text(if (lesson.isPrivate) "Make public" else "Make private")
                        }
                        OutlinedButton(onClick = onUploadMaterials) { Text("Upload materials") }
                        OutlinedButton(onClick = onNewReviewer) { Text("New reviewer") }
                        OutlinedButton(onClick = onNewSlides) { Text("New slides") }
                        OutlinedButton(onClick = onDelete) { Text("Delete", color = MaterialTheme.colorScheme.error) }
                    }
                }
            }
        }

        item { SectionHeader("Reviewers") }
        if (reviewers.isEmpty()) item { EmptyState("No reviewers yet.") }
        items(
            count = reviewers.size,
            key = ItemKey({ (it as ReviewerSummary).let { r -> "r${r.id}" } }, reviewers),
            contentType = ItemContentType(NullContentType, reviewers),
        ) { index ->
            val scope = this
            Column {
                reviewerContent(scope, index)
                // The lesson's author may open the answer key; the server asks for an emailed code first.
                if (lesson.canEdit) TextButton(
                    onClick = { onAnswerKey(reviewers[index]) },
                    modifier = Modifier.align(Alignment.End).padding(end = 12.dp),
                ) { Text("Answer key") }
            }
        }

        item { SectionHeader("Slide decks") }
        if (slideDecks.isEmpty()) item { EmptyState("No slide decks yet.") }
        items(
            count = slideDecks.size,
            key = ItemKey({ (it as SlideDeckSummary).let { d -> "d${d.id}" } }, slideDecks),
            contentType = ItemContentType(NullContentType, slideDecks),
        ) { index -> deckContent(this, index) }
    }

    if (renaming) {
        val confirm = remember(onRename, titleState) { RenameDialogConfirm(onRename, titleState) }
        AlertDialog(
            onDismissRequest = { renaming = false },
            title = { Text("Rename lesson") },
            text = {
                OutlinedTextField(
                    value = titleState.value,
                    onValueChange = remember(titleState) { RenameDialogTitleChange(titleState) },
                    label = { Text("Title") },
                    singleLine = true,
                )
            },
            confirmButton = { TextButton(onClick = { confirm(); renaming = false }) { Text("Rename") } },
            dismissButton = { TextButton(onClick = { renaming = false }) { Text("Cancel") } },
        )
    }
}
